/*
 * Drives the control screen for one device in the shared ControlDBtoMap.controllist. The activity
 * calls onMainCloud with a list position and type, which posts to the handler so updateCloud
 * builds the target id and command frames, then starts ControlArrived, WeatherInterface and
 * ControlTopInterface. Button taps animate the button and send one command byte through
 * CloudClient, in the two-byte data frame or the zigbeeData frame depending on type. Status
 * messages on the handler set model, and initMode redraws the power and speed images from it.
 * mActivity is set only in onMainCloud, so that call must come before onCreateView.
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
import com.velvetor.util.ShowDialogUtils;
import com.velvetor.util.Utils;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONException;
import org.json.JSONObject;

public class ControlIFragment extends Fragment implements MainActivity.OnMainListener {


	private static final int REBACK = 10001;
	/**
	 * 上下文
	 */
	private MainActivity mActivity;
	/**
	 * 根视图
	 */
	private View rootView;
	/**
	 * 加载布局
	 */
	private LayoutInflater inflater;
	/**
	 * 十字菜单布局
	 */
	private LinearLayout layout;
	/**
	 * 顶部布局
	 */
	private LinearLayout controlTopLayout;
	/**
	 * 警告布局
	 */
	private LinearLayout warningLayout;
	/**
	 * 警告文本
	 */
	private TextView warningTextView;
	/**
	 * 睡眠图片
	 */
	private ImageView sleepImageView;
	/**
	 * 一级风图片
	 */
	private ImageView onespeedImageView;
	/**
	 * 一级风背景图片
	 */
	private ImageView onespeedbgImageView;
	/**
	 * 二级风图片
	 */
	private ImageView twospeedImageView;
	/**
	 * 二级风背景图片
	 */
	private ImageView twospeedbgImageView;
	/**
	 * 三级风图片
	 */
	private ImageView threespeedImageView;
	/**
	 * 三级背景风图片
	 */
	private ImageView threespeedbgImageView;
	/**
	 * 四级风图片
	 */
	private ImageView fourspeedImageView;
	/**
	 * 四级背景风图片
	 */
	private ImageView fourspeedbgImageView;
	/**
	 * 开关图片
	 */
	private ImageView powerImageView;
	/**
	 * 分享图片
	 */
	private ImageView shareImageView;
	/**
	 * 方向图片
	 */
	private ImageView directionImageView;
	/**
	 * 设置图片
	 */
	private ImageView setDeImageView;
	/**
	 * 添加图片
	 */
	private ImageView addSensorImageView;
	/**
	 * 睡眠背景图片
	 */
	private ImageView sleepbgImageView;
	/**
	 * 标题文本
	 */
	private TextView titleTextView;
	/**
	 * 菜单图片
	 */
	private ImageView menuImageView;
	/**
	 * 遥控器图片
	 */
	private ImageView retomeImageView;
	/**
	 * 天气效果层
	 */
	private LinearLayout weatherLayout;

	/**
	 * 屏幕宽度
	 */
	private int width;
	/**
	 * 设备列表位置
	 */
	private int position;

	private int i;
	/**
	 * 遮盖对话框
	 */
	
	private Dialog retomeDialog;
	/**
	 * 遮盖对话框
	 */
	private Dialog loadingDialog;
	/**
	 * 对话框数字
	 */
	private TextView loadingTextView;
	/**
	 * 加载数字
	 */
	private int loadNum;
	/**
	 * 动画集合
	 */
	private AnimationSet outscaleAnimationSet;
	/**
	 * 渐变动画
	 */
	private Animation powerAnimation;
	/**
	 * 开关状态
	 */
	private boolean isOpen;
	/**
	 * 对话框工具类
	 */
	private ShowDialogUtils dialogUtils;

	/**
	 * 设备模式
	 */
	private int model;
	/**
	 * 参数类型
	 */

	private int type;
	/**
	 * myPreference
	 */
	private MyPreference myPreference;

	private WeatherInterface weatherInterface;

	/**
	 * 设备号
	 */
	private String SN;
	/**
	 * 关联设备号
	 */
	private String bwdSN = "";

	private int runtime;

	/**
	 * Two-byte frame for the non-zigbee path: byte 0 stays fixed and each click overwrites byte 1
	 * with the command code before sending.
	 */
	private byte[] data = new byte[] { 0x1D, 0x09 };

	/**
	 * Two bytes decoded from the device's short id; a 19-byte status reply is applied only when
	 * its bytes 3 and 4 match these.
	 */
	private byte[] shortData;
	/**
	 * zigbee字节数组
	 */
	private byte[] zigbeeData;
	/**
	 * Target passed to CloudClient: "D/" plus SN when the device has a short id, otherwise "D"
	 * plus SN minus its first character.
	 */
	private String sendSN = "";

	/**
	 * 页面名称，友盟统计
	 */
	private String mPageName;
	/**
	 * All UI updates run here on the main thread; the what codes are posted by this class itself
	 * and by the objects it hands this handler to.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {

			switch (msg.what) {
			// Reply carrying a run time: when Successful is true, the inner msg object's
			// DevRunTime is stored on every list entry whose SN equals its sn.
			case 3:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("Successful")) {
							jsonObject = jsonObject.getJSONObject("msg");
							// Compares the list entry's String SN with jsonObject.get("sn"), so
							// only a string value can match.
							for (int i = 0; i < ControlDBtoMap.controllist.size(); i++) {
								if (ControlDBtoMap.controllist.get(i).getSn().equals(jsonObject.get("sn")))
									ControlDBtoMap.controllist.get(i).setRunTime(jsonObject.getString("DevRunTime"));
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:
				byte[] datas = (byte[]) msg.obj;
				// The first byte selects the reply format; whichever branch runs, initMode
				// afterwards redraws the buttons from model.
				switch (datas[0]) {
				case 0x68:
					// Only 19-byte 0x68 frames are read; other lengths leave model unchanged, but
					// the buttons are still redrawn.
					if (datas.length == 19) {
						byte[] reback = new byte[] { datas[3], datas[4] };
						if (Utils.bytesToHexString(reback).equals(Utils.bytesToHexString(shortData))) {
							int cmd = datas[6];
							// A Java byte is signed, so command bytes of 0x80 and above come back
							// negative; adding 256 restores the unsigned value, e.g. -47 + 256 =
							// 209 = 0xD1, so the hex cases below can match.
							if (datas[6] < 0) {
								cmd = 256 + datas[6];
							}
							switch (cmd) {
							case 0xD1:
								model = datas[8];
								runtime = RunTimeUtil.getZigbeeRunTimes(datas);
								break;

							// 0xD2 and 0xD3 map straight to models 2 and 3, which initMode draws
							// as power on and power off.
							case 0xD2:
								model = 2;
								break;
							case 0xD3:
								model = 3;
								break;
							default:
								model = datas[7];
								break;
							}
						}
					}
					break;
				// A frame starting with 0x43 is passed on as an error code from byte 1 and does
				// not change model.
				case 0x43:
					weatherInterface.showError(datas[1]);
					break;
				// A six-byte 0x01 frame carries the mode in byte 2; the run time is read from the
				// same frame.
				case 0x01:
					if (datas.length == 6) {
						model = datas[2];
						runtime = RunTimeUtil.getRunTimes(datas);
					}
					break;
				// Any other first byte is itself taken as the mode, so a single-byte reply such as
				// 0x08 highlights the low speed button.
				default:
					model = datas[0];
					break;
				}
				initMode();
				break;

			case 6:
				// Drops any tick already queued, so only one countdown chain runs at a time.
				handler.removeMessages(6);
				loadNum--;
				// Counts down from 20 once a second: the text shows 19 down to 0, and the tick
				// after 0 brings loadNum to -1, cancels the dialog and stops rescheduling.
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
			case 5000:
				weatherInterface.initOutWeather();
				break;
			case 5001:
				updateCloud();
				break;
			// Posted 200 ms after an animation ends; puts back only the six listeners that unClick
			// removed.
			case 5002:
				powerImageView.setOnClickListener(clickListener);
				onespeedImageView.setOnClickListener(clickListener);
				sleepImageView.setOnClickListener(clickListener);
				twospeedImageView.setOnClickListener(clickListener);
				threespeedImageView.setOnClickListener(clickListener);
				fourspeedImageView.setOnClickListener(clickListener);
				break;
			}
		};
	};

	/**
	 * Callback for ControlTopInterface: reloads the bound device for SN and rebuilds the weather
	 * view with it.
	 */
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {
		@Override
		public void updateWeather() {

			/**
			 * 读取设备绑定的设备
			 */
			Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN + " = ?",
					new String[] { SN }, null);
			// The cursor holds at most the rows for SN; column 2 of the first row is the bound
			// device. With no row, bwdSN keeps its previous value.
			cursor.moveToNext();
			if (cursor.getCount() != 0) {
				bwdSN = cursor.getString(2);
			}
			cursor.close();
			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN, false);
			weatherInterface.initHttpWeather();
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		// Refreshes only when the stored position still exists in the shared list and this
		// fragment is visible.
		if (ControlDBtoMap.controllist.size() > position && !isHidden())
			updateCloud();
		MobclickAgent.onPageStart(mPageName);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	private void updateCloud() {
		// Sets the page name here, so the onPageStart call that follows in onResume has a name to
		// report.
		mPageName = "ControlIFragment";
		String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// A non-empty short id selects the zigbeeData path; an empty one builds the target from
		// the SN alone, e.g. SN "A123" gives "D123".
		if (!shortString.equals("")) {
			shortData = Utils.hexStringToBytes(shortString);
			// A copy of AppConstants.ZIGBEE, so bytes 3 and 4 written here, and bytes 6 and 7 on
			// each click, stay this screen's.
			zigbeeData = AppConstants.ZIGBEE.clone();
			zigbeeData[3] = shortData[0];
			zigbeeData[4] = shortData[1];
			sendSN = "D/" + SN;
		} else {
			sendSN = "D" + SN.substring(1, SN.length());
		}

		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		/**
		 * 判断SN是否存在或更新
		 */
		if (SN != null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {

			/**
			 * 读取设备绑定的设备
			 */
			Cursor cursor = mActivity.getContentResolver().query(DBMeta.BIND_URI, null, DBMeta.SN + " = ?",
					new String[] { SN }, null);
			// Unlike updateWeather, clears bwdSN when no bound device is stored, so a previous
			// device's binding does not carry over.
			cursor.moveToNext();
			if (cursor.getCount() != 0) {
				bwdSN = cursor.getString(2);
			} else {
				bwdSN = "";
			}
			cursor.close();
			// Receives this handler, which is how the status and run-time messages above arrive.
			ControlArrived arrived = new ControlArrived(mActivity, handler, sendSN);
			arrived.inflateControlArrived();

			weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN, false);
			weatherInterface.initHttpWeather();
			ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity, controlTopLayout,
					ControlDBtoMap.controllist.get(position), bindSensorInterface);

			controlTopInterface.initControlTop();
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The root view is inflated once and reused, so later calls rebind the same views and
		// listeners to it.
		this.inflater = inflater;

		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_i_layout, null);
		}
		/**
		 * 获取屏幕宽度
		 */
		WindowManager wm = mActivity.getWindowManager();
		// mActivity must already be set by onMainCloud here, or this call fails.
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
	}

	/**
	 * 初始化界面
	 */
	private void initView() {

		myPreference = new MyPreference(mActivity);
		dialogUtils = new ShowDialogUtils(mActivity);

		/**
		 * 十字菜单布局
		 */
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

		sleepImageView.setOnClickListener(clickListener);
		onespeedImageView.setOnClickListener(clickListener);
		twospeedImageView.setOnClickListener(clickListener);
		threespeedImageView.setOnClickListener(clickListener);
		fourspeedImageView.setOnClickListener(clickListener);
		powerImageView.setOnClickListener(clickListener);
		warningTextView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		retomeImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		// Makes the cross menu a square three quarters of the screen width less 20 px, e.g. 1080
		// px gives 810 - 20 = 790 px.
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		layout.setLayoutParams(params);
		initAnimation();
		// Draws the buttons from whatever model holds, 0 on first creation, which matches no case
		// and leaves all buttons in their plain images.
		initMode();

	}

	/**
	 * Maps the reported mode to the button images, using the same codes the click handlers send,
	 * such as 0x08 for low speed. Mode 0x42 is the reply to the 0x42 command and only closes the
	 * countdown dialog; it does not redraw the buttons.
	 */
	private void initMode() {
		if (model == 0x42) {
			if (loadingDialog != null)
				loadingDialog.cancel();
		} else {
			// Resets every speed button to its plain image and stops animations first, so at most
			// one mode image is highlighted after the switch.
			clearButton();
			switch (model) {
			case 0x02:
				// isOpen is set only here, from the device's reply, and the power button reads it
				// to choose between the on and off commands.
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				break;
			case 0x03:
				isOpen = false;
				powerImageView.setImageResource(R.drawable.on_off_2);
				break;
			case 0x05:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				fourspeedImageView.setImageResource(R.drawable.highestspeed2);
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
				sleepImageView.setImageResource(R.drawable.sleep2);
				break;
			}
		}
	}

	/**
	 * 初始化动画
	 */
	private void initAnimation() {

		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.image_out_scale_animation);
		// Blink added to the scale effect: 1.0 to 0.2 alpha over 400 ms, played four times in
		// total since three repeats reverse direction.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(Animation.REVERSE);
		// true makes the scale and the blink share the set's interpolator.
		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);
		outscaleAnimationSet.setAnimationListener(animationListener);
		// Power and sleep buttons blink on their own, four 400 ms passes from 1.0 to 0.4 alpha,
		// using the same listener so clicks are locked the same way.
		powerAnimation = new AlphaAnimation(1.0f, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);
		powerAnimation.setAnimationListener(animationListener);
	}

	/**
	 * 清空模式图片
	 */
	private void clearButton() {

		sleepImageView.setImageResource(R.drawable.sleep1);
		onespeedImageView.setImageResource(R.drawable.lowspeed1);
		twospeedImageView.setImageResource(R.drawable.mediumspeed1);
		threespeedImageView.setImageResource(R.drawable.highspeed1);
		fourspeedImageView.setImageResource(R.drawable.highestspeed1);
		clearAnim();
	}

	/**
	 * Builds a new dialog on each call; its two option views reuse clickListener, so their taps
	 * are handled in its switch.
	 */
	public void showRetomeDialog() {

		LayoutInflater inflaterDl = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		retomeDialog = new Dialog(mActivity, R.style.share_dialog);

		/* 将布局设置给Dialog */
		View layou = inflaterDl.inflate(R.layout.retome_dialog_layout, null);
		TextView cleanRetomeTextView = (TextView) layou.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView = (TextView) layou.findViewById(R.id.clear_retome);
		cleanRetomeTextView.setOnClickListener(clickListener);
		clearRetomeTextView.setOnClickListener(clickListener);

		TextView cancelTextView = (TextView) layou.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retomeDialog.cancel();
			}
		});

		retomeDialog.addContentView(layou, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layou);

		// Only the cancel view or one of the two options closes the dialog.
		retomeDialog.setCanceledOnTouchOutside(false);

		retomeDialog.show();

	}

	/**
	 * Opens the countdown dialog and queues its first tick; it closes on its own after about 21
	 * seconds, on cancel, or when a mode 0x42 reply arrives.
	 */
	public void showRetomeLoadingDialog() {

		loadNum = 20;

		handler.sendEmptyMessageDelayed(6, 1000);

		LayoutInflater inflaterDl = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);

		/* 将布局设置给Dialog */
		View layou = inflaterDl.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView = (ImageView) layou.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		retomeImageView.setAnimation(operatingAnim);
		loadingTextView = (TextView) layou.findViewById(R.id.loading_textView);
		// Shows 20 straight away; the handler lowers it once a second.
		loadingTextView.setText(loadNum + "");
		TextView cancelTextView = (TextView) layou.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				loadingDialog.cancel();
			}
		});

		loadingDialog.addContentView(layou, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layou);

		loadingDialog.setCanceledOnTouchOutside(false);

		loadingDialog.show();

	}

	/**
	 * 清除动画
	 */
	private void clearAnim() {

		powerImageView.clearAnimation();
		onespeedbgImageView.clearAnimation();
		twospeedbgImageView.clearAnimation();
		threespeedbgImageView.clearAnimation();
		fourspeedbgImageView.clearAnimation();
		sleepImageView.clearAnimation();
	}

	/**
	 * 播放动画后卸载点击事件 加载后上载
	 */
	private void unClick() {

		powerImageView.setOnClickListener(null);
		sleepImageView.setOnClickListener(null);
		onespeedImageView.setOnClickListener(null);
		twospeedImageView.setOnClickListener(null);
		threespeedImageView.setOnClickListener(null);
		fourspeedImageView.setOnClickListener(null);

	}

	/**
	 * Shared by both animations: the speed, sleep and power buttons stop taking clicks while an
	 * animation plays.
	 */
	private Animation.AnimationListener animationListener = new Animation.AnimationListener() {

		@Override
		public void onAnimationStart(Animation animation) {
			unClick();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {

		}

		@Override
		public void onAnimationEnd(Animation animation) {
			// The listeners come back 200 ms later through message 5002 rather than directly here.
			handler.sendEmptyMessageDelayed(5002, 200);
		}
	};

	/**
	 * Each command follows one pattern: when type is above 58 the zigbeeData frame gets 0xA4, or
	 * 0xA2 or 0xA3 for power, in byte 6 and the code in byte 7; otherwise the code goes into byte
	 * 1 of data. The buttons are not redrawn here; the image changes only when a reply reaches
	 * initMode.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {

			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			case R.id.one_speed_imageView:
				onespeedbgImageView.startAnimation(outscaleAnimationSet);

				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x08;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x08;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.four_speed_imageView:
				fourspeedbgImageView.startAnimation(outscaleAnimationSet);
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x05;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x05;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.sleep_imageView:
				sleepImageView.startAnimation(powerAnimation);
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x09;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x09;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.two_speed_imageView:
				twospeedbgImageView.startAnimation(outscaleAnimationSet);
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x07;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x07;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.three_speed_imageView:
				threespeedbgImageView.startAnimation(outscaleAnimationSet);
				data[1] = 0x06;
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.power_imageView:
				powerImageView.startAnimation(powerAnimation);
				// The command follows the last reported state: when isOpen is true, 0x03 is sent
				// with 0xA3, otherwise 0x02 with 0xA2.
				if (isOpen) {
					if (type > 58) {
						zigbeeData[6] = (byte) 0xA3;
						zigbeeData[7] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					} else {
						data[1] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				} else {
					if (type > 58) {
						zigbeeData[6] = (byte) 0xA2;
						zigbeeData[7] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					} else {
						data[1] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}
				break;
			case R.id.menu_imageView:
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
				}
				break;
			case R.id.direction_imageView:
				Intent intent = new Intent(mActivity, SystemSetupActivity.class);
				// Started through the activity, so the result with request code 1 goes to the
				// activity's onActivityResult, not this fragment's.
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.clean_retome:
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				// Opens the countdown before closing the options dialog; a later mode 0x42 reply
				// closes the countdown early.
				showRetomeLoadingDialog();
				retomeDialog.cancel();
				break;
			// Sends 0x43 and only closes the options dialog, with no countdown.
			case R.id.clear_retome:
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x43;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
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

	@Override
	public void onMainAction() {

		// Asks the weather view to load outside weather after 500 ms, on the main thread.
		handler.sendEmptyMessageDelayed(5000, 500);

	}

	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		// The only place mActivity is set, so this must run before the view is created.
		mActivity = (MainActivity) activity;
		this.position = position;
		this.type = type;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		// Runs updateCloud on the handler rather than inline, after the activity has been asked to
		// load outside weather for the device's IP.
		handler.sendEmptyMessage(5001);
	}
}
