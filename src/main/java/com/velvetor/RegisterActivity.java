/*
 * A two-step phone registration screen built on a pager: page 0 takes the phone number and SMS
 * code, and page 1 takes the password. Clicks check the input, show a loading dialog and start a
 * GET or POST request. Each request callback posts a Message to the handler with a code (1 send
 * code, 2 check code, 3 sign up), and the handler updates the views. Message 5 closes the dialog
 * after five seconds, and message 4 drives the resend countdown. phoneStr and viewPagerDex are
 * shared between the click listener and the handler, so sign-up posts the phone captured in the
 * earlier steps.
 */
package com.velvetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.adapter.ViewpagerAdapter;
import com.velvetor.customView.CustomViewPager;
import com.velvetor.preference.MyPreference;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户注册
 */
public class RegisterActivity extends Activity {

	private CustomViewPager customViewPager;
	private ViewpagerAdapter adapter;
	private LayoutInflater inflater;
	private ArrayList<View> listViews = new ArrayList<View>();
	/**
	 * Index of the visible pager page. A successful code check (message 2) raises it from 0 to 1,
	 * and each back action lowers it by one; going below 0 leaves for the login screen.
	 */
	private int viewPagerDex = 0;
	// 手机页面控件
	EditText phoneEditText;
	EditText verEditText;
	private Button registerButton;
	private Button verButton;
	private TextView getSmsTextView;
	private TextView gobackLoginTextView;
	private ImageView backImageView;
	private TextView titleTextView;
	/**
	 * Set when a code is requested or checked; the sign-up POST sends this stored value rather
	 * than rereading the phone field.
	 */
	private String phoneStr;
	// 密码页面控件
	EditText pwdEditText;
	EditText againPwdEditText;
	private Button confirmButton;
	private String pwdStr;
	private String repwdStr;

	/**
	 * Seconds left before the send-code button is enabled again; set to 60 after a successful send
	 * and lowered once per message 4.
	 */
	private int seconds;

	private Dialog dialog;

	private MyPreference myPreference;

