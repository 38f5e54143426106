/*
 * Shows one device from ControlDBtoMap.controllist and sends it power, new-fun, level and reset
 * commands through CloudClient, then redraws from the replies that reach the handler. onMainCloud
 * has to run first: it sets mActivity, position and type, then posts 5001 so updateCloud works out
 * the serial, the send address and the zigbee frame. Replies with what 4 carry byte arrays that
 * set model and controlLevel before initMode redraws the buttons and the circle. Each command uses
 * the zigbee frame when type is above 58, and the short myData or newdata arrays otherwise.
 */
package com.velvetor.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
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
import com.velvetor.customView.CircleView;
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

public class ControlVIIFragment extends Fragment implements
		MainActivity.OnMainListener {
	private View rootView;
	private LinearLayout layout;
	/**
	 * width is the screen width read in onCreateView and used to size the power layout. position
	 * indexes ControlDBtoMap.controllist, and type above 58 selects the zigbee frame.
	 */
	private int width, position, type;
	private LinearLayout controlTopLayout;
	private MyPreference myPreference;
	private ImageView menuImageView, directionImageView, powerImageView,
			newFunImageView,retomeImageView;
	private TextView titleTextView;
	private ImageView powerBgImageView;
	private AnimationSet outscaleAnimationSet;
	private Animation powerAnimation;
	private LayoutInflater inflater;
	private CircleView circleView;
	/**
	 * model is the last mode value that initMode switches on. runtime is set only from a kind-104
	 * reply whose sign is 209.
	 */
	private int model, runtime;
	/**
	 * Holds the level in circle units: replies store data*10, and a finger lift stores
	 * circleView.getValue().
	 */
	int controlLevel;
	/**
	 * Both flags are written only by initMode, and they decide which command the power and new-fun
	 * taps send.
	 */
	private boolean isNewfun, isOpen;
	/**
	 * Full serial of the current device, filled in by updateCloud and used as the key for the bind
	 * table.
	 */
	private String SN;
	private String sn;
	private Dialog retomeDialog,loadingDialog;
	private TextView loadingTextView;
	private int loadNum;
	private LinearLayout weatherLayout;
	private LinearLayout warningLayout;
	private TextView warningTextView;
	private WeatherInterface weatherInterface;
	/**
	 * zigbee
	 */

	private byte[] shortData;
	/**
	 * These arrays are reused across sends, so each click overwrites only the bytes it needs and
	 * the others keep earlier values. myData is a command byte after a fixed first byte; newdata
	 * adds an argument byte.
	 */
	private byte[] zigbeeData;
	private byte[] myData = new byte[] { 29, 0 };
	private byte[] newdata = new byte[] { 29, 10, 0 };
	private MainActivity mActivity;
	private String mPageName;

	/**
	 * Handler created during field initialisation, so it uses the looper of the thread that builds
	 * the fragment. Every what code below runs there, including the view updates.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			// JSON reply: when Successful is true, DevRunTime is copied to every list entry whose
			// sn equals msg.sn. Several matching entries are all updated.
			case 3:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(
								msg.obj.toString());
						boolean successful = jsonObject
								.getBoolean("Successful");
						if (successful) {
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
				switch (data[0]) {
				case 1:
					// Kind 1 is accepted only at exactly 6 bytes. For example, data[2]=12 and
					// data[3]=5 give model 12 and controlLevel 50.
					if (data.length == 6) {
						model = data[2];
						controlLevel = data[3] * 10;
					}
					break;
				case 67:
					weatherInterface.showError(data[1]);
					break;
				case 104:
					// Kind 104 must be 19 bytes, and bytes 3 and 4 must match shortData as hex, so
					// frames for another device change nothing.
					if (data.length == 19) {
						byte[] reback = new byte[2];
						reback[0] = data[3];
						reback[1] = data[4];
						String rebackString = Utils.bytesToHexString(reback);
						if (rebackString.equals(Utils.bytesToHexString(shortData))) {
							// data[6] is a signed byte, and adding 256 maps negatives to 0..255.
							// For example, -47 becomes 209, which lets the cases compare unsigned
							// values.
							int sign = data[6];
							if (data[6] < 0) {
								sign = data[6] + 256;
							}
							switch (sign) {
							case 209:
								model = data[8];
								runtime = RunTimeUtil.getZigbeeRunTimes(data);
								break;
							case 210:
								model = 2;
								break;
							case 211:
								model = 3;
								break;
							default:
								// Any other sign takes the mode straight from byte 7.
								model = data[7];
								break;
							}
						}
					}
					break;
				default:
					// Two-byte replies carry the model in the first byte. {10,0} is remapped to
					// 12, and {12,4} sets controlLevel to 40.
					if (data.length == 2) {
						model = data[0];
						switch (model) {
						case 10:
							if (data[1] == 0) {
								model = 12;
							}
							break;
						case 12:
							controlLevel = data[1] * 10;
						default:
							break;
						}
					}
					break;
				}
				// Runs after every kind-4 message, even one that changed nothing, so the view is
				// redrawn from the current model and level.
				initMode();
				break;
			case 5:
				// Level send: arg1 goes after command byte 12, at frame bytes 7 and 8 for zigbee
				// or into newdata otherwise.
				if (type > 58) {
					zigbeeData[6] = (byte) 164;
					zigbeeData[7] = 12;
					zigbeeData[8] = (byte) msg.arg1;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else {
					newdata[1] = 12;
					newdata[2] = (byte) msg.arg1;
					CloudClient.sendByteClientSocket(sendSN, newdata);
				}
				System.out.println(msg.arg1 + "------------");
				break;
			case 6:
				// Countdown tick for the loading dialog. Removing pending 6 keeps one tick chain
				// alive. Starting from 20, the dialog closes on the 21st tick, about 21 seconds
				// later.
				handler.removeMessages(6);
				--loadNum;
				if (loadNum < 0) {
					loadingDialog.cancel();
				} else {
					loadingTextView.setText(String.valueOf(loadNum));
					handler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			case 9:
				// 9 feeds weather data, 5000 comes from onMainAction and 5001 from onMainCloud.
				weatherInterface.initWeather(msg);
				break;
			case 5000:
				weatherInterface.initOutWeather();
				break;
			case 5001:
					updateCloud();
				break;
			default:
				break;
			}
		};
	};

	/**
	 * bwdSN is column 2 of the bind row for SN, passed to WeatherInterface. sendSN is the
	 * CloudClient address: "D/" plus SN for zigbee devices, or SN with its first character
	 * replaced by "D".
	 */
	private String bwdSN = "";
	private String sendSN = "";
	/**
	 * Given to ControlTopInterface. It re-reads the bind row and rebuilds the weather view, but
	 * unlike updateCloud it keeps the previous bwdSN when no row exists.
	 */
	BindSensorInterface bindSensorInterface = new BindSensorInterface() {

		@Override
		public void updateWeather() {
			Cursor cursor = mActivity.getContentResolver().query(
					DBMeta.BIND_URI,
					null,
					DBMeta.SN + " = ?",
					new String[] { SN }, null);
			// moveToNext puts the cursor on the first row before getString, and the count check
			// skips the read when the query matched nothing.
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
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.remote_imageView:
				showRetomeDialog();
				break;
			case R.id.power_imageView:
				// powerAnimation's listener turns off new-fun taps while it runs, so a power tap
				// blocks new-fun for the animation's length. An open device is sent 3, a closed
				// one 2.
				powerBgImageView.startAnimation(powerAnimation);
				if (isOpen) {
					if (type>58) {
						zigbeeData[6] = (byte) 164;
						zigbeeData[7] = 3;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else {
						myData[1] = 3;
						CloudClient.sendByteClientSocket(sendSN, myData);
					}
				} else {
					if (type>58) {
						zigbeeData[6] = (byte) 164;
						zigbeeData[7] = 2;
						CloudClient.sendByteClientSocket(sendSN, zigbeeData);
					}else {
						myData[1] = 2;
						CloudClient.sendByteClientSocket(sendSN, myData);
					}
				}
				break;
			case R.id.two_newfun_imageView:
				newFunImageView.startAnimation(powerAnimation);
				// Sends 10 with argument 0 when new-fun is on and 1 when it is off, which toggles
				// it.
				newdata[1] = 10;
				if (type > 58) {
					zigbeeData[6] = (byte) 164;
					zigbeeData[7] = 10;
					zigbeeData[8] = (byte) (isNewfun ? 0 : 1);
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				} else if (isNewfun) {
					newdata[2] = 0x00;
					CloudClient.sendByteClientSocket(sendSN, newdata);
				} else {
					newdata[2] = 0x01;
					CloudClient.sendByteClientSocket(sendSN, newdata);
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
				// Started through the activity with request code 1, so the result goes to
				// MainActivity rather than to this fragment.
				mActivity.startActivityForResult(intent, 1);
				break;
			case R.id.clean_retome:
				// Sends 66, closes the chooser and starts the loading countdown. The countdown
				// ends on its own or when initMode sees model 0x42.
				if (type>58) {
					zigbeeData[6] = (byte) 164;
					zigbeeData[7] = 66;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {

					myData[1] = 66;
					CloudClient.sendByteClientSocket(sendSN, myData);
				}
				retomeDialog.cancel();
				showRetomeLoadingDialog();
				break;
			case R.id.clear_retome:
				// Sends 67 and closes the chooser without a loading dialog.
				if (type>58) {
					zigbeeData[6] = (byte) 164;
					zigbeeData[7] = 67;
					CloudClient.sendByteClientSocket(sendSN, zigbeeData);
				}else {
					
					myData[1] = 67;
					CloudClient.sendByteClientSocket(sendSN, myData);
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
			Bundle savedInstanceState) {
		this.inflater = inflater;
		// rootView is kept, so the layout is inflated only once even when the view is recreated.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_vii_layout, null);
		}
		// mActivity must already be set by onMainCloud, because it is read here.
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
		// Refreshes only when visible and when position is still inside the list.
		if (!isHidden() && ControlDBtoMap.controllist.size() > position) {
			updateCloud();
		}
		MobclickAgent.onPageStart(mPageName);
	}

	private void updateCloud() {
			// An empty short SN selects the non-zigbee path. For example, SN "X123" gives sendSN
			// "D123".
			String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
			SN = ControlDBtoMap.controllist.get(position).getSn();
			if (!shortString.equals("")) {
				// The two parsed bytes are written to frame bytes 3 and 4 below and are also what
				// kind-104 replies are matched against.
				shortData = Utils.hexStringToBytes(shortString);
				// A copy of AppConstants.ZIGBEE, so the bytes written here and in the click
				// handlers stay this screen's.
				zigbeeData = AppConstants.ZIGBEE.clone();
				zigbeeData[3] = shortData[0];
				zigbeeData[4] = shortData[1];
				sendSN = "D/" + SN;
			} else {
				sendSN = "D" + SN.substring(1, SN.length());
			}
			titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
			if (SN != null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {
				// Looks up the bound sensor, then registers ControlArrived with this handler and
				// sendSN, and rebuilds the weather and top views for the entry.
				Cursor cursor = mActivity.getContentResolver().query(
						DBMeta.BIND_URI,
						null,
						DBMeta.SN + " = ?",
						new String[] { SN }, null);
				cursor.moveToNext();
				if (cursor.getCount() != 0) {
					bwdSN = cursor.getString(2);
				} else {
					bwdSN = "";
				}
				cursor.close();
				ControlArrived arrived = new ControlArrived(mActivity, handler, sendSN);
				arrived.inflateControlArrived();
				weatherInterface = new WeatherInterface(mActivity, weatherLayout, bwdSN,false);
				weatherInterface.initHttpWeather() ;
				ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity,controlTopLayout,ControlDBtoMap.controllist.get(position),bindSensorInterface);
				controlTopInterface.initControlTop();
			}
	}
	
	

	private void initView() {
		myPreference = new MyPreference(mActivity);
		layout = (LinearLayout) rootView.findViewById(R.id.power_layout);
		directionImageView = (ImageView) rootView
				.findViewById(R.id.direction_imageView);
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		newFunImageView = (ImageView) rootView
				.findViewById(R.id.two_newfun_imageView);
		retomeImageView = (ImageView) rootView
				.findViewById(R.id.remote_imageView);
		
		retomeImageView.setOnClickListener(clickListener);
		menuImageView.setOnClickListener(clickListener);
		directionImageView.setOnClickListener(clickListener);
		newFunImageView.setOnClickListener(clickListener);
		powerImageView = (ImageView) rootView.findViewById(R.id.power_imageView);
		powerBgImageView = (ImageView) rootView.findViewById(R.id.power_bg_imageView);
		powerImageView.setOnClickListener(clickListener);
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		controlTopLayout = (LinearLayout) rootView
				.findViewById(R.id.control_top_layout);
		warningLayout = (LinearLayout) rootView
				.findViewById(R.id.warning_layout);
		warningTextView = (TextView) rootView
				.findViewById(R.id.warning_textView);
		weatherLayout = (LinearLayout) rootView
				.findViewById(R.id.weather_layout);
		// Makes the power area a square of 75% of the width minus 20. A width of 1080 gives 790
		// px.
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) layout
				.getLayoutParams();
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		layout.setLayoutParams(params);
		circleView = (CircleView) rootView.findViewById(R.id.my_CircleView);
		// Shows 20 until a reply or a finger lift sets the level.
		circleView.setValue(20);
		
		circleView.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				// Down and move cancel the pending level send, so only the value at the finger
				// lift goes out 400 ms later. The level/4+30 is written in decimal and then parsed
				// as hex: 100 gives 55, which is 0x55 = 85. Returning false lets CircleView handle
				// the touch itself.
				if (arg1.getAction() == MotionEvent.ACTION_DOWN
						|| arg1.getAction() == MotionEvent.ACTION_MOVE) {
					handler.removeMessages(5);
				}
				if (arg1.getAction() == MotionEvent.ACTION_UP) {
					controlLevel = circleView.getValue();

					handler.sendMessageDelayed(
							handler.obtainMessage(
									5,
									Integer.parseInt(
											String.valueOf(controlLevel / 4 + 30),
											16), 0), 400);
				}
				return false;
			}
		});

		initAnimation();
	}
	
	
	/**
	 * 显示大气环流机一键复位等Dialog
	 */
	public void showRetomeDialog() {
		@SuppressWarnings("static-access")
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		// Each call builds a new dialog and replaces retomeDialog, which the clean and clear
		// handlers cancel.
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
			public void onClick(View arg0) {
				retomeDialog.cancel();
			}
		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show();

	}
	
	/**
	 * 显示加载的dialog
	 */
	public void showRetomeLoadingDialog() {
		// The counter starts at 20, and the first tick is posted before the dialog is built.
		loadNum = 20;
		handler.sendEmptyMessageDelayed(6, 1000);
		@SuppressWarnings("static-access")
		LayoutInflater inflater = (LayoutInflater) mActivity
				.getSystemService(mActivity.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_retome_layout, null);
		ImageView retomeImageView = (ImageView) layout
				.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		retomeImageView.setAnimation(operatingAnim);

		loadingTextView = (TextView) layout
				.findViewById(R.id.loading_textView);
		loadingTextView.setText(String.valueOf(loadNum));
		TextView cancelTextView = (TextView) layout
				.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Removing pending ticks stops the countdown, so nothing touches the dialog after
				// it is cancelled.
				handler.removeMessages(6);
				loadingDialog.cancel();
			}
		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

	}

	private void initMode() {
		// A model of 0x42 (66) equals the command sent by clean_retome, which opens the loading
		// dialog. This reply closes that dialog if it was shown, and the mode and level view is
		// left unchanged.
		if (model == 0x42) {

			if (loadingDialog != null) {
				loadingDialog.cancel();
			}
		} else {
			// Model 3 marks the device closed and disables new-fun taps. 10 means open with
			// new-fun on, and 2 and 12 mean open with it off. Other models leave the flags as they
			// are but still update the circle.
			clearAnim();
			switch (model) {
			case 3:
				isOpen = false;
				isNewfun = false;
				newFunImageView.setImageResource(R.drawable.openopen_1);
				newFunImageView.setOnClickListener(null);
				break;
			case 10:
				isOpen = true;
				newFunImageView.setImageResource(R.drawable.openopen_2);
				newFunImageView.setOnClickListener(clickListener);
				isNewfun = true;
				break;
			case 2:
			case 12:
				isOpen = true;
				newFunImageView.setImageResource(R.drawable.openopen_1);
				newFunImageView.setOnClickListener(clickListener);
				isNewfun = false;
				break;

			default:
				break;
			}

			circleView.setValue(controlLevel);

		}
	}

	private void initAnimation() {
		Animation outscaleAnimation = AnimationUtils.loadAnimation(mActivity,
				R.anim.image_out_scale_animation);
		// Pulses alpha from 1.0 to 0.2 and back on top of the loaded scale animation.
		AlphaAnimation alphaAnimation = new AlphaAnimation(1.0f, 0.2f);
		alphaAnimation.setDuration(400);
		alphaAnimation.setRepeatCount(3);
		alphaAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		outscaleAnimationSet = new AnimationSet(true);
		outscaleAnimationSet.addAnimation(outscaleAnimation);
		outscaleAnimationSet.addAnimation(alphaAnimation);

		// 400 ms repeated 3 times in reverse makes 4 passes, about 1.6 s. Clicks are restored on
		// end, whatever initMode set before.
		powerAnimation = new AlphaAnimation(1.0f, 0.4f);
		powerAnimation.setDuration(400);
		powerAnimation.setRepeatCount(3);
		powerAnimation.setRepeatMode(AlphaAnimation.REVERSE);
		powerAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation arg0) {
				newFunImageView.setOnClickListener(null);
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {

			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				newFunImageView.setOnClickListener(clickListener);
			}
		});
	}

	private void clearAnim() {
		newFunImageView.clearAnimation();
	}

	@Override
	public void onMainAction() {
		// After 500 ms, message 5000 makes weatherInterface load the outdoor weather.
		handler.sendEmptyMessageDelayed(5000, 500);
	}

	@Override
	public void onMainCloud(Activity activity,int position,int type) {
		// Stores the activity, position and type, and asks the activity for outdoor weather by the
		// entry's IP. Posting 5001 runs updateCloud on the handler after this returns.
		mActivity = (MainActivity) activity;
		this.position = position;
		this.type = type;
		mActivity.outWeather(ControlDBtoMap.controllist.get(position).getIp());
		handler.sendEmptyMessage(5001);
	}

}
