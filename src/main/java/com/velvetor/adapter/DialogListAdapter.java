/*
 * Feeds a caller-owned list of strings to a list, one dialog_list_item_layout row per entry,
 * keeping the list by reference so changes show after notifyDataSetChanged.
 */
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
 * One text row per string of the list.
 */
public class DialogListAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private ArrayList<String> list;

	public DialogListAdapter(Context context, ArrayList<String> list) {
		this.inflater = LayoutInflater.from(context);
		this.list = list;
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
			// The cast below needs the root of dialog_list_item_layout to be a TextView; any other
			// root throws ClassCastException on the first bind.
			convertView = inflater.inflate(R.layout.dialog_list_item_layout, parent, false);
		}
		((TextView) convertView).setText(list.get(position));
		return convertView;
	}
}
