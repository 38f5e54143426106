package com.velvetor.interfaces;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.HistoryActivity;
import com.velvetor.R;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.util.AppConstants;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.BwdDatas;
import com.velvetor.util.BwdSensorInfo;

import java.nio.charset.Charset;

/**
 * The weather and air panel of a control screen, drawn into its weather_layout: the outdoor
 * temperature and PM2.5 of the device's city, the bound air sensor (bwdSN, "" when none is bound)
 * with its readings, and the device's error. With no sensor the panel is unbind_weather_layout.
 * With one, asBar picks its form: false the full panel (control_weather_top_layout), true the
 * one-line bar that ControlIIIFragment asks for (control_weather_bar_layout). The III methods
 * are ControlIIIFragment's names for the same work.
 */
public class WeatherInterface {
	private Context context;
	private String bwdSN;
	private View panel;
	private LinearLayout errorLayout;
	private BwdSensorInfo info;

	/** BwdSensorInfo posts the sensor's reply here as what 6: a JSONObject, or null on failure. */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 6:
				if (msg.obj != null) {
					info.createBwdDatas(msg.obj.toString());
				} else {
					AppControlVariables.bwdDatas = noDatas();
				}
				showIndoor();
				break;
			}
		}
	};

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.clean_error_textView:// 清除故障提示
				errorLayout.setVisibility(View.GONE);
				break;
			case R.id.history_imageView:// 传感器历史数据
				Intent intent = new Intent(context, HistoryActivity.class);
				intent.putExtra("sn", bwdSN);
				context.startActivity(intent);
				break;
			}
		}
	};

	public WeatherInterface(Context context, LinearLayout weatherLayout, String bwdSN, boolean asBar) {
		this.context = context;
		this.bwdSN = bwdSN;
		int layout = R.layout.unbind_weather_layout;
		if (!bwdSN.equals("")) {
			layout = asBar ? R.layout.control_weather_bar_layout : R.layout.control_weather_top_layout;
		}
		weatherLayout.removeAllViews();
		panel = LayoutInflater.from(context).inflate(layout, weatherLayout, false);
		weatherLayout.addView(panel);
		errorLayout = (LinearLayout) panel.findViewById(R.id.error_layout);
		panel.findViewById(R.id.clean_error_textView).setOnClickListener(clickListener);
		View historyView = panel.findViewById(R.id.history_imageView);
		if (historyView != null) {
			historyView.setOnClickListener(clickListener);
		}
		initOutWeather();
	}

	/** Names the bound sensor and asks the cloud for its readings (sensor/getdatabysn). */
	public void initHttpWeather() {
		if (bwdSN.equals("")) {
			return;
		}
		String name = bwdSN;
		for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
			if (ControlDBtoMap.controllist.get(i).getSn().equals(bwdSN)) {
				name = ControlDBtoMap.controllist.get(i).getName();
			}
		}
		setText(R.id.bwd_textView, "室内 " + name);
		AppControlVariables.bwdDatas = noDatas();
		showIndoor();
		info = new BwdSensorInfo(handler);
		info.getBwdSensorInfo(bwdSN);
	}

	/**
	 * Shows a sensor frame: msg.obj is the payload as a String. It is the 14-byte 0x41 frame the
	 * air sensor screen reads: pm10, pm25, co2, co, jq and temp as big-endian pairs from byte 1,
	 * and the humidity in byte 13. A char a byte gives the bytes back.
	 */
	public void initWeather(Message msg) {
		byte[] data = ((String) msg.obj).getBytes(Charset.forName("ISO-8859-1"));
		if (data.length == 14 && data[0] == 0x41) {
			BwdDatas datas = AppControlVariables.bwdDatas;
			datas.setPM10(String.valueOf(pair(data, 1)));
			datas.setPM25(String.valueOf(pair(data, 3)));
			datas.setCO2(String.valueOf(pair(data, 5)));
			datas.setCO(String.valueOf(pair(data, 7)));
			datas.setJQ(String.valueOf(pair(data, 9)));
			datas.setT(String.valueOf(pair(data, 11)));
			datas.setH(String.valueOf(data[13] & 0xff));
			showIndoor();
		}
	}

	/** Shows the outdoor values MainActivity fetched for the device's city. */
	public void initOutWeather() {
		setText(R.id.out_temp_textView, "室外 " + orDash(AppControlVariables.outTemp) + "℃");
		setText(R.id.out_pm25_textView, "PM2.5 " + orDash(AppControlVariables.outPM));
	}

	/** Shows the device's error (byte 1 of its 0x43 frame); 0 means no error. */
	public void showError(int code) {
		if (code == 0) {
			errorLayout.setVisibility(View.GONE);
			return;
		}
		String text = AppConstants.DEVERROR.get(code);
		setText(R.id.error_textView, text != null ? text : "设备故障 " + code);
		errorLayout.setVisibility(View.VISIBLE);
	}

	public void initIIIWeather(Message msg) {
		initWeather(msg);
	}

	public void initIIIOutWeather() {
		initOutWeather();
	}

	private void showIndoor() {
		BwdDatas datas = AppControlVariables.bwdDatas;
		setText(R.id.temp_textView, "温度 " + datas.getT() + "℃");
		setText(R.id.pm_textView, "PM2.5 " + datas.getPM25());
		setText(R.id.jq_textView, "甲醛 " + datas.getJQ());
	}

	/** Sets a view's text where the panel has that view (the unbound panel has no readings). */
	private void setText(int id, String text) {
		TextView textView = (TextView) panel.findViewById(id);
		if (textView != null) {
			textView.setText(text);
		}
	}

	private static int pair(byte[] data, int i) {
		return (data[i] & 0xff) * 256 + (data[i + 1] & 0xff);
	}

	private static String orDash(String value) {
		return value == null || value.equals("") ? "--" : value;
	}

	private static BwdDatas noDatas() {
		return new BwdDatas("--", "--", "--", "--", "--", "--", "--", "--", "--");
	}
}
