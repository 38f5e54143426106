/*
 * Looks up a Zigbee gateway by its scanned or typed serial number and, if it qualifies, binds it
 * to the account, updates its server record and stores it locally. The steps run as a chain
 * through handler: getGateway sends message 2, whose success posts the bind request as message 11.
 * Its success posts the change request as message 12, and that success writes the local database
 * and the shared device list. The fields zigbeeSN, zibbeeNameStr and typeStr carry the gateway
 * data from step 2 to the later steps, so messages 11 and 12 rely on step 2 having filled them.
 * The activity finishes with result 1 after the last step.
 */
package com.velvetor;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.AppControlVariables;
import com.velvetor.util.ControlInfo;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SetupZigbeeActivity extends Activity {

	private ImageView scanImageView;
	private ImageView backImageView;
	private EditText zigbeeEditText;
	private Button zigbeeNextButton;
	private TextView titleTextView;

	private String zigbeeSN;
	private String zibbeeNameStr;
	private String typeStr;
	private String token;
	private String cityStr;
	private String ip;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zigbee_gateway_layout);
		initView();
	}

	private void initView() {
		// The token is read once at creation and is used only in the query string of the bind URL
		// built for message 2.
		token = new MyPreference(this).getStringValue("token");
		// The city from the launching intent is later sent as the "ip" parameter and stored in the
		// IP column.
		cityStr = this.getIntent().getStringExtra("city");
		backImageView = (ImageView) findViewById(R.id.location_back_imageView);
		titleTextView = (TextView) findViewById(R.id.location_title_textView);
		titleTextView.setText("Zigbee设备配置");
		scanImageView = (ImageView) findViewById(R.id.scan_imageView);
		zigbeeEditText = (EditText) findViewById(R.id.zigbee_sn_editText);
		zigbeeNextButton = (Button) findViewById(R.id.setup_next_button);
		zigbeeNextButton.setOnClickListener(clickListener);
		scanImageView.setOnClickListener(clickListener);
		backImageView.setOnClickListener(clickListener);

	}

	private static final int SCAN_CODE = 1;
	private static final int ZIGBEE = 2;

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case SCAN_CODE:
			if (resultCode == RESULT_OK) {
				String deviceID = data.getStringExtra("scan_result");
				// Trimmed and uppercased here; the next button uppercases the field again before
				// the lookup.
				deviceID = deviceID.trim().toUpperCase();
				zigbeeEditText.setText(deviceID);

			} else if (resultCode == RESULT_CANCELED) {
				Toast.makeText(SetupZigbeeActivity.this, "没有扫描出结果",
						Toast.LENGTH_SHORT).show();
			}
			break;
		case ZIGBEE:
			// A result code 1 returned under the ZIGBEE request code is passed on to this
			// activity's caller.
			if (resultCode == 1) {
				setResult(1);
				finish();
			}

			break;
		default:
			break;
		}

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {

			switch (v.getId()) {
			case R.id.scan_imageView:
				Intent intent = new Intent(SetupZigbeeActivity.this,
						CaptureActivity.class);
				startActivityForResult(intent, SCAN_CODE);
				break;
			case R.id.location_back_imageView:
				finish();
				break;
			case R.id.setup_next_button:
				// The uppercased text becomes the path segment of the getGateway URL.
				zigbeeSN = zigbeeEditText.getText().toString().toUpperCase();
				getGateway();
				break;
			default:
				break;
			}

		}
	};

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 2:
				if (msg.obj == null) {
					Toast.makeText(SetupZigbeeActivity.this, "获取失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							jsonObject = jsonObject.getJSONObject("msg");
							// On success, the gateway record sits at msg.gateway, and its "sn"
							// replaces the entered serial for the later steps.
							jsonObject = jsonObject.getJSONObject("gateway");
							zibbeeNameStr = jsonObject.getString("name");
							zigbeeSN = jsonObject.getString("sn");
							ip = jsonObject.getString("ip");
							String url = "https://device-service.example/sensor/bindDevice?token="
									+ token;
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("sn", zigbeeSN);
							typeStr = jsonObject.getString("type");
							int type = Integer.parseInt(typeStr);

							// Only type 30 continues to binding, so typeStr is "30" whenever
							// messages 11 and 12 run.
							if (type == 30) {
								postDevInfo(url, params, 11);
								Toast.makeText(SetupZigbeeActivity.this,
										"获取成功", Toast.LENGTH_SHORT).show();
							} else {
								Toast.makeText(SetupZigbeeActivity.this,
										"该设备尚未配置", Toast.LENGTH_SHORT).show();
							}
						} else {
							Toast.makeText(SetupZigbeeActivity.this, "获取失败",
									Toast.LENGTH_SHORT).show();

						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;

			case 11:
				if (msg.obj == null) {
					Toast.makeText(SetupZigbeeActivity.this, "设备绑定失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							// After binding succeeds, the change request sends the gateway's sn,
							// type and name, with the city in the "ip" field.
							String url = "http://device-service.example/sensor/changeDevInfo";
							HashMap<String, String> params = new HashMap<String, String>();
							params.put("sn", zigbeeSN);
							String devType = "" + (Integer.parseInt(typeStr) - 38);

							params.put("type", typeStr);
							params.put("name", zibbeeNameStr);
							params.put("ip", cityStr);
							postDevInfo(url, params, 12);

						} else {
							Toast.makeText(SetupZigbeeActivity.this, "设备绑定失败",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}

				break;
			case 12:
				if (msg.obj == null) {
					Toast.makeText(SetupZigbeeActivity.this, "修改设备失败",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							// Any existing row with the same serial is deleted before the insert,
							// so setting up the same gateway again leaves one row.
							getContentResolver().delete(DBMeta.CONTROL_URI,
									DBMeta.SN + " = ?", new String[] { zigbeeSN });
							ContentValues contentValues = new ContentValues();

							contentValues.put(DBMeta.NAME, zibbeeNameStr);
							// The stored type is the server type plus 37. Since only type 30
							// reaches this step, this is 30 + 37 = 67.
							contentValues.put(DBMeta.DEVTYPE, Integer.parseInt(typeStr)+37);
							contentValues.put(DBMeta.IP, cityStr);
							contentValues.put(DBMeta.SN, zigbeeSN);
							// The folder is whatever the static AppControlVariables.FOLDERID holds
							// at this moment.
							contentValues.put(DBMeta.FOLDER_ID,
									AppControlVariables.FOLDERID);
							getContentResolver().insert(DBMeta.CONTROL_URI,
									contentValues);
							ControlInfo controlinfo = new ControlInfo();
							controlinfo.setName(zibbeeNameStr);
							controlinfo.setSn(zigbeeSN);
							controlinfo.setDevType(Integer.parseInt(typeStr)+37);
							controlinfo.setIp(cityStr);
							controlinfo.setMode("读取中…");
							controlinfo.setPower("");
							// Besides the database row, the device is appended to the static
							// ControlDBtoMap.controllist, with placeholder mode text and an empty
							// power value.
							ControlDBtoMap.controllist.add(controlinfo);
							// Result 1 is the code this class and SetupWiFiActivity both use to
							// report a completed setup to their caller.
							setResult(1);
							finish();
							Toast.makeText(SetupZigbeeActivity.this,
									zibbeeNameStr + "配置成功", Toast.LENGTH_SHORT)
									.show();
						} else {
							Toast.makeText(SetupZigbeeActivity.this, "修改设备失败",
									Toast.LENGTH_SHORT).show();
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

	/**
	 * Sends a GET with the serial in the path. Status 0 forwards the parsed body as message 2; any
	 * other status sends null, which shows a failure toast.
	 */
	private void getGateway() {
		String url = "http://device-service.example/velvetor/getGateWay/"
				+ zigbeeSN;
		FastHttp.ajaxGet(url, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0:
					String json = re.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(json);
						Message message = new Message();
						message.obj = jsonObject;
						message.what = 2;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
					}

					break;
				default:
					Message message = new Message();
					message.obj = null;
					message.what = 2;
					handler.sendMessage(message);
					break;

				}
			}
		});
	}

	/**
	 * The back key finishes the activity. Every key returns false, so no key event is reported as
	 * consumed.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			finish();
		}
		return false;
	}

	/**
	 * Shared by the bind step and the change step; msgId selects which handler case receives the
	 * reply.
	 */
	private void postDevInfo(String url, final HashMap<String, String> params,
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
}
