/*
 * Lists FolderInfo entries in the same add_sensor_item row layout that AddSensorAdapter uses,
 * writing each folder's name field into bwd_textView.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.util.FolderInfo;

import java.util.ArrayList;

/**
 * 转移到文件夹：每行显示一个文件夹的名称
 */
public class MoveFolderAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	/**
	 * Held by reference, so folders added or removed by the caller show only after
	 * notifyDataSetChanged.
	 */
	private ArrayList<FolderInfo> data;

	public MoveFolderAdapter(Context context, ArrayList<FolderInfo> list) {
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
		// A recycled row keeps its view, and only the text is replaced for the new position.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.add_sensor_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.bwd_textView)).setText(data.get(position).name);
		return convertView;
	}
}
