/*
 * Supplies the fixed NAMES entries to the device grid. An index below DEVIMAGE.length gets a Wi-Fi
 * cell whose image is the DEVIMAGE entry at that index and whose type text is read from DEVTYPESTR
 * under the key 49 plus the index. Any later index gets the gateway cell. The constructor calls
 * Utils.initTypeStr() before the grid asks for any cell.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.util.AppConstants;
import com.velvetor.util.Utils;

/**
 * The grid of device types to set up: the Wi-Fi types 49..57 at 0..8 and the Zigbee gateway at 9.
 */
public class ChooseAdapter extends BaseAdapter {
	/**
	 * Order matters, because ChooseDevActivity passes the tapped index on; moving a name changes
	 * which type gets set up.
	 */
	private static final String[] NAMES = { "新风机", "净化器", "循环机", "净化器", "除湿机", "PDH", "风机", "新风机",
			"空气检测仪", "Zigbee网关" };
	private LayoutInflater inflater;
	/**
	 * Kept only to read the column width while binding cells.
	 */
	private GridView gridView;

	public ChooseAdapter(Context context, GridView gridView) {
		this.inflater = LayoutInflater.from(context);
		this.gridView = gridView;
		Utils.initTypeStr();
	}

	@Override
	public int getCount() {
		return NAMES.length;
	}

	@Override
	public Object getItem(int position) {
		return NAMES[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null)
			convertView = inflater.inflate(R.layout.choose_dev_item_layout, parent, false);
		// square cells, as wide as the grid's columns
		convertView.setMinimumHeight(gridView.getColumnWidth());
		ImageView imageView = (ImageView) convertView.findViewById(R.id.choose_dev_imageView);
		TextView nameTextView = (TextView) convertView.findViewById(R.id.choose_name_textView);
		TextView typeTextView = (TextView) convertView.findViewById(R.id.choose_type_textView);
		TextView labTextView = (TextView) convertView.findViewById(R.id.choose_lab_textView);
		nameTextView.setText(NAMES[position]);
		// The branch depends on the length of DEVIMAGE, not of NAMES; for example, position 3
		// looks up key 52 and image DEVIMAGE[3].
		if (position < AppConstants.DEVIMAGE.length) {
			String type = AppConstants.DEVTYPESTR.get(49 + position);
			imageView.setImageResource(AppConstants.DEVIMAGE[position]);
			// A missing key shows empty type text rather than the word null.
			typeTextView.setText(type == null ? "" : type);
			labTextView.setText("WiFi");
		} else {
			imageView.setImageResource(R.drawable.gateway);
			// The type text is reset here because a recycled Wi-Fi cell may still hold a type.
			typeTextView.setText("");
			labTextView.setText("Zigbee");
		}
		return convertView;
	}
}
