/*
 * Runs the control screen for one device, taken from ControlDBtoMap.controllist at index position.
 * The host first calls onMainCloud, which stores the activity, index and type and posts message
 * 5001 so that updateCloud builds the device address, the zigbee frame, the bound sensor and the
 * weather and top panels. Button clicks write a command byte into a shared frame and send it
 * through CloudClient. Device replies reach the handler, which sets model, and initMode then
 * redraws the buttons from it. Each button animation removes the button listeners when it starts,
 * and message 5002 restores them 200 ms after it ends.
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

public class ControlVFragment extends Fragment implements MainActivity.OnMainListener {

	/**
	 * Set only in onMainCloud, yet onCreateView and initView use it at once, so onMainCloud must
	 * run before the view is created.
	 */
	private MainActivity mActivity;

	/**
	 * Index into ControlDBtoMap.controllist; every lookup uses get(position), so it must stay
	 * below the list size.
	 */
	private int position;
	/**
	 * Seconds left in the loading dialog: showRetomeLoadingDialog sets it to 20 and each message 6
	 * lowers it by one.
	 */
	private int loadNum;

	private LayoutInflater inflater;
	private View rootView;
	private LinearLayout layout;

	private ImageView directionImageView;
	private ImageView menuImageView;
	private ImageView shareImageView;
	private ImageView addSensorImageView;
	private TextView titleTextView;

	/**
	 * Power state as last drawn by initMode; the power button sends 0x03 when true and 0x02 when
	 * false, and only a later reply changes it.
	 */
	private boolean isOpen;

	private LinearLayout warningLayout;
	private TextView warningTextView;

	private ImageView powerImageView;
	private ImageView sleepImageView;
	private ImageView sleepbgImageView;
	private ImageView onespeedImageView;
	private ImageView onespeedbgImageView;
	private ImageView twospeedImageView;
	private ImageView twospeedbgImageView;
	private ImageView threespeedImageView;
	private ImageView threespeedbgImageView;
	private ImageView fourspeedImageView;
	private ImageView fourspeedbgImageView;

	private Animation powerAnimation;

	private AnimationSet outscaleAnimationSet;

	private LinearLayout weatherLayout;
	private LinearLayout controlTopLayout;

	private int i;

	private Dialog loadingDialog;
	private TextView loadingTextView;
	private Dialog retomeDialog;
	private ImageView retomeImageView;
	private ShowDialogUtils dialogUtils;

	private MyPreference myPreference;
	/**
	 * Last state code read from a reply: 2 on, 3 off, 6/7/8 high/medium/low speed, 10 sleep, 0x42
	 * closes the countdown dialog.
	 */
	private int model;
	/**
	 * sendSN is the CloudClient address: "D/" + SN for a zigbee device, otherwise "D" followed by
	 * SN without its first character.
	 */
	private String SN, sendSN;
	/**
	 * Serial of the sensor bound to this device, read from column 2 of the bind table; "" when no
	 * row matches.
	 */
	private String bwdSN = "";
	private WeatherInterface weatherInterface;

	/**
	 * Frame for devices that are not zigbee: byte 0 stays 0x1d and byte 1 is overwritten with the
	 * command on each click.
	 */
	private byte[] data = { 0x1d, 0x09 };
	private int runtime;
	/**
	 * From onMainCloud; a value above 58 makes every command use zigbeeData instead of data.
	 */
	private int type;
	private String mPageName;
	/**
	 * Two-byte short address of a zigbee device; replies starting 0x68 only count when their bytes
	 * 3 and 4 match it.
	 */
	private byte[] shortData;
	private byte[] zigbeeData;
	/**
	 * Screen width in pixels, read in onCreateView before initView sizes the control pad from it.
	 */
	private int width;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// The inflated tree is kept in rootView, so a second onCreateView reuses the same views
		// instead of inflating again.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_v_layout, null);
		}

		WindowManager wm = mActivity.getWindowManager();
		width = wm.getDefaultDisplay().getWidth();

		// initView needs width, so it runs after the width is read.
		initView();
		return rootView;
	}

	/**
	 * Created at construction, so it is bound to the looper of the constructing thread. Message
	 * codes: 3 run-time JSON, 4 raw reply frame, 5000 outdoor weather, 5001 refresh, 5002
	 * re-enable buttons, 9 weather data, 6 countdown tick.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				// Expects {"Successful":true,"msg":{"sn":...,"DevRunTime":...}}; DevRunTime is
				// copied to every list entry whose sn matches, and a parse error is only printed.
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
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
				// The first byte picks the format: 0x43 is an error passed to the weather panel,
				// 0x01 a six-byte status with the state in byte 2, 0x68 a 19-byte zigbee frame,
				// and any other first byte is taken as the state itself. initMode runs after every
				// case, so a frame of the wrong length just redraws the previous model.
				byte[] data = (byte[]) msg.obj;
				switch (data[0]) {
				case 0x43:
					weatherInterface.showError(data[1]);
					break;
				case 0x01:
					if (data.length == 6) {
						model = data[2];
						runtime = RunTimeUtil.getRunTimes(data);
					}

					break;
				case 0x68:
					if (data.length == 19) {
						// Bytes 3 and 4 carry the sender's short address; comparing them as hex
						// strings with shortData drops replies meant for other zigbee devices.
						byte[] reback = { data[3], data[4] };
						if (Utils.bytesToHexString(reback).equals(
								Utils.bytesToHexString(shortData))) {
							int cmd = data[6];
							// Java bytes are signed, so 0xd1 arrives as -47; adding 256 gives 209,
							// which equals the 0xd1 case label.
							if (data[6] < 0) {
								cmd = data[6] + 256;
							}
							// 0xd1 is a full status with the state in byte 8 plus run time; 0xd2
							// and 0xd3 force on (2) and off (3); any other command byte takes byte
							// 7 as the state.
							switch (cmd) {
							case 0xd1:
								model = data[8];
								runtime = RunTimeUtil.getZigbeeRunTimes(data);
								break;
							case 0xd2:
								model = 2;
								break;
							case 0xd3:
								model = 3;
								break;
							default:
								model = data[7];
								break;
							}
						}
					}
					break;
				default:
					model = data[0];
					break;
				}
				initMode();
				break;
			case 5000:
				weatherInterface.initOutWeather();
				break;
			case 5001:
				updateCloud();
				break;
			case 5002:
				// Puts back the listeners that unClick removed; it is posted 200 ms after a button
				// animation ends.
				powerImageView.setOnClickListener(clickListener);
				sleepImageView.setOnClickListener(clickListener);
				onespeedImageView.setOnClickListener(clickListener);
				twospeedImageView.setOnClickListener(clickListener);
				threespeedImageView.setOnClickListener(clickListener);

				break;
			case 9:
				weatherInterface.initWeather(msg);
				break;
			case 6:
				// Removing any pending tick first keeps a single countdown chain. Starting from 20
				// the dialog shows 19 down to 0, and the 21st tick, about 21 s in, drops loadNum
				// to -1 and cancels it.
				handler.removeMessages(6);
				loadNum--;
				if (loadNum < 0) {
					loadingDialog.cancel();
				} else {
					loadingTextView.setText(loadNum + "");
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			default:
				break;
			}
		};
	};

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skips the refresh when the list has shrunk below position, since updateCloud reads
		// get(position) without a check.
		if (ControlDBtoMap.controllist.size() > position) {
			updateCloud();
		}
		MobclickAgent.onPageStart(mPageName);
	}

	/**
	 * Rebuilds everything tied to the current device; it runs from onResume and from message 5001.
	 * A non-empty short SN marks a zigbee device.
	 */
	private void updateCloud() {
		String shortString = ControlDBtoMap.controllist.get(position)
				.getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// Devices with a short address are zigbee devices
		if (!shortString.equals("")) {
			shortData = Utils.hexStringToBytes(shortString);
			// A copy of AppConstants.ZIGBEE, so the writes to bytes 3 and 4 below, and every later
			// command byte, stay this screen's.
			zigbeeData = AppConstants.ZIGBEE.clone();
			zigbeeData[3] = shortData[0];
			zigbeeData[4] = shortData[1];
			sendSN = "D/" + SN;
		} else {
			// For example, SN "A123" gives sendSN "D123".
			sendSN = "D" + SN.substring(1, SN.length());
		}

		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		if (SN != null
				|| !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {

			// The first bind row for this SN supplies the bound sensor; moveToNext positions the
			// cursor on it before getString.
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI,
					null,
					DBMeta.SN + " = ?", new String[] { SN }, null);
			// Column 2 of the first matching bind row is taken; with no row, bwdSN is "" (no
			// sensor).
			cursor.moveToNext();
			if (cursor.getCount() != 0) {
				bwdSN = cursor.getString(2);
			} else {
				bwdSN = "";
			}
			cursor.close();

			// A new ControlArrived with this handler and sendSN is made on every refresh.
			ControlArrived arrived = new ControlArrived(mActivity, handler, sendSN);
			arrived.inflateControlArrived();

			// The weather panel is rebuilt for the current sensor; handler cases 9, 5000 and the
			// 0x43 error use whichever instance is current.
			weatherInterface = new WeatherInterface(mActivity, weatherLayout,
					bwdSN, false);
			weatherInterface.initHttpWeather();
			// The top panel gets bindSensorInterface so that a change of bound sensor there can
			// refresh the weather panel.
			ControlTopInterface controlTopInterface = new ControlTopInterface(
					mActivity, controlTopLayout,
					ControlDBtoMap.controllist.get(position), bindSensorInterface);
			controlTopInterface.initControlTop();
		}
	}

	/**
	 * Re-reads the bound sensor and rebuilds the weather panel; unlike updateCloud, it keeps the
	 * previous bwdSN when no bind row is found.
	 */
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {

		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI,
					null,
					DBMeta.SN + " = ?", new String[] { SN }, null);
			cursor.moveToNext();

			if (cursor.getCount() != 0) {
				bwdSN = cursor.getString(2);
			}
			cursor.close();

			weatherInterface = new WeatherInterface(mActivity, weatherLayout,
					bwdSN, false);
			weatherInterface.initHttpWeather();
		}
	};

	private void initView() {
		myPreference = new MyPreference(mActivity);

		// The cross layout is sized below to a square 75% of the screen width minus 20 px, e.g.
		// width 1080 gives 790 px.
		layout = (LinearLayout) rootView.findViewById(R.id.cross_layout);

		directionImageView = (ImageView) rootView
				.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		controlTopLayout = (LinearLayout) rootView
				.findViewById(R.id.control_top_layout);

		warningLayout = (LinearLayout) rootView
				.findViewById(R.id.warning_layout);
		warningTextView = (TextView) rootView
				.findViewById(R.id.warning_textView);
		sleepImageView = (ImageView) rootView
				.findViewById(R.id.sleep_imageView);
		onespeedImageView = (ImageView) rootView
				.findViewById(R.id.one_speed_imageView);
		onespeedbgImageView = (ImageView) rootView
				.findViewById(R.id.one_speed_bg_imageView);
		twospeedImageView = (ImageView) rootView
				.findViewById(R.id.two_speed_imageView);
		twospeedbgImageView = (ImageView) rootView
				.findViewById(R.id.two_speed_bg_imageView);
		threespeedImageView = (ImageView) rootView
				.findViewById(R.id.three_speed_imageView);
		threespeedbgImageView = (ImageView) rootView
				.findViewById(R.id.three_speed_bg_imageView);
		fourspeedImageView = (ImageView) rootView
				.findViewById(R.id.four_speed_imageView);
		fourspeedbgImageView = (ImageView) rootView
				.findViewById(R.id.four_speed_bg_imageView);
		powerImageView = (ImageView) rootView
				.findViewById(R.id.power_imageView);
		weatherLayout = (LinearLayout) rootView
				.findViewById(R.id.weather_layout);
		retomeImageView = (ImageView) rootView
				.findViewById(R.id.remote_imageView);

		// Every button, including the two dialog options added later, shares clickListener, which
		// dispatches on the view id.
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

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout.getLayoutParams();
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		layout.setLayoutParams(params);

		// Animations are built before any click can start one; initMode then draws the starting
		// model, which is 0 before any reply, so only the buttons are reset.
		initAnimation();
		initMode();
	}

	/**
	 * Redraws the buttons from model. A command's reply carries the same code the button sent
	 * (speeds 8/7/6, sleep 10), so the highlight follows the device and not the click.
	 */
	private void initMode() {
		// 0x42 is the same code sent by the clean button; a reply with it only closes the
		// countdown dialog, if one was shown, and leaves the buttons as they are.
		if (model == 0x42) {
			if (loadingDialog != null) {
				loadingDialog.cancel();
			}
		} else {
			// Resets sleep and speed images and stops animations so at most one mode shows as
			// selected; the power image is only changed by the cases below.
			clearButton();
			switch (model) {
			case 2:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				break;
			case 3:
				isOpen = false;
				powerImageView.setImageResource(R.drawable.on_off_2);
				break;
			case 6:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				threespeedImageView.setImageResource(R.drawable.highspeed2);
				break;
			case 7:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				twospeedImageView.setImageResource(R.drawable.mediumspeed2);
				break;
			case 8:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				onespeedImageView.setImageResource(R.drawable.lowspeed2);
				break;
			case 10:
				isOpen = true;
				powerImageView.setImageResource(R.drawable.on_off_1);
				sleepImageView.setImageResource(R.drawable.xinfeng_222);
				break;
			default:
				break;
			}
		}
	}

	private void clearButton() {
		sleepImageView.setImageResource(R.drawable.xinfeng_1111);
		onespeedImageView.setImageResource(R.drawable.lowspeed1);
		twospeedImageView.setImageResource(R.drawable.mediumspeed1);
		threespeedImageView.setImageResource(R.drawable.highspeed1);
		clearAnim();
	}

	/**
	 * Speed backgrounds get a scale from resources plus alpha 1.0 to 0.2 over 400 ms, repeated 3
	 * times in reverse (four passes, 1600 ms of alpha). Power and sleep get alpha 1.0 to 0.4 with
	 * the same timing. Both share animationListener, so the buttons stay unclickable from start
	 * until 200 ms after the end.
	 */
	private void initAnimation() {
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_out_scale_animation);
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(Animation.REVERSE);

		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);
		outscaleAnimationSet.setAnimationListener(animationListener);

		powerAnimation = new AlphaAnimation(1.0f, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(Animation.REVERSE);
		powerAnimation.setAnimationListener(animationListener);
	}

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
			handler.sendEmptyMessageDelayed(5002, 200);

		}
	};
	/**
	 * Command clicks start an animation (which disables the buttons) and then send one command
	 * byte in the zigbee or the two-byte frame, chosen by type.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remote_imageView:
				showRetomeDialog();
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
				mActivity.startActivityForResult(intent, 1);
				break;
			// Sends 0x42 and opens the 20-second countdown; a reply with state 0x42 closes it
			// early through initMode.
			case R.id.clean_retome:
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x42;
					CloudClient.sendByteClientSocket(sendSN, data);
				}

				retomeDialog.cancel();
				showRetomeLoadingDialog();
				break;
			// Sends 0x43 with no countdown; a 0x43 reply is routed to weatherInterface.showError.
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
			case R.id.power_imageView:
				powerImageView.startAnimation(powerAnimation);
				// type above 58 selects the zigbee frame (byte 6 fixed at 0xA4, byte 7 the
				// command); otherwise the two-byte frame with the command in byte 1. Both arrays
				// are reused and overwritten on every send.
				if (isOpen) {
					// type above 58 selects the zigbee frame (byte 6 fixed at 0xA4, byte 7 the
					// command); otherwise the two-byte frame with the command in byte 1. Both
					// arrays are reused and overwritten on every send.
					if (type > 58) {
						zigbeeData[6] = (byte) 0xA4;
						zigbeeData[7] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					} else {
						data[1] = 0x03;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				} else {
					if (type > 58) {
						zigbeeData[6] = (byte) 0xA4;
						zigbeeData[7] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					} else {
						data[1] = 0x02;
						CloudClient.sendByteClientSocket(sendSN, data);
					}
				}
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
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x06;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			case R.id.sleep_imageView:
				sleepImageView.startAnimation(powerAnimation);
				if (type > 58) {
					zigbeeData[6] = (byte) 0xA4;
					zigbeeData[7] = 0x0a;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					data[1] = 0x0a;
					CloudClient.sendByteClientSocket(sendSN, data);
				}
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Builds a new dialog on every call; its two options go through clickListener, which closes it
	 * after sending.
	 */
	public void showRetomeDialog() {
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
			public void onClick(View v) {
				retomeDialog.cancel();
			}

		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show();
	}

	/**
	 * The first tick is posted before the dialog exists; message 6 reads loadingDialog and
	 * loadingTextView, both set further down in this method.
	 */
	public void showRetomeLoadingDialog() {
		loadNum = 20;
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
		loadingTextView.setText(loadNum + "");

		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		// Cancelling here closes the dialog but leaves message 6 posted, so the countdown keeps
		// running until loadNum drops below 0.
		cancelTextView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				loadingDialog.cancel();
			}

		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

	}

	/**
	 * Called from clearButton so a redraw stops any running button animation.
	 */
	private void clearAnim() {
		powerImageView.clearAnimation();
		sleepImageView.clearAnimation();
		onespeedbgImageView.clearAnimation();
		twospeedbgImageView.clearAnimation();
		threespeedbgImageView.clearAnimation();
	}

	/**
	 * Runs when a button animation starts; message 5002 puts these listeners back.
	 */
	private void unClick() {
		powerImageView.setOnClickListener(null);
		sleepImageView.setOnClickListener(null);
		onespeedImageView.setOnClickListener(null);
		twospeedImageView.setOnClickListener(null);
		threespeedImageView.setOnClickListener(null);
	}

	/**
	 * Asks for outdoor weather 500 ms later through message 5000.
	 */
	@Override
	public void onMainAction() {
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	/**
	 * Must precede view creation: it supplies mActivity, the list index and type, requests outdoor
	 * weather by the device IP, then posts 5001 so updateCloud runs later on the handler's thread.
	 */
	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		mActivity = (MainActivity) activity;
		this.position = position;
		this.type = type;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		handler.sendEmptyMessage(5001);

	}
}
