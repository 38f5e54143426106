/*
 * Shows each ControlInfo in the given list as a row with its name and sn. It inflates
 * set_time_item_layout only when no recycled view is passed in, and keeps the two TextViews in a
 * ViewHFolder tag so later binds skip findViewById.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.util.ControlInfo;

import java.util.ArrayList;

public class MySetListAdapter extends BaseAdapter {

	private Context context;

	private ArrayList<ControlInfo> list;

	private LayoutInflater inflater;

	public MySetListAdapter(Context con, ArrayList<ControlInfo> list) {
		this.context = con;
		inflater = LayoutInflater.from(context);
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the index itself, not the ControlInfo at that index.
	 */
	@Override
	public Object getItem(int args) {
		return args;
	}

	@Override
	public long getItemId(int args) {
		return args;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup arg2) {

		ViewHFolder vh = null;
		if (convertView == null) {
			vh = new ViewHFolder();

			convertView = inflater.inflate(R.layout.set_time_item_layout, null);
			vh.nameTextView = (TextView) convertView
					.findViewById(R.id.name_textView);
			vh.snTextView = (TextView) convertView.findViewById(R.id.sn_textView);
			convertView.setTag(vh);

		} else {
			vh = (ViewHFolder) convertView.getTag();
		}

		// On a recycled row the cached holder is reused, so both texts must be set on every call
		// to replace the previous row's values.
		vh.nameTextView.setText(list.get(position).getName());
		vh.snTextView.setText(list.get(position).getSn());

		return convertView;
	}

	public class ViewHFolder {
		/**
		 * 设备名称
		 */
		private TextView nameTextView;
		
		private TextView snTextView;
	}
}
