/*
 * Drives the control screen for one device, picked by its position in ControlDBtoMap.controllist.
 * MainActivity calls onMainCloud to hand over the activity, position and type, and that must
 * happen before onCreateView, which reads mActivity. updateCloud then works out the send address
 * and frame, loads the bound sensor's weather and top bar, and registers the handler through
 * ControlArrived. Each button press writes a command byte into one of two frames and sends it with
 * CloudClient. Replies reach the handler as message 4 and are parsed into model, and initMode
 * redraws the buttons and isOpen from model.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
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

public class ControlIVFragment extends Fragment implements MainActivity.OnMainListener{
	private String mPageName;
	private static final int REBACK = 10001;
	private static final int CLICK = 10002;
	private View rootView;
	private LayoutInflater inflater;
	private MainActivity mActivity;
	private MyPreference myPreference;
	private LinearLayout controlTopLayout,layout,weatherLayout;
	private ImageView directionImageView,menuImageView,sleepImageView,onespeedImageView,powerImageView,
	onespeedbgImageView,twospeedImageView,threespeedImageView,fourspeedImageView,
	twospeedbgImageView,threespeedbgImageView,fourspeedbgImageView,retomeImageView;
	private TextView titleTextView,warningTextView;
	private LinearLayout warningLayout;
	private int width,position;
	private AnimationSet outscaleAnimationSet;
	private Animation powerAnimation;
	private WeatherInterface weatherInterface;
	private int loadNum;
	private Dialog retomeDialog;
	/**
	 * Serial read from column 2 of the bound row for SN; empty when no row is bound.
	 */
	private String bwdSN = "";
	private Dialog loadingDialog;
	private TextView loadingTextView;
	
	private int type;//类型
	private String SN,sendSN;
	private int model;//模式
	/**
	 * The two-byte frame used when type is 58 or less; every command overwrites index 1 and leaves
	 * index 0 as it is.
	 */
	private byte[] data = {0x1D,0x09};
	/**
	 * Two-byte short address of the device, compared against bytes 3 and 4 of each 0x68 reply.
	 */
	private byte[] shortData;
	private int runtime;
	/**
	 * Changes only in initMode, from the device's reported state, and never on a click; so the
	 * power button's toggle direction follows the last reply.
	 */
	private boolean isOpen;//控制开关状态
	private byte[] zigbeeData;
	private int i;
	/**
	 * Every callback for this screen runs through here: CLICK re-arms buttons, 5000 and 9 update
	 * weather, 5001 reloads the device, 6 runs the countdown, 3 stores a run time and 4 parses a
	 * device frame.
	 */
	private Handler handler = 
			new Handler()
	{
		public void handleMessage(android.os.Message msg)
		{
			switch(msg.what)
			{
			case CLICK:
				powerImageView.setOnClickListener(clickListener);
				onespeedImageView.setOnClickListener(clickListener);
				twospeedImageView.setOnClickListener(clickListener);
				threespeedImageView.setOnClickListener(clickListener);
				fourspeedImageView.setOnClickListener(clickListener);
				break;	
			case 5000:
				weatherInterface.initOutWeather();
				break;
			case 9:
				weatherInterface.initWeather(msg);
				break;
			case REBACK:
				break;
			case 5001:
				updateCloud();
				break;
			case 6:
				// Drops any other queued tick so only one countdown chain runs. Starting from 20,
				// the ticks show 19 down to 0, and the 21st tick, with loadNum at -1, closes the
				// dialog, roughly 21 seconds after it opened.
				handler.removeMessages(6);
				loadNum--;
				if(loadNum < 0){
					loadingDialog.cancel();
				}else {
					loadingTextView.setText(String.valueOf(loadNum));
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			case 3:
				if(msg.obj != null){
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						// Expects keys Successful, sn and DevRunTime. A missing key or bad JSON
						// throws JSONException, which is printed, and the message is dropped.
						boolean isSuccessful = jsonObject.getBoolean("Successful");
						if(isSuccessful)
						{
							// Writes the run time into every list entry whose serial equals sn, so
							// duplicate serials all get updated.
							for(int i = 0; i < ControlDBtoMap.controllist.size(); i ++)
							{
								if(ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn")))
								{
									ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
								}
							}

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4: //接受云的数据处理
				byte[] data = (byte[]) msg.obj;
				switch (data[0]) {
				case 0x68:
					// A 0x68 frame counts only when it is exactly 19 bytes long and bytes 3 and 4
					// match this device's short address; anything else leaves model unchanged.
					if(data.length == 19){
						byte[] reback = {data[3],data[4]};
						if(Utils.bytesToHexString(reback).equals(Utils.bytesToHexString(shortData))){
							// Turns the signed byte into 0..255, so a byte of -45 becomes 211 and
							// can match the case labels.
							int cmd = data[6] < 0 ? data[6]+256 : data[6];
							switch (cmd) {
							case 211:
								model = 3;//关机
								break;
							case 210:
								model = 2;//开机
								break;
							case 209:
								model = data[8];//模式改变
								runtime = RunTimeUtil.getZigbeeRunTimes(data);
								break;
							default:
								model = data[7];
								break;
							}
						}
					}
					break;
				case 0x01:
					if(data.length == 6){
						model = data[2];
						runtime = RunTimeUtil.getRunTimes(data);
					}
					break;
				case 0x43:
					// An error frame leaves model as it is, but initMode below still redraws the
					// buttons from the previous model.
					weatherInterface.showError(data[1]);
					break;
				default:
					model = data[0];
					break;
				}
				// Runs for every frame type, including frames that were ignored, so the screen is
				// always redrawn from the current model.
				initMode();
				break;
			default:
				break;
			}
		}

	};
	/**
	 * Callback for ControlTopInterface. It looks up the sensor bound to SN again and rebuilds the
	 * weather panel with that serial.
	 */
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {

		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN+" = ?",  new String[]{SN}, null);
			cursor.moveToNext();
			if(cursor.getCount() != 0){
				bwdSN = cursor.getString(2);
			}
			cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout,bwdSN,false);
			weatherInterface.initHttpWeather();
		}
	};
	/**
	 * Shared by the speed and power animations. It clears the five control buttons' listeners
	 * while an animation plays and restores them 200 ms after it ends, so a repeated tap can't
	 * send a second command during the feedback.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			// Clearing the listeners here means taps during the animation do nothing; the CLICK
			// message in the handler restores them.
			unClick();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			handler.sendEmptyMessageDelayed(CLICK, 200);
		}
	};
	/**
	 * Each control button writes its command into zigbeeData at indexes 6 and 7 when type is above
	 * 58, or into data at index 1 otherwise, and sends the frame to sendSN.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent;
			switch (v.getId()) {
			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			case R.id.warning_textView:
				break;
			case R.id.menu_imageView:
				if(mActivity.getSlidingMenu().isMenuShowing())
				{
					mActivity.getSlidingMenu().showContent();
				}else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView:
				intent = new Intent(mActivity,SystemSetupActivity.class);
				// Started through the activity with request code 1, so the result goes to
				// MainActivity and not to this fragment.
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.power_imageView:
				powerImageView.startAnimation(powerAnimation);
				// Sends off (3) when the last reported state is on and on (2) otherwise; isOpen
				// itself waits for the device's reply.
				if(isOpen){
					if(type > 58){
						zigbeeData[6] = (byte) 0xA4;
						zigbeeData[7] = 3;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
					}else {
						data[1] = 3;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}else {
					if(type > 58){
						zigbeeData[6] = (byte) 0xA4;
						zigbeeData[7] = 2;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
					}else {
						data[1] = 2;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}
				break;
			case R.id.one_speed_imageView://低档位
				onespeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 8;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					data[1] = 8;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.two_speed_imageView://中档位
				twospeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 7;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					data[1] = 7;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.three_speed_imageView://高档位
				threespeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 6;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					data[1] = 6;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.four_speed_imageView://睡眠
				fourspeedbgImageView.startAnimation(outscaleAnimationSet);
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 9;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					data[1] = 9;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.clean_retome:
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 66;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					// Command 66 equals 0x42, the model value at which initMode closes the loading
					// dialog, so the countdown ends early once the device echoes it.
					data[1] = 66;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				showRetomeLoadingDialog();
				retomeDialog.cancel();
				break;
			case R.id.clear_retome:
				if(type > 58){
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 67;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);						
				}else {
					data[1] = 67;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				retomeDialog.cancel();
				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		this.inflater = inflater;
		// The inflated view is kept across view recreation, so it is inflated only once; initView
		// still runs each time to rebind listeners and reset the layout.
		if(rootView == null)
		{
			rootView = inflater.inflate(R.layout.control_iv_layout, null);
		}	
		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
	}
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName); 
	}
	public void onResume() {
		super.onResume();
		// Skips reloading while hidden or before position points at an existing list entry.
		if(!isHidden() && ControlDBtoMap.controllist.size() > position){
			updateCloud();
		}
		MobclickAgent.onPageStart(mPageName); 

	};

	/**
	 * Reloads everything that depends on the selected device. It must run before any command is
	 * sent, because it sets sendSN and, for devices with a short address, zigbeeData.
	 */
	private void updateCloud() {
		String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// Devices with a short address are reached at "D/" plus the serial. Otherwise the serial's
		// first character is replaced by "D", so "X123" becomes "D123".
		if(!shortString.equals("")){
			shortData = Utils.hexStringToBytes(shortString);
			// A copy of AppConstants.ZIGBEE, so the writes to indexes 3, 4, 6 and 7 stay this
			// screen's and another screen's node keeps its own address.
			zigbeeData = AppConstants.ZIGBEE.clone();
			zigbeeData[3] = shortData[0];
			zigbeeData[4] = shortData[1];
			sendSN = "D/" + SN;
		}else {
			sendSN = "D" + SN.substring(1, SN.length());
		}
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		if(SN!=null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())){
			// Column 2 of the bound row supplies the sensor serial; with no row, bwdSN is reset so
			// a previous device's sensor is not carried over.
			Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN+" = ?",  new String[]{SN}, null);
			cursor.moveToNext();
			if(cursor.getCount() != 0){
				bwdSN = cursor.getString(2);
			}else{
				bwdSN = "";
			}
			cursor.close();
			// Registers this fragment's handler for replies addressed to sendSN; they come back as
			// messages 3 and 4.
			ControlArrived controlArrived = new ControlArrived(mActivity,handler,sendSN);
			controlArrived.inflateControlArrived();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout,bwdSN,false);
			weatherInterface.initHttpWeather();
			ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity, controlTopLayout, ControlDBtoMap.controllist.get(position),bindSensorInterface);
			controlTopInterface.initControlTop();
		}
	}
	private void initView() {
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
		warningTextView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		click();
		LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) layout.getLayoutParams();
		// Makes the control area square at three quarters of the screen width minus 20 pixels; a
		// width of 1080 gives 810 - 20 = 790.
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		layout.setLayoutParams(params);
		initAnimation();
		// On first display model is still 0, which matches no case, so all four speed buttons show
		// unselected and the power icon keeps its layout image.
		initMode();


	}
	/**
	 * Redraws the buttons from model. The value 0x42 only closes the loading dialog and keeps the
	 * current drawing. Any other value resets all four speed buttons and stops their animations,
	 * then highlights at most one of them. Values with no case leave isOpen and the power icon
	 * unchanged.
	 */
	private void initMode() {

		if(model == 0x42){
			if(loadingDialog != null)
				loadingDialog.cancel();
		}else {
			clearButton();
			switch (model) {
			case 9://sleep
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				fourspeedImageView.setImageResource(R.drawable.little_sleep_2);
				break;
			case 6://三档
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				threespeedImageView.setImageResource(R.drawable.highspeed2);
				break;
			case 7://二档
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				twospeedImageView.setImageResource(R.drawable.mediumspeed2);
				break;
			case 8://一档
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				onespeedImageView.setImageResource(R.drawable.lowspeed2);
				break;
			case 2://开机
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				break;
			case 3://关机
				isOpen = false;
				powerImageView.setImageResource(R.drawable.on_off_2);
				break;
			}
		}
	}

	private void initAnimation() {
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity,R.anim.image_out_scale_animation);
		// Fades to 0.2 over 400 ms and repeats 3 times in reverse, so it plays 4 runs, about 1600
		// ms in all.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		// Passing true makes both animations in the set share the set's interpolator.
		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);
		outscaleAnimationSet.setAnimationListener(animationListener);

		// Has the same 4 × 400 ms timing as the speed feedback, but fades only to 0.4.
		powerAnimation = new AlphaAnimation(1.0f, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		powerAnimation.setAnimationListener(animationListener);
	}

	private void clearButton() {
		onespeedImageView.setImageResource(R.drawable.lowspeed1);
		twospeedImageView.setImageResource(R.drawable.mediumspeed1);
		threespeedImageView.setImageResource(R.drawable.highspeed1);
		fourspeedImageView.setImageResource(R.drawable.sleep1);
		// Also stops any feedback animation still playing, so a new reply cuts off the previous
		// button's blink.
		clearAnim();
	}
	public void showRetomeDialog() {
		LayoutInflater inflater = ( LayoutInflater )mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		// Builds a new dialog on each call and keeps it in retomeDialog, so the clean and clear
		// handlers can close it after sending.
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
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show();
	}
	public void showRetomeLoadingDialog() {
		// The first tick is queued before the dialog exists. The handler's tick needs
		// loadingDialog and loadingTextView, which are both set below well within the 1000 ms
		// delay.
		loadNum = 20;
		handler.sendEmptyMessageDelayed(6, 1000);
		LayoutInflater inflater = ( LayoutInflater )mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView = (ImageView) layout.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		retomeImageView.setAnimation(operatingAnim);
		loadingTextView = (TextView) layout.findViewById(R.id.loading_textView);
		loadingTextView.setText(String.valueOf(loadNum));
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.cancel();
			}
		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();
	}
	private void clearAnim() {
		powerImageView.clearAnimation();
		onespeedbgImageView.clearAnimation();
		twospeedbgImageView.clearAnimation();
		threespeedbgImageView.clearAnimation();
		fourspeedbgImageView.clearAnimation();
	}
	private void click() {
		powerImageView.setOnClickListener(clickListener);
		onespeedImageView.setOnClickListener(clickListener);
		twospeedImageView.setOnClickListener(clickListener);
		threespeedImageView.setOnClickListener(clickListener);
		fourspeedImageView.setOnClickListener(clickListener);
	}
	private void unClick() {
		powerImageView.setOnClickListener(null);
		onespeedImageView.setOnClickListener(null);
		twospeedImageView.setOnClickListener(null);
		threespeedImageView.setOnClickListener(null);
		fourspeedImageView.setOnClickListener(null);
	}
	@Override
	public void onMainAction() {
		// The delay gives the activity 500 ms before weatherInterface reloads the outside weather.
		// It needs weatherInterface, which updateCloud creates.
		handler.sendEmptyMessageDelayed(5000, 500);
	}
	@Override
	public void onMainCloud(Activity activity,int position,int type) {
		mActivity = (MainActivity)activity;
		this.position = position;
		this.type = type;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		// Posts 5001 so updateCloud runs from the handler's queue, after this call returns, and
		// not inside it.
		handler.sendEmptyMessage(5001);
	}
}
