/*
 * Shows a fixed array of labels, one set_time_power_item_layout row each. The array is held by
 * reference, and its length is the row count.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.velvetor.R;

/**
 * One text row per label, for the single-choice popup of the timer screen.
 */
public class MySetTimeAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	private String[] labels;

	public MySetTimeAdapter(Context context, String[] labels) {
		inflater = LayoutInflater.from(context);
		this.labels = labels;
	}

	@Override
	public int getCount() {
		return labels.length;
	}

	@Override
	public Object getItem(int position) {
		// The item is the label string itself, so a click handler can read the chosen text through
		// getItem.
		return labels[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflated with no parent, so the layout parameters declared on the item layout's root
			// are not applied and the list gives the row default ones.
			convertView = inflater.inflate(R.layout.set_time_power_item_layout, null);
		}
		((TextView) convertView.findViewById(R.id.name_textView)).setText(labels[position]);
		return convertView;
	}
}
