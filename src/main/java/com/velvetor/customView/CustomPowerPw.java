/*
 * Shows bottom-anchored popup lists and reports the user's choice through
 * SendCodeInterface.sendCode. initCustomPopWindow lists the constructor's strings and sends the
 * tapped row position with an empty string. initWeekCustomPopWindow shows a WeekListAdapter whose
 * selections come back as messages on the handler, are kept in myWeeks, and are sent with code 1
 * when confirmed. Both init methods replace the shared popupWindow and listView, and the shared
 * listeners dismiss whichever popup was built last, so an init call must come before any tap is
 * handled.
 */
package com.velvetor.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.velvetor.R;
import com.velvetor.adapter.MySetTimeAdapter;
import com.velvetor.adapter.WeekListAdapter;
import com.velvetor.interfaces.SendCodeInterface;

public class CustomPowerPw {
	private Context context;
	private ListView listView;
	WeekListAdapter listAdapter;//复选 星期几列表适配器
	private MySetTimeAdapter adapter;
	private String[] strings;
	View view = null;
	private SendCodeInterface codeInterface;
	/**
	 * Comma-separated week selection last accepted by the handler, seeded from the caller's string
	 * when the week popup opens; it is what the confirm button sends.
	 */
	private String myWeeks;
	private PopupWindow popupWindow;

	public CustomPowerPw(Context context, SendCodeInterface codeInterface,
			String[] strings) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		this.strings = strings;
		this.codeInterface = codeInterface;
	}

	public void initCustomPopWindow(View rootView) {
		View popView = LayoutInflater.from(context).inflate(
				R.layout.set_time_list_layout, null);
		listView = (ListView) popView.findViewById(R.id.set_dialog_listView);
		adapter = new MySetTimeAdapter(context,strings);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(itemClickListener);
		TextView cancelTextView = (TextView) popView.findViewById(R.id.cancel_textView);
		TextView determineTextView = (TextView) popView.findViewById(R.id.determine_textView);
		cancelTextView.setOnClickListener(clickListener);
		determineTextView.setOnClickListener(clickListener);
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// Gives the window a background, even one wrapping no bitmap, so the outside-touch setting
		// can dismiss the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap) null));
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});

	}

	//对是 星期几弹出窗口
	public void initWeekCustomPopWindow(View rootView,String choosedWeekStr) {
		View popView = LayoutInflater.from(context).inflate(
				R.layout.set_time_list_layout, null);
		myWeeks = choosedWeekStr;
		listView = (ListView) popView.findViewById(R.id.set_dialog_listView);
		listAdapter = new WeekListAdapter(context, handler,choosedWeekStr);
		listView.setAdapter(listAdapter);
		popupWindow = new PopupWindow(popView, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT, true);

		TextView cancelTextView = (TextView) popView
				.findViewById(R.id.cancel_textView);
		// The left button is relabelled to select all; it only updates the adapter and leaves the
		// popup open.
		cancelTextView.setText("全选");
		TextView determineTextView = (TextView) popView
				.findViewById(R.id.determine_textView);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				listAdapter.setCheckAll(true);
				listAdapter.notifyDataSetChanged();
			}
		});
		determineTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Code 1 marks a week result; if no selection message arrived, the string passed
				// in when the popup opened is sent unchanged.
				codeInterface.sendCode(1, myWeeks);
				popupWindow.dismiss();
			}
		});

		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		popupWindow.setBackgroundDrawable(new BitmapDrawable(context.getResources(), (Bitmap)null));
		popupWindow.getContentView().setFocusableInTouchMode(true);
		popupWindow.getContentView().setFocusable(true);
		popupWindow.setAnimationStyle(R.style.anim_menu_bottombar);
		popupWindow.showAtLocation(rootView, Gravity.BOTTOM, 0, 0);
	
		popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
			}
		});
	}

	/**
	 * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
	 * this object, which must have one.
	 */
	private Handler handler = new Handler() {// 接收星期列表的选择结果
		@Override
		public void handleMessage(Message msg) {
			// Only what 1 is handled; obj is a comma-separated list of indexes, and an empty
			// string or one with eight or more entries is ignored, leaving myWeeks as it was.
			switch (msg.what) {
			case 1:
				// 去掉末尾的逗号后保存
				String weekIndexs = msg.obj.toString();
				if (!weekIndexs.equals("") && weekIndexs.split(",").length < 8) {
					// Example: "1,3,5," splits into three entries because split drops the trailing
					// empty one, passes the check, and is stored as "1,3,5"; "1,3,5" is stored as
					// is.
					if (weekIndexs.lastIndexOf(",") == weekIndexs.length() - 1) {
						weekIndexs = weekIndexs.substring(0, weekIndexs.length() - 1);
						myWeeks = weekIndexs;
					} 
					else {
						myWeeks = weekIndexs;
					}
					System.out.println(myWeeks);
				}
				break;
			}
		}
	};
	private LayoutInflater inflater = null;

	private OnClickListener clickListener = new OnClickListener() {

		@Override
		public void onClick(View arg0) {
			popupWindow.dismiss();
		}
	};
	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
				long arg3) {
			// The tapped row position itself is the code, with an empty string as payload.
			codeInterface.sendCode(arg2, "");
			popupWindow.dismiss();
		}
	};
}
