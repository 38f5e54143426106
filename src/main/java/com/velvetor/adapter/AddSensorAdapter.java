/*
 * Adapts a caller-owned list of ControlInfo into rows of add_sensor_item, each showing the entry's
 * getName() in bwd_textView.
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

/**
 * 空气检测器列表：每行显示一个检测器的名称
 */
public class AddSensorAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Held by reference, not copied; after the caller changes the list, notifyDataSetChanged is
	 * needed for the rows to follow.
	 */
	private ArrayList<ControlInfo> data;

	public AddSensorAdapter(Context context, ArrayList<ControlInfo> list) {
		inflater = LayoutInflater.from(context);
		data = list;
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled row is reused as it is and only its text is rewritten, which is why the name
		// is set on every call.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.add_sensor_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.bwd_textView)).setText(data.get(position).getName());
		return convertView;
	}
}
