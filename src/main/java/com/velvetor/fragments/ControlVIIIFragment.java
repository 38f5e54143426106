/*
 * Drives a fan-control screen for one device taken from the shared ControlDBtoMap.controllist at
 * the position and type passed to onMainCloud. That call must come first, since it sets mActivity,
 * which view creation, queries and dialogs all read; it then posts message 5001 so updateCloud
 * builds the send key and ZigBee frame, looks up a bound sensor and builds the weather and top-bar
 * helpers. Button taps send a mode byte through CloudClient: a ZigBee frame when type is above 58,
 * otherwise the two-byte data array. Status bytes arriving at the handler as message 4 set model,
 * and initMode redraws the power, sleep and four speed buttons from it. While a button blinks, the
 * six mode buttons lose their click listener and get it back 200 ms after the blink ends.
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

/**
 * 风机控制界面
 */
public class ControlVIIIFragment extends Fragment implements MainActivity.OnMainListener{
	
	/** 根view**/
	private View rootView;
	private String mPageName;
	/**
	 * Set only in onMainCloud; onCreateView, initView, the cursor queries and both dialogs read
	 * it, so onMainCloud has to run before any of them.
	 */
	private MainActivity mActivity;
	
	private MyPreference myPreference;
	
	private LayoutInflater inflater;
	private LinearLayout layout;
	private TextView titleTextView;

	private ImageView directionImageView;
	private ImageView menuImageView;
	
	/** 窗口宽度 **/
	private int width;
	
	private TextView warningTextView;
	private LinearLayout warningLayout;
	private LinearLayout controlTopLayout;
	
	private ImageView powerImageView;
	private ImageView sleepImageView;
	private ImageView onespeedImageView;
	private ImageView onespeedbgImageView;
	private ImageView twospeedImageView;
	private ImageView twospeedbgImageView;
	private ImageView threespeedImageView;
	private ImageView threespeedbgImageView;
	private ImageView fourspeedImageView;
	private ImageView fourspeedbgImageView;
	
	private LinearLayout weatherLayout;
	private ImageView addSensorImageView;
	private ImageView retomeImageView;//遥控按钮
	private Dialog retomeDialog;
	
	private Dialog loadingDialog;
	private TextView loadingTextView;
	/**
	 * Seconds left on the remote countdown dialog: showRetomeLoadingDialog sets it to 20 and
	 * message 6 lowers it once a second.
	 */
	private int loadNum;
	
	//动画
	private Animation powerAnimation;
	private AnimationSet outscaleAnimationSet;
	
	/**
	 * Command for devices with type 58 or below: index 1 is overwritten with the mode code before
	 * every send, so after the first tap it holds the last code sent.
	 */
	private byte[] data = new byte[] { 0x1D, 0x09 };
	/**
	 * Per-device ZigBee frame built in updateCloud from AppConstants.ZIGBEE; taps write 0xA4 at
	 * index 6 and the mode code at index 7 before sending it.
	 */
	private byte[] zigbeeData;
	/**
	 * Two-byte short address decoded from the device's short SN; a 19-byte 0x68 reply is used only
	 * when its bytes 3 and 4 equal these.
	 */
	private byte[] shortData;
	
	private int position;
	/**
	 * Device type from onMainCloud; values above 58 make every command go out as zigbeeData
	 * instead of data.
	 */
	private int type;
	private String SN;
	/**
	 * Key passed to CloudClient and ControlArrived: "D/" plus SN when the device has a short SN,
	 * otherwise SN with its first character replaced by "D", so "A123" becomes "D123".
	 */
	private String sendSN;
	/**
	 * SN of the bound sensor, read from column 2 of the bind table; updateCloud resets it to empty
	 * when no row matches.
	 */
	private String bwdSN = "";
	private WeatherInterface weatherInterface;
	/**
	 * Whether the last reported mode counts as on; the power button sends 0x03 when it is true and
	 * 0x02 when it is false.
	 */
	private boolean isOpen;
	private int i;
	/**
	 * Last mode code taken from a device reply; initMode reads it to pick which buttons to light.
	 */
	private int model;
	private int runtime;

	private static final int REBACK = 10001;
	private static final int CLICK = 10002;
	
