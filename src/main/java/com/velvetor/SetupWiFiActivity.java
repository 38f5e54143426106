/*
 * Collects the Wi-Fi SSID, password and device serial number needed to start device setup, then
 * passes the serial and city on to SetupLoadingActivity. On open, the SSID comes from WifiAdmin
 * and the password field is filled from MyPreference, where each password is stored under its SSID
 * as the key. Scanning a code through CaptureActivity fills the serial field and sends two
 * registration POSTs. Their callbacks turn the responses into handler messages 3 and 4, so the
 * toasts run on the thread that owns the handler. A result code 1 from the loading screen is
 * passed back to this activity's caller, and the activity closes.
 */
package com.velvetor;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.preference.MyPreference;
import com.velvetor.util.WifiAdmin;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupWiFiActivity extends Activity {

	private TextView locationTitleTextView;
	private EditText wifiSSIDEditText;
	private EditText wifiPasswordEditText;
	private EditText devSNEditText;
	private ImageView scanImageView;
	private Button nextButton;
	private ImageView backImageView;

	private String wifiSSIDStr;
	private String wifiPasswordStr;
	private String devSnStr;
	private String cityStr;
	private MyPreference myPreference;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wifi_enter_layout);
		initView();
	}

	private void initView() {
		myPreference = new MyPreference(this);
		locationTitleTextView = (TextView) findViewById(R.id.location_title_textView);
		wifiSSIDEditText = (EditText) findViewById(R.id.wifi_ssid_editText);
		wifiPasswordEditText = (EditText) findViewById(R.id.wifi_password_editText);
		devSNEditText = (EditText) findViewById(R.id.dev_sn_editText);
		scanImageView = (ImageView) findViewById(R.id.scan_imageView);
		nextButton = (Button) findViewById(R.id.setup_next_button);
		backImageView = (ImageView) findViewById(R.id.location_back_imageView);
		locationTitleTextView = (TextView) findViewById(R.id.location_title_textView);

		locationTitleTextView.setText("配置信息");
		scanImageView.setOnClickListener(clickListener);
		nextButton.setOnClickListener(clickListener);
		backImageView.setOnClickListener(clickListener);
		// City from the launching intent; it is not read here, only forwarded unchanged as the
		// "city" extra.
		cityStr = this.getIntent().getStringExtra("city");
		WifiAdmin wifiAdmin = new WifiAdmin(this);
		wifiSSIDStr = wifiAdmin.getWifiName();
		wifiSSIDEditText.setText(wifiSSIDStr);
		wifiPasswordEditText = (EditText) findViewById(R.id.wifi_password_editText);
		// The preference key is the detected SSID, so a network set up before gets its last saved
		// password prefilled.
		wifiPasswordStr = myPreference.getStringValue(wifiSSIDStr);
		wifiPasswordEditText.setText(wifiPasswordStr);
	}

	/**
	 * One listener serves the scan icon, back icon and next button, dispatched by view id.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.scan_imageView:
				Intent intent = new Intent(SetupWiFiActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, SCAN_CODE);
				break;
			case R.id.location_back_imageView:
				finish();
				break;
			case R.id.setup_next_button:
				// isEnterValue reloads the SSID, password and serial fields from the EditTexts, so
				// the values saved and forwarded below are what the user last typed. It passes
				// only when the SSID and serial are non-empty; the password may be blank.
				if (isEnterValue()) {
					wifiPasswordStr = wifiPasswordEditText.getText().toString();
					if (TextUtils.isEmpty(wifiPasswordEditText.getText()
							.toString())) {
						wifiPasswordStr = "";
					}
					// Saved under the SSID as validated, so an edited SSID gets its own entry, and
					// a later launch prefills it only when the detected network has that name.
					myPreference.commitStringValue(wifiSSIDStr, wifiPasswordStr);
					intent = new Intent(SetupWiFiActivity.this,
							SetupLoadingActivity.class);
					intent.putExtra("sn", devSnStr);
					intent.putExtra("city", cityStr);
					// The WIFISUCCESS request code routes the loading screen's result to the
					// second case of onActivityResult.
					startActivityForResult(intent, WIFISUCCESS);
				}
				break;

			default:
				break;
			}
		}
	};

	/**
	 * The SSID is checked before the serial, so at most one toast is shown per press, naming the
	 * first missing value.
	 */
	private boolean isEnterValue() {
		boolean okFlag = false;
		wifiSSIDStr = wifiSSIDEditText.getText().toString();
		wifiPasswordStr = wifiPasswordEditText.getText().toString();
		devSnStr = devSNEditText.getText().toString();

		if (wifiSSIDStr.equals("")) {
			Toast.makeText(SetupWiFiActivity.this, "请连接WiFi", Toast.LENGTH_SHORT)
					.show();
		} else if (devSnStr.equals("")) {
			Toast.makeText(SetupWiFiActivity.this, "请输入设备SN",
					Toast.LENGTH_SHORT).show();

		} else {
			okFlag = true;
		}
		return okFlag;
	}

	/**
	 * These are request codes for startActivityForResult and are unrelated to the message ids 3
	 * and 4 used with handler.
	 */
	private static final int SCAN_CODE = 1;
	private static final int WIFISUCCESS = 2;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCAN_CODE:
			if (resultCode == RESULT_OK) {
				String deviceID = data.getStringExtra("scan_result");
				// The scan result is normalized before use. For example, " ab12 " becomes "AB12"
				// in the field and in "sn", and its topic becomes "DB12".
				deviceID = deviceID.trim().toUpperCase();
				devSNEditText.setText(deviceID);

				String url = "http://device-service.example/sensor/addNewDev";
				HashMap<String, String> params = new HashMap<String, String>();
				// The device is registered with type "11", a fixed display name and an empty "ip".
				params.put("type", "11");
				params.put("sn", deviceID);

				// topic is the SN with its first character replaced by "D"
				params.put("topic", "D"
						+ deviceID.substring(1, deviceID.length()));

				params.put("name", "智能设备");
				params.put("ip", "");
				// Both requests share the same params map and differ only in message id. Their
				// replies can arrive in either order and are handled the same way.
				postTopic(url, params, 3);
				String blueUrl = "http://device-service.example/sensor/addNewDev";
				postBlueTopic(blueUrl, params, 4);
			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(SetupWiFiActivity.this, "没有扫描出结果",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case WIFISUCCESS:
			if (resultCode == 1) {
				setResult(1);
				finish();
			}

			break;
		default:
			break;
		}

	}

	/**
	 * Maps the HTTP outcome to a handler message with id msgId. Status 0 sends the parsed
	 * JSONObject, and any other status sends null, which shows a failure toast. A body that is not
	 * valid JSON only prints the stack trace, and no message is sent.
	 */
	private void postTopic(String url, final HashMap<String, String> params,
			final int msgId) {
		FastHttp.ajax(url, params, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0:
					String json = re.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(json);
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

	/**
	 * Same flow as postTopic; its replies are told apart only by msgId.
	 */
	private void postBlueTopic(String url,
			final HashMap<String, String> params, final int msgId) {
		FastHttp.ajax(url, params, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0:
					String json = re.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(json);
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

	/**
	 * Created while the activity is constructed, so it is bound to that thread's looper, and the
	 * toasts below run there.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 3:
				if (msg.obj == null) {
					Toast.makeText(SetupWiFiActivity.this, "设备ID验证失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// On success, a "type" below 12 in the reply, such as 11, adds a second
						// toast after the success toast.
						if (jsonObject.getBoolean("success")) {
							Toast.makeText(SetupWiFiActivity.this,
									"注册平台成功", Toast.LENGTH_SHORT).show();

							String sn = jsonObject.getString("sn")
									.toUpperCase();
							String devType = jsonObject.getString("type");

							int type = Integer.parseInt(devType);
							if (type < 12) {
								Toast.makeText(SetupWiFiActivity.this,
										"该设备尚未配置", Toast.LENGTH_SHORT).show();
							}
						} else {
							// On failure, the error text is read from the nested object msg.msg. A
							// missing key throws JSONException, which is only printed.
							jsonObject = jsonObject.getJSONObject("msg");
							Toast.makeText(SetupWiFiActivity.this,
									jsonObject.getString("msg"), Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;
			case 4:
				if (msg.obj == null) {
					Toast.makeText(SetupWiFiActivity.this, "设备ID验证失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							Toast.makeText(SetupWiFiActivity.this,
									"注册平台成功", Toast.LENGTH_SHORT).show();

							String sn = jsonObject.getString("sn")
									.toUpperCase();
							String devType = jsonObject.getString("type");

							int type = Integer.parseInt(devType);
							if (type < 12) {
								Toast.makeText(SetupWiFiActivity.this,
										"该设备尚未配置", Toast.LENGTH_SHORT).show();
							}
						} else {
							jsonObject = jsonObject.getJSONObject("msg");
							Toast.makeText(SetupWiFiActivity.this,
									jsonObject.getString("msg"), Toast.LENGTH_SHORT)
									.show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			default:
				break;
			}
		}

	};
}
