package com.velvetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvetor.R;

import java.util.ArrayList;

/**
 * Rows of names in the given item layout. It keeps the caller's list itself, so a reorder of that
 * list shows after notifyDataSetChanged (SceneModeListView drags rows this way).
 */
public class ListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> list;
	private int layout;

	public ListAdapter(Context context, ArrayList<String> list, int layout) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
		this.layout = layout;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(layout, parent, false);
		}
		TextView nameTextView = (TextView) convertView.findViewById(R.id.list_name);
		nameTextView.setText(list.get(position));
		return convertView;
	}
}
