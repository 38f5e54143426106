/*
 * Lists weekday names from the weeks string array, each with a checkbox. The chosen day indexes
 * are kept as comma-separated text that is sent to the Handler as message 1 after every checkbox
 * change. getView checks a box when that text contains the row's index, and forces it checked
 * after setCheckAll(true). The checks array records the latest state for each index.
 */
package com.velvetor.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.velvetor.R;

/**
 * 重复天数
 */
public class WeekListAdapter extends BaseAdapter {

	private LayoutInflater inflater;

	/**
	 * 周期
	 */
	private String[] data;

	/**
	 * 选中状态
	 */
	private boolean[] checks;

	/**
	 * 是否选取全部
	 */
	private boolean isAll;

	/**
	 * 传送数据
	 */
	private Handler handler;

	/**
	 * 已选择的星期，以逗号分隔
	 */
	private String choosedWeekStr;

	public WeekListAdapter(Context con, Handler handler, String week) {
		data = con.getResources().getStringArray(R.array.weeks);
		checks = new boolean[data.length];
		inflater = LayoutInflater.from(con);

		this.handler = handler;
		this.choosedWeekStr = week;
	}

	@Override
	public int getCount() {
		return data.length;
	}

	@Override
	public Object getItem(int arg0) {
		return arg0;
	}

	@Override
	public long getItemId(int arg0) {
		return arg0;
	}

	public void setCheckAll(boolean isAll) {
		this.isAll = isAll;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHFolder vh;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.week_list_item, null);
			vh = new ViewHFolder(convertView);
			convertView.setTag(vh);
		} else {
			vh = (ViewHFolder) convertView.getTag();
		}
		vh.deviceBox.setTag(position);

		// This is a substring test, so with "0,3," rows 0 and 3 start checked.
		if (choosedWeekStr.contains(String.valueOf(position))) {
			vh.deviceBox.setChecked(true);
		} else {
			vh.deviceBox.setChecked(false);
		}

		// On a recycled row the listener from the earlier bind is still attached. The setChecked
		// calls above can therefore already fire it, and because the tag was updated first, it
		// applies the change to this row's index.
		vh.deviceBox.setOnCheckedChangeListener(changeListener);
		vh.nameTextView.setText(data[position]);

		// isAll can only force boxes on. When a box changes state, the listener adds the index to
		// the text.
		if (isAll) {
			vh.deviceBox.setChecked(isAll);
		}

		return convertView;
	}

	public class ViewHFolder {
		/**
		 * 星期名称
		 */
		private TextView nameTextView;

		/**
		 * 选择框
		 */
		private CheckBox deviceBox;

		ViewHFolder(View view) {
			deviceBox = (CheckBox) view.findViewById(R.id.week_select_box);
			nameTextView = (TextView) view.findViewById(R.id.week_textView);
		}
	}

	private CheckBox.OnCheckedChangeListener changeListener = new CompoundButton.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(CompoundButton buttonView,
				boolean isChecked) {
			int position = (Integer) buttonView.getTag();

			checks[position] = isChecked;

			if (isChecked) {
				if (!choosedWeekStr.contains(String.valueOf(position))) {
					// Appending keeps a trailing comma: "0,3" plus 5 gives "0,3,5,", and "0,3,"
					// plus 5 also gives "0,3,5,".
					if (choosedWeekStr.lastIndexOf(",") != choosedWeekStr
							.length() - 1) {
						choosedWeekStr = choosedWeekStr + "," + position + ",";
					} else {
						choosedWeekStr = choosedWeekStr + position + ",";
					}
				}
			} else {
				// 如果包含
				if (choosedWeekStr.contains(String.valueOf(position))) {

					// When the text does not end in a comma and its last character is this index,
					// every occurrence of that digit is removed first. Then "index," is removed,
					// so "0,3,5," with 3 cleared becomes "0,5,".
					if (choosedWeekStr.lastIndexOf(",") != choosedWeekStr
							.length() - 1) {

						if (choosedWeekStr.substring(
								choosedWeekStr.length() - 1,
								choosedWeekStr.length()).equals(
								String.valueOf(position))) {
							choosedWeekStr = choosedWeekStr.replace(position
									+ "", "");
						}
						choosedWeekStr = choosedWeekStr.replace(position + ","
								+ "", "");
					} else {
						choosedWeekStr = choosedWeekStr.replace(position + ","
								+ "", "");
					}
				}
			}

			// what is 1 and obj is the current text, so the receiver always gets the full
			// selection rather than a single change.
			Message message = handler.obtainMessage(1,
					choosedWeekStr);

			handler.sendMessage(message);
		}
	};
}
