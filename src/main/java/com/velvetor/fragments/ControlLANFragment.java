/*
 * Shows air-quality readings for the controller at a list position and keeps them current.
 * onMainCloud stores the activity and position and posts message 5001, which makes updateCloud
 * derive the device serial, start a ControlArrived with the same handler and begin a 10-second
 * cloud poll (message 5). Binary frames arriving as message 4 are decoded by getPMs into the int
 * fields, cloud replies (message 6) are read from the shared BwdDatas, and both paths write the
 * same text views. onResume restarts the poll and onPause stops it. mActivity must be set by
 * onMainCloud before onCreateView runs, because view setup reads the window manager from it.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.BwdDatas;
import com.velvetor.util.BwdSensorInfo;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.SpannableUtil;
import com.umeng.analytics.MobclickAgent;

public class ControlLANFragment extends Fragment implements MainActivity.OnMainListener {

	private BwdSensorInfo info;  //连接云服务，获取传感器数据；
	private String SN;  //控制器的编号；
	private String mPageName;



	private MainActivity mActivity;
	private LayoutInflater inflater;
	private View rootView;

	private int width;

	private LinearLayout layout;
	private TextView titleTextView;
	private ImageView directionImageView;
	private ImageView menuImageView;


	/**
	 * Last values decoded from a binary frame; getPMs overwrites all seven together.
	 */
	private int pm25;
	private int pm10;
	private int co2;
	private int co;
	private int jq;
	private int temp;
	private int h;

	private TextView pm25TextView;
	private TextView pm10TextView;
	private TextView hTextView;
	private TextView co2TextView;
	private TextView coTextView;
	private TextView humidityTextView;
	private TextView temperatureTextView;
	private TextView pmUnitTextView;  //PM单位；
	private TextView tvocUnitTextView; //甲醛单位；

	private int position; //控制器在列表中的位置；

	/**
	 * Results reach the main thread here by message code: 4 is a raw byte frame, 5 a poll tick, 6
	 * a cloud reply or null, and 5001 a refresh request.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what){
				case 4:   //服务器得回消息处理；
					byte[] data = (byte[]) msg.obj;
					// Only frames of exactly 14 bytes that start with 0x41 are shown; any other
					// frame is ignored and the views keep their previous text.
					if(data.length == 14){
						switch (data[0]) {
							case(byte)0x41:
								getPMs(data);
								pm25TextView.setText(pm25 + "");
								pm10TextView.setText(pm10 + "");
								co2TextView.setText(co2 + "");
								coTextView.setText(co + "");
								hTextView.setText(jq + "");
								temperatureTextView.setText(temp + "");
								humidityTextView.setText(h + "");
								break;
						}
					}
					break;

				case 5:
					info.getBwdSensorInfo(SN);
					// Rescheduling itself keeps the query repeating every 10 s until
					// removeMessages(5) in onPause or updateCloud breaks the chain.
					handler.sendEmptyMessageDelayed(5, 10*1000);
					break;

				case 6:   //云端的传感器数据（BwdSensorInfo），失败时为null；
					if (msg.obj != null) {
						info.createBwdDatas(msg.obj.toString());
						BwdDatas datas = AppControlVariables.bwdDatas;
						pm25TextView.setText(datas.getPM25());
						pm10TextView.setText(datas.getPM10());
						co2TextView.setText(datas.getCO2());
						coTextView.setText(datas.getCO());
						hTextView.setText(datas.getJQ());
						temperatureTextView.setText(datas.getT());
						humidityTextView.setText(datas.getH());
					}
					break;

				case 5001:   //开始查询云端;
					updateCloud();
					break;
			}
		};
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
				case R.id.menu_imageView:   //显示或隐藏slidemenu；
					if(mActivity.getSlidingMenu().isMenuShowing()){
						mActivity.getSlidingMenu().showContent();
					}else{
						mActivity.getSlidingMenu().showMenu();
					}
					break;

				case R.id.direction_imageView:  //跳往系统设置界面；
					// Started from the activity with request code 1, so the result goes to the
					// activity and not to this fragment.
					Intent intent = new Intent(mActivity, SystemSetupActivity.class);
					mActivity.startActivityForResult(intent, 1);
					break;
			}

		}
	};
	/**
	 * Bytes 1 to 12 hold six big-endian 16-bit pairs (PM10, PM2.5, CO2, CO, jq, temp) and byte 13
	 * alone is h; the caller must pass at least 14 bytes. Example: data[1]=0x01 and
	 * data[2]=(byte)0xF4, which is -12 when signed, give 1*256 + 244 = 500 for pm10.
	 */
	public void getPMs(byte[] data) {
		int pmmain, pmlift;
		pmmain = myValue(data[1]);
		pmlift = myValue(data[2]);
		pm10 = pmmain * 256 + pmlift;
		pmmain = myValue(data[3]);
		pmlift = myValue(data[4]);
		pm25 = pmmain * 256 + pmlift;
		pmmain = myValue(data[5]);
		pmlift = myValue(data[6]);
		co2 = pmmain * 256 + pmlift;
		pmmain = myValue(data[7]);
		pmlift = myValue(data[8]);
		co = pmmain * 256 + pmlift;
		pmmain = myValue(data[9]);
		pmlift = myValue(data[10]);
		jq = pmmain * 256 + pmlift;

		pmmain = myValue(data[11]);
		pmlift = myValue(data[12]);
		temp = pmmain * 256 + pmlift;
		h = myValue(data[13]);
	}

	/**
	 * Turns a signed byte into 0..255 by adding 256 to negative values, so -1 becomes 255 and 127
	 * stays 127.
	 */
	private static int myValue(int data) {
		int value;
		if (data < 0) {
			value = data + 256;
		} else {
			value = data;
		}
		return value;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		this.inflater = inflater;
		// The view is inflated only once and reused when the view is recreated, but initView still
		// runs on every call and binds the fields and listeners again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.lanbei_layout, null);
		}
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		//下面开始初始化本地控件；
		initView();

		return rootView;
	}

	//umeng提供-->页面统计管理
	@Override
	public void onPause() {
		super.onPause();
		// The 10 s poll stops while the screen is paused; onResume's updateCloud starts it again.
		handler.removeMessages(5);
		MobclickAgent.onPageEnd("ControllanFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// A position past the end of the controller list would make get(position) throw in
		// updateCloud, and a hidden fragment does not poll.
		if(ControlDBtoMap.controllist.size() > position && !isHidden()){
			updateCloud();
		}
		MobclickAgent.onPageStart("ControllanFragment");
	}

	private void updateCloud() {
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// The cloud serial is the stored one with its first character replaced by D, so A1234
		// becomes D1234; an empty serial would make substring throw.
		SN = "D" + SN.substring(1, SN.length());
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		new ControlArrived(mActivity, handler, SN, SN).inflateControlArrived();
		// Clearing pending ticks first means repeated refreshes never run two 10 s loops side by
		// side.
		handler.removeMessages(5);
		handler.sendEmptyMessage(5); //开始循环查询服务器
	}

	private void initView() {
		// A new BwdSensorInfo is bound to the same handler that drives the poll.
		info = new BwdSensorInfo(handler);
		directionImageView = (ImageView) rootView.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		pmUnitTextView = (TextView) rootView.findViewById(R.id.pm_unit_textView);
		tvocUnitTextView = (TextView) rootView.findViewById(R.id.tvoc_unit_textView);
		//加入监听;
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);

		pm25TextView = (TextView) rootView.findViewById(R.id.pm25_textView);
		pm10TextView = (TextView) rootView.findViewById(R.id.pm10_textView);
		hTextView = (TextView) rootView.findViewById(R.id.h_textView);
		co2TextView = (TextView) rootView.findViewById(R.id.co2_textView);
		coTextView = (TextView) rootView.findViewById(R.id.co_textView);
		humidityTextView = (TextView) rootView.findViewById(R.id.humidity_textView);
		temperatureTextView = (TextView) rootView.findViewById(R.id.temperature_textView);

		// Unit labels are built by SpannableUtil.span from string resources, not set as plain
		// text.
		pmUnitTextView.setText(SpannableUtil.span(mActivity.getString(R.string.pm_unit)));
		tvocUnitTextView.setText(SpannableUtil.span(mActivity.getString(R.string.jq_unit)));
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
	}

	@Override
	public void onMainAction() {  //activity准备工作已经完成；
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	@Override
	public void onMainCloud(Activity activity, int position, int type) {  //活动信息传递；
		// Posting 5001 instead of calling updateCloud here delays the title and poll setup to the
		// handler, because updateCloud writes titleTextView, which initView sets.
		mActivity = (MainActivity) activity;
		this.position = position;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		handler.sendEmptyMessage(5001);
	}
}
