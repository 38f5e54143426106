/*
 * Shows and drives one controller, picked from ControlDBtoMap.controllist by position.
 * MainActivity calls onMainCloud with the activity, position and type, which posts message 5001 so
 * that updateCloud works out sendSN, the short address and the bound sensor, then rebuilds the
 * arrival, weather and top-bar helpers. Device replies reach the handler as byte arrays (message
 * 4), which set model and runtime before initMode redraws the power icon. Power and
 * remote-learning taps send either the two-byte data frame or the zigbeeData frame through
 * CloudClient, depending on type. onMainCloud must run before onCreateView, because onCreateView
 * reads mActivity.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.SystemSetupActivity;
import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.interfaces.BindSensorInterface;
import com.velvetor.interfaces.ControlTopInterface;
import com.velvetor.interfaces.WeatherInterface;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppConstants;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.RunTimeUtil;
import com.velvetor.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlIIFragment extends Fragment implements MainActivity.OnMainListener {
	private MainActivity mActivity;
	private int width;
	private LinearLayout layout;
	private View rootView;
	private ImageView menuImageView, directionImageView;
	private ImageView powerImageView, retomeImageView, powerBgImageView;
	private Dialog retomeDialog, loadingDialog;
	private AnimationSet outscaleAnimationSet;
	private Animation powerAnimation;
	private boolean isOpen;
	/**
	 * Index into ControlDBtoMap.controllist, set by onMainCloud and read by updateCloud and
	 * onResume.
	 */
	private int position;
	private String SN,sn;

	private TextView titleTextView,warningTextView;
	/**
	 * shortData holds the two bytes decoded from the controller's short hex string. zigbeeData is
	 * a copy of AppConstants.ZIGBEE with bytes 3 and 4 set to those bytes; each send overwrites
	 * bytes 6 and 7 with the command.
	 */
	private byte[] shortData,zigbeeData;
	/**
	 * type above 0x3A selects the zigbeeData frame in onClick. model is the last reported state: 2
	 * is on, 3 is off, and 0x42 only closes the loading dialog.
	 */
	private int type,model,runtime;
	private LayoutInflater inflater;
	private TextView loadingTextView;
	/**
	 * Seconds left on the remote-learning countdown, started at 20 by showRetomeLoadingDialog.
	 */
	private int loadNum;

	private MyPreference myPreference;
	private LinearLayout warningLayout,weatherLayout,controlTopLayout;
	private WeatherInterface weatherInterface;

	/**
	 * Shared two-byte frame whose second byte is overwritten with the command code before each
	 * send: 0x02, 0x03, 0x42 or 0x43.
	 */
	private byte[] data = new byte[] { 0x1d,0x00 };

	/**
	 * Created with no Looper, so it runs on the thread that builds the fragment; replies,
	 * countdown ticks and refreshes all change fields on that one thread. Codes used: 3 is JSON
	 * runtime, 4 is raw device bytes, 6 is a countdown tick, 9 is weather, 5000 is outdoor weather
	 * and 5001 is updateCloud.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// Every list entry whose sn equals the reply's sn gets DevRunTime, so
						// duplicate serials are all updated.
						if (jsonObject.getBoolean("Successful")) {
							jsonObject = jsonObject.getJSONObject("msg");
							for (int i = 0; i < ControlDBtoMap.controllist
									.size(); i++) {
								if (ControlDBtoMap.controllist.get(i).getSn()
										.equals(jsonObject.get("sn"))) {
									ControlDBtoMap.controllist.get(i)
											.setRunTime(
													jsonObject
															.getString("DevRunTime"));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:
				byte[] data = (byte[]) msg.obj;
				// The first byte picks the frame format; formats with the wrong length leave model
				// unchanged.
				switch (data[0]) {
				case 0x01:
					if (data.length == 6) {
						model = data[2];
						runtime = RunTimeUtil.getRunTimes(data);
					}
					break;
				case 0x68:
					// A 19-byte 0x68 frame applies only when its bytes 3 and 4 match shortData,
					// compared as hex strings, so replies for other short addresses are skipped.
					if (data.length == 19) {
						byte[] reback = new byte[] { data[3], data[4] };
						if (Utils.bytesToHexString(reback).equals(
								Utils.bytesToHexString(shortData))) {
							int cmd=data[6];
							// Java bytes are signed. Adding 256 maps a negative byte to 0..255,
							// e.g. (byte)0xD1 is -47, and -47 + 256 gives 209.
							if(data[6]<0){
								cmd=data[6]+256;
							}
							// 209 carries model in byte 8 plus the runtime; 210 and 211 fix model
							// to 2 and 3; any other command takes model from byte 7.
							switch (cmd) {
							case 209:
								model=data[8];
								runtime = RunTimeUtil.getZigbeeRunTimes(data);
								break;
							case 210:
								model=2;
								break;
							case 211:
								model=3;
								break;
							default:
								model=data[7];
								break;
							}
						}
					}
					break;
				case 0x43:
					// Passes byte 1 to showError and leaves model alone, though initMode below
					// still runs.
					weatherInterface.showError(data[1]);
					break;
				default:
					// Any other first byte becomes model itself, so a reply starting 0x02 shows
					// on, and 0x42 closes the loading dialog.
					model=data[0];
					break;
				}
				// Runs after every message 4, even for a rejected frame, redrawing from the
				// current model.
				initMode();
				break;
			case 6:
				// Drops any queued tick first, so a second call to showRetomeLoadingDialog cannot
				// make two ticks per second. From 20, ticks show 19 down to 0, and the next tick
				// reaches -1 and cancels the dialog about 21 seconds after it opened.
				handler.removeMessages(6);
				loadNum--;
				if (loadNum < 0) {
					loadingDialog.cancel();
				} else {
					loadingTextView.setText(loadNum + "");
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			case 9:
				weatherInterface.initWeather(msg);
				break;
			case 5000:	//刷新室外天气
				weatherInterface.initOutWeather();
				break;
			case 5001:
				updateCloud();
				break;
			default:
				break;
			}
		}
	};

	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// rootView is kept across calls, but initView still runs each time, rebinding views and
		// listeners.
		if (rootView == null) { // 防止重复执行，节省内存
			rootView = inflater.inflate(R.layout.control_ii_layout, null);
		}
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("ControlIIFragment"); // 保证 onPageEnd 在onPause
	}

	public void onResume() {
		// Refreshes only when position is a valid index and the fragment is visible.
		if (ControlDBtoMap.controllist.size() > position && !isHidden()) {
			updateCloud();
		}
		super.onResume();
		MobclickAgent.onPageStart("ControlIIFragment"); // 统计页面
	}

	/**
	 * bwdSN is column 2 of the bind row for this controller; sendSN is the address handed to
	 * CloudClient and ControlArrived.
	 */
	private String bwdSN = "", sendSN = "";

	private void updateCloud() {
		String shortString = ControlDBtoMap.controllist.get(position)
				.getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// With a short address, the zigbee frame is built and sendSN becomes "D/" plus SN.
		if (!shortString.equals("")) {
			shortData = Utils.hexStringToBytes(shortString);
			zigbeeData = AppConstants.ZIGBEE.clone();
			zigbeeData[3]=shortData[0];
			zigbeeData[4]=shortData[1];
			sendSN = "D/" + SN;
		} else {
			// Without one, SN's first character is replaced with D, e.g. "A1B2" becomes "D1B2".
			sendSN = "D" + SN.substring(1, SN.length());
		}

		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		if (SN != null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI,
					null,
					DBMeta.SN + " = ?",
					new String[] { SN }, null);
			// Only the first row is read. With no row, bwdSN is "" (no sensor).
			bwdSN = "";
			while (cursor.moveToNext()) {
				if (cursor.getCount() != 0) {
					bwdSN = cursor.getString(2);
				}
				break;
			}
			cursor.close();
			// ControlArrived, WeatherInterface and ControlTopInterface are rebuilt on every
			// refresh, so they follow the current controller's sendSN, bwdSN and list entry.
			ControlArrived controlArrived = new ControlArrived(mActivity, handler,sendSN);
			controlArrived.inflateControlArrived();

			weatherInterface = new WeatherInterface(mActivity, weatherLayout,bwdSN, false);
			weatherInterface.initHttpWeather();
			// bindSensorInterface lets the top bar ask for the weather to be reloaded after a
			// sensor binding changes.
			ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity,controlTopLayout, ControlDBtoMap.controllist.get(position),bindSensorInterface);
			controlTopInterface.initControlTop();
		}
	}

	BindSensorInterface bindSensorInterface = new BindSensorInterface() {
		
		// Re-reads the bound sensor and rebuilds weatherInterface. bwdSN is not cleared first, so
		// when no row matches, the previous serial is used.
		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI,
					null,
					DBMeta.SN + " = ?",
					new String[] { SN }, null);
			while (cursor.moveToNext()) {
				if (cursor.getCount() != 0) {
					bwdSN = cursor.getString(2);
				}
				break;
			}
			cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout,bwdSN, false);
			weatherInterface.initHttpWeather();
		}
	};
	
	private void initView() {
		myPreference = new MyPreference(mActivity);
		layout = (LinearLayout) rootView.findViewById(R.id.power_layout);

		directionImageView = (ImageView) rootView
				.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		powerImageView = (ImageView) rootView
				.findViewById(R.id.power_imageView);
		powerBgImageView = (ImageView) rootView
				.findViewById(R.id.power_bg_imageView);
		retomeImageView = (ImageView) rootView.findViewById(R.id.remote_imageView);

		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		powerImageView.setOnClickListener(clickListener);
		retomeImageView.setOnClickListener(clickListener);
		
		controlTopLayout=(LinearLayout) rootView.findViewById(R.id.control_top_layout);
		warningLayout=(LinearLayout) rootView.findViewById(R.id.warning_layout);
		warningTextView=(TextView) rootView.findViewById(R.id.warning_textView);
		weatherLayout=(LinearLayout) rootView.findViewById(R.id.weather_layout);

		titleTextView=(TextView) rootView.findViewById(R.id.title_textView);

		LinearLayout.LayoutParams par = (LinearLayout.LayoutParams) layout.getLayoutParams();
		// Square power area at 75% of screen width minus 20 px, e.g. 1080 px wide gives 810 - 20 =
		// 790.
		par.height = (int) (width * 0.75)-20;
		par.width = (int) (width * 0.75)-20;
		layout.setLayoutParams(par);

		initAnimation();
		// Draws the icon from the last known model, so a rebuilt view keeps the reported state.
		initMode();
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Also handles the clean_retome and clear_retome buttons, because showRetomeDialog
			// attaches this same listener.
			switch (v.getId()) {
			case R.id.remote_imageView:	//进入学习遥控器
				showRetomeDialog();
				break;
			case R.id.power_imageView: // 开 关
				// isOpen changes only when a reply reaches initMode, so the frame here asks for
				// the opposite of the last reported state.
				powerBgImageView.startAnimation(outscaleAnimationSet);
				if (isOpen) { // 关
					// zigbeeData uses byte 6 as the command and byte 7 as the code; the plain
					// frame uses only data[1].
					if(type>0x3A){
						zigbeeData[6]=(byte) 0xA3;
						zigbeeData[7]= 0x03;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else{
						data[1] =0x03;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				} else { // 开
					if(type>0x3A){
						zigbeeData[6]=(byte) 0xA2;
						zigbeeData[7]=0x02;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else{
						data[1] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}
				break;
			case R.id.menu_imageView: // 左拉菜单键
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView: // 设置
				Intent intent = new Intent(mActivity, SystemSetupActivity.class);
				mActivity.startActivityForResult(intent, 1);
				break;
				
			// Sends code 0x42 and starts the countdown; a reply that sets model to 0x42 closes it
			// early through initMode.
			case R.id.clean_retome:
				if(type>0x3A){
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=0x42;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				showRetomeLoadingDialog();
				retomeDialog.cancel();
				break;
			// Sends code 0x43 without a countdown.
			case R.id.clear_retome:
				if(type>0x3A){
					zigbeeData[6]=(byte) 0xA4;
					zigbeeData[7]=0x43;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x43;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				retomeDialog.cancel();
				break;
			default:
				break;
			}
		}
	};

	public void showRetomeDialog(){
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new dialog is built on each call, and retomeDialog always refers to the latest one,
		// which the click cases cancel.
		retomeDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.retome_dialog_layout, null);
		TextView cleanRetomeTextView = (TextView) layout
				.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView = (TextView) layout
				.findViewById(R.id.clear_retome);
		cleanRetomeTextView.setOnClickListener(clickListener);
		clearRetomeTextView.setOnClickListener(clickListener);

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				retomeDialog.cancel();
			}
		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show();
	}

	//启动等待对话框
	public void showRetomeLoadingDialog(){
		loadNum=20;
		// The first tick is queued before the dialog exists; handler message 6 then counts down
		// and cancels it. The cancel button does not remove ticks, so they keep running until
		// loadNum goes below zero.
		handler.sendEmptyMessageDelayed(6, 1000);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);

		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView = (ImageView) layout
				.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		retomeImageView.setAnimation(operatingAnim);

		loadingTextView = (TextView) layout.findViewById(R.id.loading_textView);
		loadingTextView.setText(loadNum+"");

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				loadingDialog.cancel();
			}
		});

		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);

		loadingDialog.show();
	}
	
	private void initMode() {
		
		// Model 0x42 only closes the loading dialog, if this phone opened one, and leaves the power
		// state alone. Models other than 2 and 3 keep isOpen and the icon as they were.
		if(model==0x42){
			if(loadingDialog != null)
				loadingDialog.cancel();
		}else{
			// Stops any running animation and puts back the click listener that onAnimationStart
			// removes.
			clearAnim();
			switch (model) {
			case 2: // 开
				isOpen = true;
				powerImageView.setImageResource(R.drawable.power_on);
				break;
			case 3: // 关
				isOpen = false;
				powerImageView.setImageResource(R.drawable.power_off);
				break;
			}
		}
	}

	private void initAnimation() {
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_out_scale_animation);
		// Alpha pulse 1 to 0.2 for 400 ms, repeated 3 times in reverse: four passes, 1600 ms.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(Animation.REVERSE);

		// true makes the scale and alpha animations share the set's interpolator.
		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);

		outscaleAnimationSet.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation arg0) {// 动画开始时控件不可点击。
				// Removing the listener while the pulse runs stops repeated taps from sending more
				// commands.
				powerImageView.setOnClickListener(null);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				powerImageView.setOnClickListener(clickListener);
			}
		});

		powerAnimation = new AlphaAnimation(1, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);

	}

	private void clearAnim() {
		powerImageView.clearAnimation();
		powerImageView.setOnClickListener(clickListener);
	}

	@Override
	public void onMainAction() { // 侧滑出菜单重新获取室外天气
		// Posted as message 5000 so initOutWeather runs on the handler 500 ms later.
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		this.mActivity = (MainActivity) activity;
		this.position=position;
		this.type=type;
		// outWeather receives the selected controller's IP from the list.
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		// Posting 5001 instead of calling updateCloud runs it on the handler after this call
		// returns.
		handler.sendEmptyMessage(5001);
	}
}
