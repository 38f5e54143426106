/*
 * Provisions a device, identified by the "sn" intent extra, onto the phone's current Wi-Fi network
 * and then registers it with the cloud. Pressing the button hands the typed password to EasySdk
 * and polls `recv` for a reply. The reply's IP lets the SETUP case rewrite the module's socket
 * settings over RAK415_Scan_Config. In parallel, CloudClient subscribes to the device topic, and
 * publishArrived feeds the single Handler, which drives the bind request and then the info update
 * through postDevInfo. On success the device is stored through the content resolver and the
 * activity finishes with result 1.
 */
package com.velvetor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StrictMode;
import android.os.SystemClock;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.cloud.CloudClient;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppControlVariables;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;
import com.example.rak415_scan_config.RAK415_Scan_Config;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

import yhq.jad.easysdk.EasySdk;

/**
 * Registered with CloudClient in the start path, so publishArrived receives messages on the
 * subscribed device topic.
 */
public class SetupLoadingActivity extends Activity implements CloudClient.PublishArrived {
	/**
	 * These are `what` codes for the handler; the HTTP replies use the literal codes 11 and 12,
	 * which are passed to postDevInfo as msgId.
	 */
	private static final int SETUP = 1;
	private static final int SETUPDF = 2;
	private static final int CONNECT = 3;
	private static final int WIFISUCCESS = 4;
	private static final int NEWDZ = 5;
	private static final int TOPIC_CODE = 6;
	private static final int SETUP_SUCCESS = 7;
	private static final int SETTEXT = 8;
	private static final int PROGRESS = 9;
	private static final int FINISH = 10;
	/**
	 * Static, so one lock is shared by every instance. onStart creates it once, the start button
	 * acquires it, and Close releases it.
	 */
	static WifiManager.MulticastLock lock;
	private ImageView backImageView;
	Button butn;
	EditText souce_pskEditText = null;
	TextView souce_ssidText = null;

	EasySdk sdk = new EasySdk();
	/**
	 * Each poll reschedules after 100 ms, so 500 polls give roughly 50 seconds before the timeout
	 * path runs.
	 */
	int Maxtime = 500;
	/**
	 * The button text doubles as run state: onClick compares it with BUTN_STAR to choose between
	 * start and stop, so every setText must use these two fields.
	 */
	String BUTN_STAR = "开始配置";
	String BUTN_STOP = "停止";
	ArrayList<HashMap<String, Object>> listItem;
	CheckBox psk_showbox;
	private ImageView loadingImageView;
	Animation operatingAnim;
	private TextView infoTextView;
	/**
	 * Payload published to the "D" topic once the device echoes its sn (SETUP_SUCCESS).
	 */
	private byte data[] = { 0x1d, 0x01 };
	private String config_Data = "";
	/**
	 * Both flags are cleared on each start, so that publishArrived posts SETUP_SUCCESS and FINISH
	 * at most once per run.
	 */
	private boolean wifiOk;
	private boolean longOk;
	private String devSn;
	private MyPreference myPreference;
	private boolean connectedFlag;
	private String cityStr;
	private String typeStr;
	private String token;
	boolean admin_ok = false;