	private String code;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before initView, because initView looks up the pager and title
		// views with findViewById.
		setContentView(R.layout.registered_main_layout);
		myPreference = new MyPreference(this);
		initView();
	}

	private void initView() {
		customViewPager = (CustomViewPager) findViewById(R.id.register_viewPager);
		inflater = LayoutInflater.from(this);
		// The order of adding fixes the page indices: initEnterPhoneView reads index 0 and
		// initPwdView reads index 1.
		listViews.add(inflater.inflate(R.layout.register_enter_phone, null));
		listViews.add(inflater.inflate(R.layout.register_pwd_layout, null));
		adapter = new ViewpagerAdapter(listViews);
		customViewPager.setAdapter(adapter);
		initEnterPhoneView();
		initPwdView();
		// The dialog is created here, before any click can happen, because every request branch
		// calls dialog.show().
		ShowMyDialog();
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(clickListener);
		titleTextView = (TextView) findViewById(R.id.title_textView);
		titleTextView.setText("注册账号");
	}

	private void initEnterPhoneView() {
		View rootView = listViews.get(0);
		phoneEditText = (EditText) rootView.findViewById(R.id.phone_editText);
		verButton = (Button) rootView.findViewById(R.id.ver_button);
		verEditText = (EditText) rootView.findViewById(R.id.ver_editText);
		registerButton = (Button) rootView.findViewById(R.id.register_button);
		gobackLoginTextView = (TextView) rootView
				.findViewById(R.id.back_login_textView);
		verButton.setOnClickListener(clickListener);
		registerButton.setOnClickListener(clickListener);
		gobackLoginTextView.setOnClickListener(clickListener);
	}

	private void initPwdView() {
		View rootView = listViews.get(1);
		pwdEditText = (EditText) rootView.findViewById(R.id.pwd_editText);
		againPwdEditText = (EditText) rootView
				.findViewById(R.id.again_pwd_editText);
		confirmButton = (Button) rootView.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(clickListener);
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.ver_button:
				// 获取验证码
				if (verPhone()) {
					// Clearing any pending message 5 before scheduling a new one keeps a single
					// five-second timer, so the dialog closes even if no response arrives.
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000);
					dialog.show();
					phoneStr = phoneEditText.getText().toString();
					String url = "http://purifier.example/account/sendsmsvercode?phone="
							+ phoneStr;
					aJaxHttpUtils(url, 1);
					// Removing the listener disables the button until the handler restores it on
					// failure, when the countdown ends, or after a successful check.
					verButton.setSelected(true);
					verButton.setOnClickListener(null);
				} else {
					Toast.makeText(RegisterActivity.this,
							getResources().getString(R.string.cu_phone_null),
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.register_button:
				// 验证验证码
				if (verPhone()) {
					// An empty code shows a toast; only non-empty input reaches the check request,
					// which is sent as message 2.
					if (!TextUtils.isEmpty(verEditText.getText().toString())) {
						handler.removeMessages(5);
						handler.sendEmptyMessageDelayed(5, 5000);
						dialog.show();
						phoneStr = phoneEditText.getText().toString();
						code = verEditText.getText().toString();
						String url = "http://purifier.example/account/checksmsvercode?phone="
								+ phoneStr + "&code=" + code;
						aJaxHttpUtils(url, 2);
					} else {
						showShortToast("验证码不能为空");
					}
				}
				break;
			case R.id.confirm_button:
				// Both texts are copied into fields first because verPwd compares pwdStr with
				// repwdStr.
				pwdStr = pwdEditText.getText().toString();
				repwdStr = againPwdEditText.getText().toString();
				if (verPwd()) {
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000);
					dialog.show();
					String url = "https://purifier.example/account/signup";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("phone", phoneStr);
					params.put("password", pwdStr);
					params.put("repassword", repwdStr);
					// 注册
					aJaxPostHttpUtils(url, params, 3);
				}
				break;
			case R.id.back_login_textView:
				finish();
				break;
			case R.id.back_imageView:
				// 返回键 返回到上一个页面
				viewPagerDex = viewPagerDex - 1;
				if (viewPagerDex < 0) {
					Intent intent = new Intent(RegisterActivity.this,
							LoginActivity.class);
					startActivity(intent);
					finish();
				} else {
					customViewPager.setCurrentItem(viewPagerDex);
					titleTextView.setText("注册账号");
				}
				break;
			}
		}
	};

	/**
	 * The handler is created on the thread that builds the activity, so the UI updates below run
	 * there even though the HTTP callbacks post from elsewhere.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				// 获取验证码回调
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// obj is null when the request status was not 0 or the body was not valid JSON,
				// because sendEmptyMessage leaves obj unset.
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						showShortToast(jsonObject.getString("msg"));
						if (!jsonObject.getBoolean("success")) {
							verButton.setText("获取验证码");
							verButton.setSelected(false);
							verButton.setOnClickListener(clickListener);
							handler.removeMessages(4);
						} else {
							// Starts the countdown. The first tick, one second later, shows "59s".
							seconds = 60;
							handler.sendEmptyMessageDelayed(4, 1000);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showShortToast(getResources().getString(
							R.string.cu_get_ver_failure));
					verButton.setText("获取验证码");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);
				}
				break;
			case 4:
				// 验证码倒计时
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				// Trace from 60: each tick lowers the value and shows it, down to "0s". The tick
				// after that sees 0 and restores the button, so the button stays locked for about
				// 61 seconds.
				if (seconds == 0) {
					verButton.setText("获取验证码");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);
					handler.removeMessages(4);
				} else {
					seconds--;
					verButton.setText(seconds + "s");
					handler.sendEmptyMessageDelayed(4, 1000);
				}
				break;
			case 2:
				// 验证手机号和验证码有效性回调
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						showShortToast(jsonObject.getString("msg"));
						// Only a true success moves to the password page. On a failed check only
						// the server's message is shown, and the page stays on the code step.
						if (jsonObject.getBoolean("success")) {
							viewPagerDex = viewPagerDex + 1;
							verButton.setText("获取验证码");
							verButton.setSelected(false);
							verButton.setOnClickListener(clickListener);
							// Stopping message 4 ends any running countdown, so the re-enabled
							// button is not overwritten by a later tick.
							handler.removeMessages(4);
							customViewPager.setCurrentItem(viewPagerDex);
							titleTextView.setText("设置密码");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					showShortToast(getResources().getString(
							R.string.cu_get_ver_failure));
					verButton.setOnClickListener(clickListener);
				}
				break;
			case 3:
				//注册回调
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						if (jsonObject.getBoolean("success")) {
							// On success the server nests an object under "msg" that carries its
							// own msg and the token. On failure "msg" is a plain string, which the
							// else branch reads.
							JSONObject json = jsonObject.getJSONObject("msg");
							showShortToast(json.getString("msg"));
							myPreference.commitStringValue("token",
									json.getString("token"));
							// The phone number captured during the code step is stored as the user
							// id, next to the token.
							myPreference.commitStringValue("userId", phoneStr);
							// Result code 1 tells the calling activity that registration finished.
							setResult(1);
							finish();
						} else {
							showShortToast(jsonObject.getString("msg"));
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				} else {
					Toast.makeText(RegisterActivity.this,
							getResources().getString(R.string.cu_get_ver_failure),
							Toast.LENGTH_SHORT).show();
					verButton.setOnClickListener(clickListener);
				}
				break;
			// Fired by the five-second timer set before each request; it only closes the dialog if
			// it is still showing.
			case 5:
				if (dialog != null && dialog.isShowing())
					dialog.dismiss();
				break;
			default:
				break;
			}
		};
	};

	// POST 请求，结果通过 handler 回传
	public void aJaxPostHttpUtils(String url,
			HashMap<String, String> params, final int msg) {
		// Status 0 counts as success, and the parsed JSONObject goes in msg.obj. The handler turns
		// it back into a string and parses it again. Any other status, or a parse error, sends the
		// same what code with a null obj.
		FastHttp.ajax(url, params,
				new AjaxCallBack() {
					@Override
					public void callBack(ResponseEntity r) {
						switch (r.getStatus()) {
						case 0:
							r.getContentAsString();
							JSONObject jsonObject;
							try {
								jsonObject = new JSONObject(
										r.getContentAsString());
								Message message = new Message();
								message.obj = jsonObject;
								message.what = msg;
								handler.sendMessage(message);
							} catch (JSONException e) {
								e.printStackTrace();
								handler.sendEmptyMessage(msg);
							}
							break;

						default:
							Message message = new Message();
							message.obj = null;
							message.what = msg;
							handler.sendMessage(message);
							break;
						}
					}
				});
	}

	public void aJaxHttpUtils(String url, final int msg) {
		// This is the GET version of aJaxPostHttpUtils, with the same status handling and message
		// contract; it is used for sending and checking the SMS code.
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			@Override
			public void callBack(ResponseEntity r) {
				switch (r.getStatus()) {
				case 0:
					r.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(r.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						handler.sendEmptyMessage(msg);
					}
					break;

				default:
					Message message = new Message();
					message.obj = null;
					message.what = msg;
					handler.sendMessage(message);
					break;
				}
			}
		});
	}

	/**
	 * Checks run in order and only the first failure shows a toast. The length must be 6 to 12
	 * inclusive, so 5 characters are rejected and 12 are accepted. pwdStr and repwdStr must be set
	 * before this is called.
	 */
	private boolean verPwd() {
		boolean flag = false;
		int pwdLength = pwdEditText.getText().toString().length();
		if (TextUtils.isEmpty(pwdEditText.getText().toString()))
			showShortToast("密码不能为空！");
		else if (pwdLength < 6 || pwdLength > 12)
			showShortToast("密码长度不正确！");
		else if (TextUtils.isEmpty(againPwdEditText.getText().toString()))
			showShortToast("确认密码不能为空！");
		else if (!pwdStr.equals(repwdStr)) {
			showShortToast("两次输入密码不一致");
		} else
			flag = true;
		return flag;
	}

	private boolean verPhone() {
		boolean flag = false;
		if (!TextUtils.isEmpty(phoneEditText.getText().toString())) {
			// True only for exactly 11 characters. For example, 10 or 12 characters give false.
			if (phoneEditText.getText().toString().length() == 11)
				flag = true;
		}
		return flag;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key does the same as the back image: it steps back one page, or opens the login
		// screen from page 0.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			viewPagerDex = viewPagerDex - 1;
			if (viewPagerDex < 0) {
				Intent intent = new Intent(RegisterActivity.this,
						LoginActivity.class);
				startActivity(intent);
				finish();
			} else {
				customViewPager.setCurrentItem(viewPagerDex);
				titleTextView.setText("注册账号");
			}
		}
		return false;
	}

	private void ShowMyDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(RegisterActivity.this, R.style.load_dialog);
		View layout = inflater.inflate(R.layout.loading_dialog_layout2, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Touches outside the dialog do not close it, so it stays up until the handler or the
		// five-second timer dismisses it.
		dialog.setCanceledOnTouchOutside(false);
	}

	/**
	 * 显示短时间的Toast
	 */
	protected void showShortToast(String pMsg) {
		// Short toast used for the server messages and the input checks.
		Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
	}

}