	/**
	 * Built with no looper argument, so it runs on the thread that creates the fragment; every
	 * what code below is posted from inside this class or from the helpers it is handed to.
	 */
	private Handler handler = new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 9:
				weatherInterface.initWeather(msg);
				break;
			case 3:
				// A JSON reply: when Successful is true, DevRunTime from its msg object is stored
				// on every list entry whose sn equals msg.sn, so duplicate entries all get it.
				if(msg.obj!=null){
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if(jsonObject.getBoolean("Successful")){
							jsonObject = jsonObject.getJSONObject("msg");
							for (int i = 0;i<ControlDBtoMap.controllist.size();i++) {
								if(ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn"))){
									ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break; 
			case 4:
				// Status bytes: the first byte picks the format, and initMode runs after every
				// branch, so the buttons are redrawn even when model did not change.
				byte[] data = (byte[]) msg.obj;
				switch (data[0]) {
				case 0x01:
					// The 6-byte form carries the mode at index 2; other lengths leave model and
					// runtime as they were.
					if(data.length==6){
						model = data[2];
						runtime = RunTimeUtil.getRunTimes(data);
					}
					break;
				case 0x43:
					// Shows an error from the code in byte 1; model is left unchanged, but
					// initMode still redraws.
					weatherInterface.showError(data[1]);
					break;
				case 0x68:
					// Only a 19-byte frame addressed from this device's short address is read;
					// anything else leaves model unchanged.
					if(data.length==19){
						byte[] reback = new byte[]{data[3],data[4]};
						if(Utils.bytesToHexString(reback).equals(Utils.bytesToHexString(shortData))){
							int cmd = data[6];
							// Java bytes are signed, so 0xD1 arrives as -47; adding 256 gives 209,
							// which matches the 0xD1 case.
							if(data[6]<0){
								cmd = 256+ data[6];
							}
							switch (cmd) {
							case 0xD1:
								model = data[8];
								runtime = RunTimeUtil.getZigbeeRunTimes(data);
								break;
							// 0xD2 and 0xD3 map to the plain on and off codes that initMode shows
							// as power on and power off.
							case 0xD2:
								model = 0x02;
								break;
							case 0xD3:
								model = 0x03;
								break;
							default:
								// Other commands carry the mode at index 7, the same slot the
								// click handlers write into the frame.
								model = data[7];
								break;
							}
						}
					}
					break;
				default:
					// Any other first byte is taken as the mode itself, so a reply starting 0x06
					// lights the high-speed button.
					model = data[0];
					break;
				}
				initMode();
				break;
			case 5000:			
				weatherInterface.initOutWeather();
				break;
			case 6:
				// Removing queued 6 messages first leaves at most one tick pending, even if
				// another was posted meanwhile.
				handler.removeMessages(6);
				// Countdown trace: starting at 20, ticks show 19 down to 0, and the next tick
				// drops to -1 and closes the dialog, about 21 seconds after it opened.
				loadNum--;
				if(loadNum<0){
					loadingDialog.cancel();
				}else{
					loadingTextView.setText(loadNum+"");
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			case 5001:
				updateCloud();
				break;
			case 5002:
				// Gives back the click listeners that unClick removed when a button animation
				// started.
				powerImageView.setOnClickListener(clickListener);
				sleepImageView.setOnClickListener(clickListener);
				onespeedImageView.setOnClickListener(clickListener);
				twospeedImageView.setOnClickListener(clickListener);
				threespeedImageView.setOnClickListener(clickListener);
				fourspeedImageView.setOnClickListener(clickListener);
				break;
			default:
				break;
			}

		};
	};
	//绑定传感器
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {
		
		// Rereads the bound sensor for SN and rebuilds the weather view with it; unlike
		// updateCloud, bwdSN keeps its previous value when no row matches.
		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI, null,DBMeta.SN+" = ?",
					new String[] { SN }, null);
			cursor.moveToNext();
			if(cursor.getCount()!=0){
				bwdSN = cursor.getString(2);
			}
			cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN,false);
			weatherInterface.initHttpWeather();
		}
	};
	
	/**
	 * Screen width is read before initView, which sizes the control area from it.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The root view is inflated once and reused, so later calls return the same view tree.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_vi_layout, null);
		}
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		initView();
		
		return rootView;
	}
	
	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when the fragment is visible and position is still inside the shared
		// list, so get(position) in updateCloud has an entry.
		if(!isHidden() && ControlDBtoMap.controllist.size()>position){
			updateCloud();
		}
		MobclickAgent.onPageStart(mPageName);
	}
	/*****
	 * 更新数据
	 * ********/
	private void updateCloud(){
		String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// A non-empty short SN marks a ZigBee-addressed device; its hex must decode to at least
		// two bytes, which become bytes 3 and 4 of the frame.
		if(!shortString.equals("")){
			shortData = Utils.hexStringToBytes(shortString);
			zigbeeData = AppConstants.ZIGBEE.clone();
			// A copy, so these writes stay this screen's and no other user of the constant sees
			// them.
			zigbeeData[3] = shortData[0];
			zigbeeData[4] = shortData[1];
			sendSN = "D/"+SN;
		}else{
			sendSN = "D"+SN.substring(1, SN.length());
		}
		
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		
		if(SN!=null||!SN.equals(ControlDBtoMap.controllist.get(position).getSn())){
			// Bound-sensor lookup keyed by SN: column 2 of the first matching row, or empty when
			// none.
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI, null,DBMeta.SN+" = ?",
					new String[] { SN }, null);
			cursor.moveToNext();
			if(cursor.getCount()!=0){
				bwdSN = cursor.getString(2);
			}else{
				bwdSN = "";
			}
			cursor.close();
			//接收设备返回的状态
			ControlArrived controlArrived = new ControlArrived(mActivity, handler, sendSN);
			// Built fresh on each refresh with the current sendSN and this handler.
			controlArrived.inflateControlArrived();
			
			// The weather helper is rebuilt with the sensor just looked up, replacing any earlier
			// one that handler messages 9 and 5000 would otherwise reach.
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN,false);
			weatherInterface.initHttpWeather();
			// Receives bindSensorInterface so it can call updateWeather and rebuild the weather
			// view with a new sensor.
			ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity, controlTopLayout, ControlDBtoMap.controllist.get(position),bindSensorInterface);
			controlTopInterface.initControlTop();
		}
		
	}
	
	private void initView(){
		myPreference = new MyPreference(mActivity);
		layout = (LinearLayout) rootView.findViewById(R.id.cross_layout);
		directionImageView = (ImageView) rootView.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);

		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		
		controlTopLayout = (LinearLayout) rootView.findViewById(R.id.control_top_layout);

		warningLayout = (LinearLayout) rootView.findViewById(R.id.warning_layout);
		warningTextView = (TextView) rootView.findViewById(R.id.warning_textView);
		
		sleepImageView = (ImageView) rootView.findViewById(R.id.sleep_imageView);
		onespeedImageView = (ImageView) rootView.findViewById(R.id.one_speed_imageView);
		onespeedbgImageView = (ImageView) rootView.findViewById(R.id.one_speed_bg_imageView);
		twospeedImageView = (ImageView) rootView.findViewById(R.id.two_speed_imageView);
		twospeedbgImageView = (ImageView) rootView.findViewById(R.id.two_speed_bg_imageView);
		threespeedImageView = (ImageView) rootView.findViewById(R.id.three_speed_imageView);
		threespeedbgImageView = (ImageView) rootView.findViewById(R.id.three_speed_bg_imageView);
		fourspeedImageView = (ImageView) rootView.findViewById(R.id.four_speed_imageView);
		fourspeedbgImageView = (ImageView) rootView.findViewById(R.id.four_speed_bg_imageView);
		
		powerImageView = (ImageView) rootView.findViewById(R.id.power_imageView);
		weatherLayout = (LinearLayout) rootView.findViewById(R.id.weather_layout);
		retomeImageView = (ImageView) rootView.findViewById(R.id.remote_imageView);
		retomeImageView.setOnClickListener(clickListener);
		
		sleepImageView.setOnClickListener(clickListener);
		onespeedImageView.setOnClickListener(clickListener);
		twospeedImageView.setOnClickListener(clickListener);
		threespeedImageView.setOnClickListener(clickListener);
		fourspeedImageView.setOnClickListener(clickListener);
		powerImageView.setOnClickListener(clickListener);
		warningTextView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) 
				layout.getLayoutParams();
		// Makes the control area a square of three quarters of the screen width minus 20 pixels; a
		// width of 1080 gives 810 - 20 = 790.
		params.height = (int) (width * 0.75)-20;
		params.width = (int) (width * 0.75)-20;
		layout.setLayoutParams(params);
		
		//初始化动画
		initAnimation();
		// model starts at 0, which matches no case, so the first draw only clears the five mode
		// buttons.
		initMode();
	}

	/**
	 * 设置对应的模式
	 */
	private void initMode(){
		// 0x42 is the code sent by the clean_retome button. Its echo ends the countdown dialog, if
		// one was shown, instead of changing the buttons.
		if(model == 0x42){
			if(loadingDialog != null){
				loadingDialog.cancel();
			}
		}else{
			// Every other code first resets all five mode images, then lights power and at most
			// one mode; an unknown code leaves them cleared with isOpen unchanged.
			clearButton();
			switch (model) {
			case 0x02:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				break;
			case 0x03:
				isOpen = false;
				powerImageView.setImageResource(R.drawable.on_off_2);
				break;
			// The codes match what the buttons send: 0x05 four, 0x06 three, 0x07 two, 0x08 one,
			// 0x09 sleep.
			case 0x05:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				fourspeedImageView.setImageResource(R.drawable.sleep2);
				break;
			case 0x06:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				threespeedImageView.setImageResource(R.drawable.highspeed2);
				break;
			case 0x07:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				twospeedImageView.setImageResource(R.drawable.mediumspeed2);
				break;
			case 0x08:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				onespeedImageView.setImageResource(R.drawable.lowspeed2);
				break;
			case 0x09:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				sleepImageView.setImageResource(R.drawable.chushaungmoshi_111);
				break;
			}
		}
	}
	
	/**
	 * 清除所有档位
	 */
	private void clearButton(){
		// Also stops any running blink, so a reported mode change cuts a button's animation short.
		sleepImageView.setImageResource(R.drawable.chushaungmoshi_222);
		onespeedImageView.setImageResource(R.drawable.lowspeed1);
		twospeedImageView.setImageResource(R.drawable.mediumspeed1);
		threespeedImageView.setImageResource(R.drawable.highspeed1);
		fourspeedImageView.setImageResource(R.drawable.sleep1);
		clearAnim();
	}
	
	/***
	 * 控制界面按钮点击事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			// The command depends on isOpen, which changes only when a reply is drawn, so taps
			// made before that reply all send the same code.
			case R.id.power_imageView:
				powerImageView.startAnimation(powerAnimation);
				if(isOpen){
					if(type>58){
						// Command byte 0xA4 at index 6 and mode at index 7 of the frame built in
						// updateCloud; the same pattern repeats for each button below.
						zigbeeData[6] = (byte)0xA4;
						zigbeeData[7] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else{
						data[1] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, data);
					}	
				}else{
					if(type>58){
						zigbeeData[6] = (byte)0xA4;
						zigbeeData[7] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else{
						data[1] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, data);
					}	
				}
				break;
			case R.id.one_speed_imageView:
				onespeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x08;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x08;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				break;
			case R.id.two_speed_imageView:
				twospeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x07;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x07;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				break;
			case R.id.three_speed_imageView:
				threespeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				break;
			case R.id.four_speed_imageView:
				fourspeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x05;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x05;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				break;
			case R.id.sleep_imageView:
				sleepImageView.startAnimation(powerAnimation);
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x09;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x09;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				break;
			// 菜单栏
			case R.id.menu_imageView:
				// Toggles the sliding menu: hides it when it is open, opens it otherwise.
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();					
				}else{
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView:
				// 系统设置
				Intent intent = new Intent(mActivity,SystemSetupActivity.class);
				// Started through the activity with request code 1, so the result goes to the
				// activity's own handler.
				mActivity.startActivityForResult(intent, 1);
				
				break;
			// Sends 0x42, closes the chooser and opens the countdown; a reply reporting mode 0x42
			// makes initMode close the countdown early.
			case R.id.clean_retome:
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else{
					data[1] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				
				retomeDialog.cancel();
				showRetomeLoadingDialog();
				break;
			// Sends 0x43 and closes the chooser without a countdown.
			case R.id.clear_retome:
				if(type>58){
					zigbeeData[6] = (byte)0xA4;
					zigbeeData[7] = 0x43;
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
	
	/**
	 * 初始化动画
	 */
	private void initAnimation() {
		
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_out_scale_animation);
		// Each blink fades over 400 ms and repeats 3 times in reverse, so four passes take about
		// 1.6 seconds.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		
		// The speed buttons blink their background image with a scale plus fade; true makes both
		// parts share one interpolator.
		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);
		outscaleAnimationSet.setAnimationListener(animationListener);
		
		powerAnimation = new AlphaAnimation(1.0f, 0.4F);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);
		// Both animations share one listener, so any blink locks the six mode buttons for its
		// whole run.
		powerAnimation.setAnimationListener(animationListener);
	}
	
	/**
	 * 遥控弹出框
	 */
	public void showRetomeDialog() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new dialog is built on every call; cancel and both remote actions close it.
		retomeDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.retome_dialog_layout, null);
		TextView cleanRetomeTextView = (TextView) layout.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView = (TextView) layout.findViewById(R.id.clear_retome);
		cleanRetomeTextView.setOnClickListener(clickListener);
		clearRetomeTextView.setOnClickListener(clickListener);
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				retomeDialog.cancel();
			}
		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);//点击外部不取消dialog 
		retomeDialog.show();

	}
	
	/***
	 * 显示遥控操作倒计时框
	 * ***/
	public void showRetomeLoadingDialog(){
		// The first countdown tick is queued before the dialog is built; message 6 closes it when
		// the count passes zero.
		loadNum = 20;
		handler.sendEmptyMessageDelayed(6, 1000);
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView = (ImageView) layout.findViewById(R.id.loading_ImageView);
		// Spinning image shown while the countdown runs, using a linear interpolator for a steady
		// speed.
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
		LinearInterpolator lir = new LinearInterpolator();
		operatingAnim.setInterpolator(lir);
		retomeImageView.setAnimation(operatingAnim);
		
		loadingTextView = (TextView) layout.findViewById(R.id.loading_textView);
		loadingTextView.setText(loadNum+"");
		
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Cancelling here does not remove the queued message 6, which keeps counting and
				// cancels the dialog again at -1.
				loadingDialog.cancel();
			}
		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);//点击外部不取消dialog 
		loadingDialog.show();
	}
	
	/**
	 * 动画监听
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {
		@Override
		public void onAnimationStart(Animation animation) {
			// Locks only the six mode buttons; remote, warning, menu and settings keep their
			// listeners.
			unClick();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			
		}

		@Override
		public void onAnimationEnd(Animation animation) {		
			// The 200 ms delay keeps the buttons locked a little after the blink ends before
			// message 5002 restores them.
			handler.sendEmptyMessageDelayed(5002, 200);
		}
		
	};
	
	/**
	 * 清除动画
	 */
	private void clearAnim() {
		// Stops the blink on power, sleep and the four speed background images, where the click
		// handlers start it.
		this.powerImageView.clearAnimation();
		this.sleepImageView.clearAnimation();
		this.onespeedbgImageView.clearAnimation();
		this.twospeedbgImageView.clearAnimation();
		this.threespeedbgImageView.clearAnimation();
		this.fourspeedbgImageView.clearAnimation();
	}
	
	/**
	 * 动画期间不可点击
	 */
	private void unClick(){
		// Removing listeners, not disabling views, is what blocks taps; message 5002 puts the same
		// listener back.
		powerImageView.setOnClickListener(null);
		sleepImageView.setOnClickListener(null);
		onespeedImageView.setOnClickListener(null);
		twospeedImageView.setOnClickListener(null);
		threespeedImageView.setOnClickListener(null);
		fourspeedImageView.setOnClickListener(null);
	}

	@Override
	public void onMainAction() {
		// Refreshes the outside weather after 500 ms through the current weatherInterface.
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		mActivity = (MainActivity) activity;
		this.position= position;
		this.type = type;
		// Asks the activity for outside weather using the IP of the device at the new position.
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		// The refresh is posted rather than called directly, so updateCloud runs later on the
		// handler's thread.
		handler.sendEmptyMessage(5001);
	}
	
}
