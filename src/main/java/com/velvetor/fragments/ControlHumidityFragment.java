/*
 * Drives one humidity-control device from a screen. onMainCloud supplies the activity, the index
 * into ControlDBtoMap.controllist and the device type, so it has to run before onCreateView and
 * initView, which read them. The power button, the remote-learning dialog and the target-humidity
 * dialog each write data[1] and call send, which frames the bytes as a short packet or inside a
 * private copy of the Zigbee gateway frame. Replies reach myHandler as message 4 and update model,
 * nowHumidity and targetHumidity before initdata redraws. The same handler runs the 20-second poll
 * (5001) and the one-second learning countdown (6).
 */
package com.velvetor.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velvetor.InstructionsWebActivity;
import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.interfaces.ControlTopInterface;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppConstants;
import com.velvetor.util.ControlArrived;
import com.velvetor.util.RunTimeUtil;
import com.velvetor.util.Utils;
import com.umeng.analytics.MobclickAgent;

public class ControlHumidityFragment extends Fragment implements MainActivity.OnMainListener {
	/**
	 * The command shared by every action. Byte 0 is never written, and byte 1 is overwritten
	 * before each send, so between a level click and commit it holds the chosen level.
	 */
	private byte[] data = new byte[] { 0x1d, 0x09 };
	private View rootView;
	private ImageView menuImageView, directionImageView, addSensorImageView, shareImageView, remoteImageView,
			setDevImageView, powerOnOff, ivSetupHumidity;
	private MainActivity mActivity;
	private ControlArrived arrived;
	private LinearLayout controlTopLayout;
	private int position;
	private String SN,sendSN;
	private TextView titleTextView, tvSetupHumdity, tvNowHumdity;
	private LinearLayout warningLayout, humidityLayout, powerLayout;
	private int targetHumidity, nowHumidity;
	private int width;
	/**
	 * At commit, byte 0 is copied into data[1] and byte 1 holds the typed target.
	 */
	private byte[] setUpHumidity = new byte[] { 0x0f, 0x00 };
	private LayoutInflater inflater;
	private MyPreference myPreference;
	private Dialog retomeDialog, loadingDialog, humidityDialog;
	private Thread myThread;
	private RelativeLayout rlLow, rlHigh, rlIn;
	private Button btnCommit;
	private TextView loadingTextView;
	private EditText etSetup;
	/**
	 * model is the last mode byte reported: 0x03 draws power off and makes the next power click
	 * send 0x02, and 0x42 ends the learning countdown.
	 */
	private int model, runtime;
	/**
	 * Set only when the device has a non-empty short serial; send writes zigbeeData only when type
	 * is over 58.
	 */
	private byte[] shortData, zigbeeData;
	/**
	 * loadNum is the seconds left on the learning countdown; type picks the framing in send and
	 * goes to the instructions page.
	 */
	private int loadNum, type;