	/**
	 * Filled by `recv` with the IP from a 42-byte reply; SETUP does nothing while it is empty.
	 */
	private String ipString = "";

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case SETUP:
				if (!ipString.equals("")) {
					admin_ok = RAK415_Scan_Config.Certificate("admin",
							"DEVICE_ADMIN_PASSWORD", ipString);
					if (admin_ok) {
						config_Data = RAK415_Scan_Config.Get_Config(ipString);
						// Everything from "&socket_multi_en" onward is dropped. For example,
						// "a=1&socket_multi_en=0&b=2" keeps "a=1"; a config without that marker is
						// kept whole, and the fixed settings are appended to it.
						String result[] = config_Data
								.split("&socket_multi_en");
						// Keep the module's own settings and replace the socket / account part
						config_Data = result[0]
								+ "&socket_multi_en=1&socketA_type=ludp&socketA_localport=4199&socketA_tcp_timeout=0&socketB_type=tcp&socketB_destport=1883&socketB_localport=12345&socketB_destip=purifier-cloud.example&socketB_tcp_timeout=0&user_name=admin&user_password=DEVICE_USER_PASSWORD&module_name=NorthGale2&module_group=NorthGale2";
						// Reset is attempted only after Config succeeds, and each outcome is
						// reported in a toast.
						if (RAK415_Scan_Config.Config(config_Data, ipString)) {
							if (RAK415_Scan_Config.Reset(ipString)) {
								DisplayToast("Reset successed!!!");

							} else
								DisplayToast("Reset failed!!!");
						} else
							DisplayToast("Config failed!!!");
					}
				}
				break;
			case SETUPDF:
				loadingImageView.clearAnimation();
				butn.setText(BUTN_STAR);
				infoTextView.setText("配置失败，请重新尝试…");
				break;
			case SETUP_SUCCESS:
				// The topic is "D" plus the sn without its first character, so sn "X1234"
				// publishes to "D1234".
				CloudClient.sendByteClientSocket("D"
						+ devSn.substring(1, devSn.length()), data);
				break;
			case SETTEXT:
				// Restores the password saved under the displayed SSID, the same key the button
				// click writes with commitStringValue.
				souce_pskEditText.setText(myPreference.getStringValue(
						souce_ssidText.getText().toString().trim()));
				break;
			case FINISH:
				byte[] payload = (byte[]) msg.obj;
				// Only a second byte from 0x31 to 0x40 counts as a device type. typeStr keeps its
				// decimal text, so 0x32 becomes "50".
				if (payload[1] >= 0x31 && payload[1] <= 0x40) {
					String url = "https://purifier-cloud.example/sensor/bindDevice?token="
							+ token;
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("sn", devSn);
					typeStr = String.valueOf(payload[1]);
					// The bind reply comes back to this handler as message 11.
					postDevInfo(url, params, 11);
				} else {
					loadingImageView.clearAnimation();
					butn.setText(BUTN_STAR);
					infoTextView.setText("配置失败，请重新尝试…");
				}
				break;
			default:
				break;
			// result of the bind request
			case 11:
				// A null obj means postDevInfo saw a non-zero status; otherwise obj holds a
				// JSONObject and is reparsed from its string form.
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							Toast.makeText(SetupLoadingActivity.this, "设备修改成功",
									Toast.LENGTH_SHORT).show();
							String url = "http://purifier-cloud.example/sensor/changeDevInfo";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("sn", devSn);
							// the cloud type is the reported device code minus 0x25
							String deviceTypeStr = String
									.valueOf((Integer.parseInt(typeStr) - 0x25));
							params.put("type", deviceTypeStr);
							params.put("name", "智能设备");
							params.put("ip", cityStr);
							Toast.makeText(SetupLoadingActivity.this, cityStr,
									Toast.LENGTH_SHORT).show();
							// The update reply comes back as message 12.
							postDevInfo(url, params, 12);
						} else {
							Toast.makeText(SetupLoadingActivity.this, "设备绑定失败",
									Toast.LENGTH_SHORT).show();
							loadingImageView.clearAnimation();
							infoTextView.setText("配置失败，请重新尝试…");
							butn.setText(BUTN_STAR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(SetupLoadingActivity.this, "设备绑定失败",
							Toast.LENGTH_SHORT).show();
					loadingImageView.clearAnimation();
					infoTextView.setText("配置失败，请重新尝试…");
					butn.setText(BUTN_STAR);
				}
				break;
			// result of the device info update
			case 12:
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							loadingImageView.clearAnimation();
							ContentValues values = new ContentValues();
							// Any row with the same sn is deleted before the insert, so the table
							// keeps one row per device.
							getContentResolver().delete(DBMeta.CONTROL_URI,
									DBMeta.SN + " = ?", new String[] { devSn });
							values.put(DBMeta.NAME, "智能设备");
							values.put(DBMeta.SN, devSn);
							values.put(DBMeta.DEVTYPE, typeStr);
							// Stores the part after the first '#'. "a#b" gives "b"; with no '#',
							// indexOf returns -1, so the whole string is kept.
							values.put(DBMeta.IP, cityStr.substring(cityStr.indexOf("#") + 1));
							values.put(DBMeta.FOLDER_ID, AppControlVariables.FOLDERID);
							getContentResolver().insert(DBMeta.CONTROL_URI,
									values);
							Toast.makeText(SetupLoadingActivity.this,
									devSn + "配置成功", Toast.LENGTH_SHORT).show();
							// Result code 1 tells the caller that the device was added.
							setResult(1);
							finish();
						} else {
							Toast.makeText(SetupLoadingActivity.this, "修改设备失败",
									Toast.LENGTH_SHORT).show();
							loadingImageView.clearAnimation();
							infoTextView.setText("配置失败，请重新尝试…");
							butn.setText(BUTN_STAR);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(SetupLoadingActivity.this, "修改设备失败",
							Toast.LENGTH_SHORT).show();
					loadingImageView.clearAnimation();
					butn.setText(BUTN_STAR);
					infoTextView.setText("配置失败，请重新尝试…");
				}
				break;
			}
		}
	};

	Runnable setTextRunnable = new Runnable() {

		@Override
		public void run() {
			// Runs on its own thread and hands the UI update to the handler, because views may
			// only be touched on the main thread.
			SystemClock.sleep(200);
			handler.sendEmptyMessage(SETTEXT);
		}
	};
	private CloudClient cloudClient;

	@Override
	protected void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		setContentView(R.layout.wifi_setup_layout);
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder()
				.detectDiskReads().detectDiskWrites().detectNetwork()
				.penaltyLog().build());
		// penaltyDeath ends the process when a leaked SQLite or closable object is detected, while
		// thread-policy violations are only logged.
		StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder()
				.detectLeakedSqlLiteObjects().detectLeakedClosableObjects()
				.penaltyLog().penaltyDeath().build());
		view();
	}

	private void view() {
		listItem = new ArrayList<HashMap<String, Object>>();
		final Intent intent = getIntent();
		// Both extras feed the cloud calls: sn names the topics and the bind request, and city is
		// sent as the device "ip".
		devSn = intent.getStringExtra("sn");
		cityStr = intent.getStringExtra("city");
		cloudClient = new CloudClient(this);
		myPreference = new MyPreference(this);
		token = myPreference.getStringValue("token");
		souce_ssidText = (TextView) findViewById(R.id.guide_souce_ssid);
		souce_pskEditText = (EditText) findViewById(R.id.guide_souce_psk);
		butn = (Button) findViewById(R.id.wifi_mode_button);
		butn.setOnClickListener(clickListener);

		backImageView = (ImageView) findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(clickListener);
		psk_showbox = (CheckBox) findViewById(R.id.guide_chekone);
		psk_showbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Checked shows the password as plain text; unchecked masks it again.
				souce_pskEditText.setTransformationMethod(isChecked ? HideReturnsTransformationMethod
						.getInstance() : PasswordTransformationMethod.getInstance());
			}
		});
		souce_pskEditText
				.setTransformationMethod(PasswordTransformationMethod
						.getInstance());

		loadingImageView = (ImageView) findViewById(R.id.loading_imageView);
		infoTextView = (TextView) findViewById(R.id.info_textView);
		operatingAnim = AnimationUtils.loadAnimation(this,
				R.anim.image_animation);
		LinearInterpolator lin = new LinearInterpolator();
		operatingAnim.setInterpolator(lin);
		// Started last so that myPreference and the views are already assigned when SETTEXT runs.
		new Thread(setTextRunnable).start();
	}

	protected void onStart() {
		super.onStart();
		final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		// The static lock survives recreation, so it is created only when no earlier instance made
		// one.
		if (lock == null) {
			lock = wifiManager.createMulticastLock("UDPwifi");
		}
		if (wifiManager.isWifiEnabled()) {
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			String ssidString = wifiInfo.getSSID();
			// getSSID wraps the name in double quotes (0x22); the text after the first quote,
			// minus the last character, is kept, so "\"Home\"" becomes "Home".
			int lm = ssidString.indexOf(0x22);
			if (lm >= 0)
				ssidString = ssidString.substring(lm + 1,
						ssidString.length() - 1);
			souce_ssidText.setText(ssidString);
		}
	}

	String convertDecimalToHex(int decimal) {
		// The result has no padding, so values below 16 come back as one digit, which callers pad
		// with "0".
		return Integer.toHexString(decimal);
	}

	private void AddListItem(String id, String info) {
		HashMap<String, Object> map = new HashMap<String, Object>();
		map.put("id", id);
		map.put("info", info);
		listItem.add(map);
	}

	@Override
	protected void onDestroy() {
		Close();
		super.onDestroy();
	}

	public void DisplayToast(String str) {
		Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	}

	private void Close() {
		// The SDK is stopped only when the lock is held, meaning a run is active. Removing `recv`
		// ends any pending poll.
		if (lock.isHeld()) {
			lock.release();
			sdk.Stop();
		}
		handler.removeCallbacks(recv);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.wifi_mode_button:
				// The password is saved under the SSID on every click, including stop clicks.
				myPreference.commitStringValue(souce_ssidText.getText().toString()
						.trim(), souce_pskEditText.getText().toString());
				final WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
				if (wifiManager.isWifiEnabled()) {
					if (butn.getText().toString().equals(BUTN_STAR)) {
						wifiOk = false;
						longOk = false;
						loadingImageView.startAnimation(operatingAnim);
						// The multicast lock is acquired so the device's reply can be received
						// while the SDK runs.
						lock.acquire();
						handler.sendEmptyMessageDelayed(PROGRESS, 100);
						cloudClient.setArrived(SetupLoadingActivity.this);
						// SUB_TOPICS is a static CloudClient field; for sn "X1234" the
						// subscription is "M1234", and the stop path closes the same topics.
						CloudClient.SUB_TOPICS = new String[] { "M"
								+ devSn.substring(1, devSn.length()) };
						System.out.println("M"
								+ devSn.substring(1, devSn.length()));
						new Thread(cloudRunnable).start();
						listItem.clear();
						// The length counts bytes in the platform charset, not characters,
						// matching the array passed to Start.
						int len = souce_pskEditText.getText().toString().getBytes().length;
						byte[] psk_data = souce_pskEditText.getText().toString()
								.getBytes();
						sdk.Start(psk_data, len);
						// Resets the poll counter, then runs the first poll at once on the
						// handler's thread.
						recvtime = 0;
						handler.post(recv);
						butn.setText(BUTN_STOP);
						infoTextView.setText("正在努力配置中…");
						return;
					} else {
						// The stop path closes the cloud socket and the SDK and returns the UI to
						// its idle text.
						handler.removeMessages(PROGRESS);
						CloudClient.closedClientSocket(CloudClient.SUB_TOPICS);
						butn.setText(BUTN_STAR);
						Close();
						loadingImageView.clearAnimation();
						infoTextView.setText("点击按钮开始配置");
					}

				} else {
					DisplayToast("Please connect WIFI,then start configure");
				}
				break;
			case R.id.back_imageView:
				finish();
				break;

			default:
				break;
			}
		}
	};
	int recvtime = 0;
	Runnable recv = new Runnable() {

		@Override
		public void run() {

			// Polls the SDK. A 42-byte reply takes its MAC from bytes 36 to 41 and its IP from
			// chek_ip; any other multiple of 6 takes the MAC from bytes 0 to 5 and leaves Ip
			// empty. Other lengths return without scheduling another poll.
			byte[] recv_data = sdk.chek_data();
			String Ip = "";
			String StrHead;
			if (recv_data != null) {
				int len = recv_data.length;
				if (len == 42) {
					StrHead = "MAC=";
					Ip += sdk.chek_ip();
					for (int j = 36; j < 42; j++) {
						int temp;
						// Turns a signed byte into 0 to 255, so -1 becomes 255, which formats as
						// "ff".
						if (recv_data[j] < 0) {
							temp = recv_data[j];
							temp = temp + 256;
						} else {
							temp = recv_data[j];
						}
						String strtemp = convertDecimalToHex(temp);
						if (strtemp.length() == 1)
							strtemp = "0" + strtemp;

						StrHead += strtemp;
						if (j != 41)
							StrHead += ":";
					}

				} else if (len % 6 == 0) {
					StrHead = "MAC=";
					for (int j = 0; j < 6; j++) {
						int temp;
						if (recv_data[j] < 0) {
							temp = recv_data[j];
							temp = temp + 256;
						} else {
							temp = recv_data[j];
						}
						String strtemp = convertDecimalToHex(temp);
						if (strtemp.length() == 1)
							strtemp = "0" + strtemp;
						StrHead += strtemp;
						if (j != 5)
							StrHead += ":";
					}

				} else
					return;

				// count reaches length only when no stored entry has this MAC, so a device is
				// handled once per list.
				int length = listItem.size();
				int count = 0;
				for (int i = 0; i < length; i++) {
					if (listItem.get(i).get("id").equals(StrHead)) {
						break;
					}
					count++;
				}
				if (count == length) {
					// `recv` runs on the handler's thread, so SETUP is processed only after this
					// run returns, by which time ipString has been set.
					handler.sendEmptyMessage(SETUP);
					ipString = Ip;
					AddListItem(StrHead, Ip);
				}
				if (listItem.size() == 0) {
					handler.sendEmptyMessage(SETUP);
				}
				// Any accepted reply ends the run, so only one device is configured per start.
				Close();
			} else {
				if (recvtime < Maxtime) {
					recvtime++;
					handler.postDelayed(recv, 100);
				} else {
					// After Maxtime empty polls, the run stops and, if no device answered, shows
					// the failure state through SETUPDF.
					Close();
					if (listItem.size() == 0) {
						DisplayToast("配置超时");
						handler.sendEmptyMessage(SETUPDF);
					}
				}
			}
		}
	};

	Runnable cloudRunnable = new Runnable() {

		@Override
		public void run() {
			// Makes at most two connection attempts, pausing 2 seconds after a failed one;
			// connectedFlag records the last result.
			for (int i = 0; i <= 1; i++) {
				connectedFlag = CloudClient.getClientSocket();
				if (connectedFlag) {
					break;
				} else {
					SystemClock.sleep(2000);
				}
			}
		}
	};

	@Override
	public void publishArrived(String topicName, byte[] payload, int Qos,
			boolean retained) {
		// Accepts a topic when its name without the first character appears in devSn.
		if (devSn
				.contains(topicName.substring(1, topicName.length()))) {
			if (payload != null) {
				// A 6-byte payload starting with 0x01 is the device status that starts binding
				// (FINISH). Any other payload is read as text and must equal devSn to trigger
				// SETUP_SUCCESS.
				if (payload.length == 6) {
					if (payload[0] == 0x01) {
						if (!longOk) {
							Message message = new Message();
							message.obj = payload;
							message.what = FINISH;
							handler.sendMessage(message);
							longOk = true;
						}
					}
				} else {
					String pubTopic = new String(payload);
					if (devSn.equals(pubTopic)) {
						if (!wifiOk) {
							wifiOk = true;
							handler.sendEmptyMessage(SETUP_SUCCESS);
						}
					}
				}
			}
		}
	}

	private void postDevInfo(String url, HashMap<String, String> postParams,
			final int msgId) {
		// A status of 0 sends the parsed body under msgId. Any other status sends a null obj,
		// which the handler treats as failure. A body that fails to parse sends no message.
		FastHttp.ajax(url, postParams, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity entity) {
				switch (entity.getStatus()) {
				case 0:
					entity.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(
								entity.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msgId;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				default:
					Message message = new Message();
					message.obj = null;
					message.what = msgId;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

}