	/**
	 * The only path for UI updates and timers; ControlArrived is given this handler in
	 * updateCloud.
	 */
	private Handler myHandler = new Handler() {
		@SuppressWarnings("deprecation")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 5001:
				// Poll the device again every 20 seconds, keeping a level picked in the open
				// target dialog for its commit.
				byte level = data[1];
				data[1] = 0x01;
				send((byte) 0xA1);
				data[1] = level;
				// Dropping pending 5001 messages first collapses the extra posts from onResume and
				// onMainCloud into a single 20-second chain.
				myHandler.removeMessages(5001);
				myHandler.sendEmptyMessageDelayed(5001, 20000);
				break;
			case 4:
				// The first byte picks the field a reply updates; for example {0x35, 0x2d} sets
				// nowHumidity to 45.
				byte[] dataByte = (byte[]) msg.obj;
				switch (dataByte[0]) {
				case 0x01:
					// Only a six-byte 0x01 reply carries the mode in byte 2 and the run time.
					if (dataByte.length == 6) {
						model = dataByte[2];
						runtime = RunTimeUtil.getRunTimes(dataByte);
					}
					break;
				case 0x0f:
					targetHumidity = dataByte[1];
					Utils.showToast(mActivity, "设置目标湿度为" + targetHumidity);
					break;
				case 0x35:
					nowHumidity = dataByte[1];
					break;
				case 0x68:
					// A Zigbee gateway's frame: a D1 reply for this node has its mode in byte 8.
					if (dataByte.length == 19 && dataByte[6] == (byte) 0xD1
							&& Utils.bytesToHexString(new byte[] { dataByte[3], dataByte[4] }).equals(Utils.bytesToHexString(shortData))) {
						model = dataByte[8];
					}
					break;

				default:
					break;
				}
				// Redraws after every reply, including ones whose first byte matches no case.
				initdata();
				break;
			case 6:
				// The learning countdown, one tick a second; it closes the dialog past 0.
				myHandler.removeMessages(6);
				// From 20 the ticks show 19 down to 0, and the 21st tick, about 21 seconds after
				// opening, cancels the dialog.
				loadNum--;
				if (loadNum < 0) {
					loadingDialog.cancel();
				} else {
					loadingTextView.setText(loadNum + "");
					myHandler.sendEmptyMessageDelayed(6, 1000);
				}
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * One listener serves the main screen and both dialogs, dispatching on view id; ids without a
	 * case fall through to default.
	 */
	public View.OnClickListener myOnclickListener=new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.menu_imageView:
				if (mActivity.getSlidingMenu().isMenuShowing()) {
					mActivity.getSlidingMenu().showContent();
				} else {
					mActivity.getSlidingMenu().showMenu();
					// Removes every pending message, which stops polling until onMainCloud or
					// onResume posts 5001 again.
					myHandler.removeCallbacksAndMessages(null);
				}
				break;
			case R.id.direction_imageView:
				// The type goes as a String extra named "type".
				Intent intent = new Intent(mActivity, InstructionsWebActivity.class);
				intent.putExtra("type", String.valueOf(type));
				startActivity(intent);
				break;
			case R.id.remote_imageView:

				showRetomeDialog();
				break;
			case R.id.power_on_off:
				// Off (0x03) while the device reports on, on (0x02) while it reports off.
				data[1] = (byte) (model == 0x03 ? 0x02 : 0x03);
				// Worked example: with model 0x03, data[1] becomes 0x02 and the group is 0xA0 +
				// 0x02 = 0xA2.
				send((byte) (0xA0 + data[1]));
				break;
			case R.id.clean_retome:
				// Learning sends 0x42 and opens the 20-second countdown; a reply with model 0x42
				// closes it earlier through initdata.
				data[1] = 0x42;
				send((byte) 0xA4);
				showRetomeLoadingDialog();
				// The chooser closes only after the loading dialog is shown; clearing (0x43) opens
				// no countdown.
				retomeDialog.cancel();
				break;
			case R.id.clear_retome:
				data[1] = 0x43;
				send((byte) 0xA4);
				retomeDialog.cancel();
				break;
			case R.id.iv_setup_humidity:
				showSetupHumidityDialog();
				break;
			case R.id.rl_high:
				// Each level row marks itself alone and only stores its byte in data[1]; nothing
				// is sent until commit.
				rlIn.setSelected(false);
				rlHigh.setSelected(true);
				rlLow.setSelected(false);
				data[1] = 0x06;
				break;
			case R.id.rl_low:
				rlIn.setSelected(false);
				rlHigh.setSelected(false);
				rlLow.setSelected(true);
				data[1] = 0x08;
				break;
			case R.id.rl_in:
				rlIn.setSelected(true);
				rlHigh.setSelected(false);
				rlLow.setSelected(false);
				data[1] = 0x07;
				break;
			case R.id.btn_commit:
				// The watcher keeps setupHumidity as the field's text, capped at 100, so an empty
				// field blocks the commit.
				if (setupHumidity.equals("") || setupHumidity == null || setupHumidity.length() == 0) {
					Utils.showToast(mActivity, "请先设置湿度");
				} else {
					tvSetupHumdity.setText(setupHumidity);
					humidityDialog.cancel();
					// The hex round trip yields the same number, for example "45" to "2d" to 45;
					// values up to 100 fit in a signed byte.
					String humidityHex = Integer.toHexString(Integer.parseInt(setupHumidity));
					setUpHumidity[1] = (byte) Integer.parseInt(humidityHex, 16);
					// The level picked (0x06..0x08) goes first, then 1D 0F <target>.
					if (data[1] >= 0x06 && data[1] <= 0x08) {
						send((byte) 0xA4);
					}
					// data[1] stays 0x0f afterwards, so a later commit without a new level click
					// sends only the target.
					data[1] = setUpHumidity[0];
					send((byte) 0xA4, setUpHumidity[1]);
				}
				break;
			default:
				break;
			}
		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		this.inflater = inflater;
		// The inflated tree is kept across calls, and initView binds it again each time.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.control_humidity_layout, null);
		}
		WindowManager wm = mActivity.getWindowManager();
		// The screen width sizes the square power area in initView.
		width = wm.getDefaultDisplay().getWidth();
		initView();
		return rootView;
	}

	/** Shows the last reply: power, current and target humidity; 0x42 only ends remote learning. */
	protected void initdata() {
		if (model == 0x42) {
			if (loadingDialog != null)
				loadingDialog.cancel();
			return;
		}
		// Any mode other than 0x03 draws the power as on.
		powerOnOff.setImageResource(model == 0x03 ? R.drawable.power_off : R.drawable.power_on);
		tvNowHumdity.setText(nowHumidity + "");
		// A target of 0, before any 0x0f reply, leaves the shown target as it is.
		if (targetHumidity > 0)
			tvSetupHumdity.setText(targetHumidity + "");
	}

	/**
	 * Sends data[1]: as {1D, data[1], arg} over Wi-Fi, or for a Zigbee node (type over 58) as the
	 * gateway frame with the group (A1 query, A2 on, A3 off, A4 the rest), data[1] and arg.
	 */
	private void send(byte group, byte... arg) {
		if (type > 58) {
			zigbeeData[6] = group;
			zigbeeData[7] = data[1];
			// Without an argument, byte 8 of the frame is set to 0.
			zigbeeData[8] = arg.length > 0 ? arg[0] : 0;
			CloudClient.sendByteClientSocket(sendSN, zigbeeData);
		} else {
			// With no argument the two-byte data array itself is sent; with one, a new three-byte
			// array is built.
			CloudClient.sendByteClientSocket(sendSN, arg.length > 0 ? new byte[] { data[0], data[1], arg[0] } : data);
		}
	}
	/**
	 * The target text from the dialog, "" while the field is empty.
	 */
	private String setupHumidity = "";
	@SuppressLint("InlinedApi")
	private void initView() {
		menuImageView = (ImageView) rootView.findViewById(R.id.menu_imageView);
		directionImageView = (ImageView) rootView.findViewById(R.id.direction_imageView);
		addSensorImageView = (ImageView) rootView.findViewById(R.id.add_sensor_imageView);
		shareImageView = (ImageView) rootView.findViewById(R.id.share_imageView);
		remoteImageView = (ImageView) rootView.findViewById(R.id.remote_imageView);
		setDevImageView = (ImageView) rootView.findViewById(R.id.set_dev_imageView);
		powerOnOff = (ImageView) rootView.findViewById(R.id.power_on_off);
		ivSetupHumidity = (ImageView) rootView.findViewById(R.id.iv_setup_humidity);
		titleTextView = (TextView) rootView.findViewById(R.id.title_textView);
		tvSetupHumdity = (TextView) rootView.findViewById(R.id.tv_setup_humdity);
		tvNowHumdity = (TextView) rootView.findViewById(R.id.tv_now_humdity);
		warningLayout = (LinearLayout) rootView.findViewById(R.id.warning_layout);
		controlTopLayout = (LinearLayout) rootView.findViewById(R.id.control_top_layout);
		humidityLayout = (LinearLayout) rootView.findViewById(R.id.humidity_layout);
		powerLayout = (LinearLayout) rootView.findViewById(R.id.power_layout);

		menuImageView.setOnClickListener(myOnclickListener);
		directionImageView.setOnClickListener(myOnclickListener);
		addSensorImageView.setOnClickListener(myOnclickListener);
		shareImageView.setOnClickListener(myOnclickListener);
		remoteImageView.setOnClickListener(myOnclickListener);
		setDevImageView.setOnClickListener(myOnclickListener);
		powerOnOff.setOnClickListener(myOnclickListener);
		warningLayout.setOnClickListener(myOnclickListener);
		humidityLayout.setOnClickListener(myOnclickListener);
		ivSetupHumidity.setOnClickListener(myOnclickListener);

		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) powerLayout.getLayoutParams();
		// A square at 75% of the width less 20 px; for example 1080 wide gives 810 − 20 = 790.
		params.height = (int) (width * 0.75) - 20;
		params.width = (int) (width * 0.75) - 20;
		powerLayout.setLayoutParams(params);

		// position must be below controllist.size(), or get throws.
		String shortString = ControlDBtoMap.controllist.get(position).getShortSn();
		SN = ControlDBtoMap.controllist.get(position).getSn();
		// The short serial fills bytes 3 and 4 of the frame and the target is "D/"+SN; otherwise
		// the first character of SN is replaced, for example "A123" to "D123".
		if (!shortString.equals("")) {
			shortData = Utils.hexStringToBytes(shortString);
			// A copy of AppConstants.ZIGBEE, so the writes below and in send stay this screen's.
			zigbeeData = AppConstants.ZIGBEE.clone();
			zigbeeData[3] = shortData[0];
			zigbeeData[4] = shortData[1];
			sendSN="D/"+SN;
		}else {
			sendSN="D"+SN.substring(1, SN.length());
		}
		titleTextView.setText("除湿机BWD-F");
		// The fixed title is replaced at once by the stored device name.
		titleTextView.setText(ControlDBtoMap.controllist.get(position).getName());
		ControlTopInterface controlTopInterface = new ControlTopInterface(mActivity, controlTopLayout,
				ControlDBtoMap.controllist.get(position), null);
		controlTopInterface.initControlTop();
	}

	public void showSetupHumidityDialog() {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Each open builds a new dialog, and initDialogView rebinds rlLow, rlHigh, rlIn and
		// etSetup to it, so the clicks act on the latest one.
		humidityDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.dialog_setup_humidity, null);
		layout.setMinimumWidth(10000);
		initDialogView(layout);
		humidityDialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.FILL_PARENT));
		humidityDialog.setContentView(layout);
		humidityDialog.setCanceledOnTouchOutside(false);
		humidityDialog.show();

	}

	private void initDialogView(View layout) {
		etSetup = (EditText) layout.findViewById(R.id.et_setup);
		rlLow = (RelativeLayout) layout.findViewById(R.id.rl_low);
		rlHigh = (RelativeLayout) layout.findViewById(R.id.rl_high);
		rlIn = (RelativeLayout) layout.findViewById(R.id.rl_in);
		btnCommit = (Button) layout.findViewById(R.id.btn_commit);

		rlLow.setOnClickListener(myOnclickListener);
		rlIn.setOnClickListener(myOnclickListener);
		rlHigh.setOnClickListener(myOnclickListener);
		btnCommit.setOnClickListener(myOnclickListener);
		etSetup.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (s.length() > 0) {
					setupHumidity = s.toString();
					if (Integer.parseInt(setupHumidity) > 100) {
						// setText calls afterTextChanged again with "100", which passes the check,
						// and the cursor is moved to the end.
						etSetup.setText("100");
						etSetup.setSelection(etSetup.getText().length());
						Utils.showToast(mActivity, "湿度不能大于100");
						setupHumidity = "100";
					}
				} else {
					// Clearing the field empties setupHumidity, so commit refuses.
					setupHumidity = "";
				}
			}
		});
	}

	public void showRetomeDialog() {
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// A new dialog is stored on each open; the learn and clear clicks close it through this
		// field.
		retomeDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.retome_dialog_layout, null);
		TextView cleanRetomeTextView = (TextView) layout.findViewById(R.id.clean_retome);
		TextView clearRetomeTextView = (TextView) layout.findViewById(R.id.clear_retome);
		cleanRetomeTextView.setOnClickListener(myOnclickListener);
		clearRetomeTextView.setOnClickListener(myOnclickListener);
		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				retomeDialog.cancel();
			}
		});
		retomeDialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		retomeDialog.setContentView(layout);
		retomeDialog.setCanceledOnTouchOutside(false);
		retomeDialog.show();

	}

	public void showRetomeLoadingDialog() {
		// The counter is set and the first tick posted before the dialog is built.
		loadNum = 20;
		myHandler.sendEmptyMessageDelayed(6, 1000);
		LayoutInflater inflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		loadingDialog = new Dialog(mActivity, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_retome_layout, null);

		ImageView retomeImageView = (ImageView) layout.findViewById(R.id.loading_ImageView);
		Animation operatingAnim = AnimationUtils.loadAnimation(mActivity, R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		retomeImageView.setAnimation(operatingAnim);

		loadingTextView = (TextView) layout.findViewById(R.id.loading_textView);
		loadingTextView.setText(loadNum + "");

		TextView cancelTextView = (TextView) layout.findViewById(R.id.dialog_btn_cancel);
		cancelTextView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				loadingDialog.cancel();
			}
		});
		loadingDialog.addContentView(layout, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		loadingDialog.setContentView(layout);
		loadingDialog.setCanceledOnTouchOutside(false);
		loadingDialog.show();

	}

	@Override
	public void onPause() {
		super.onPause();
		// The poll stops while the screen is paused; onResume starts it again.
		myHandler.removeMessages(5001);
		MobclickAgent.onPageEnd("ControlHumidityFragment");
	}

	@Override
	public void onResume() {
		super.onResume();
		// updateCloud and the poll only run when position still indexes an existing device.
		if (ControlDBtoMap.controllist.size() > position && !isHidden()) {
			updateCloud();
			myHandler.sendEmptyMessageDelayed(5001, 20000);
		}
		MobclickAgent.onPageStart("ControlHumidityFragment");
	}

	private void updateCloud() {
		if (SN != null || !SN.equals(ControlDBtoMap.controllist.get(position).getSn())) {
			// A new ControlArrived is built with this handler and the current sendSN each time.
			arrived = new ControlArrived(mActivity, myHandler,sendSN);
			arrived.inflateControlArrived();
		}
	}

	@Override
	public void onMainAction() {

	}

	@Override
	public void onMainCloud(Activity activity, int position, int type) {
		// Stores what initView and onCreateView read; the view is rebuilt only if it already
		// exists.
		this.mActivity = (MainActivity) activity;
		this.position = position;
		this.type = type;
		// A screen shown again for another device takes its serial, title and top bar anew.
		if (rootView != null) {
			initView();
			updateCloud();
		}
		// Posted even before the view exists; later duplicates collapse when 5001 is handled.
		myHandler.sendEmptyMessageDelayed(5001, 20000);
	}

}
