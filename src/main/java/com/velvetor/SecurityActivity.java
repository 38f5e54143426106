/*
 * Runs an account-security screen with three pages in a pager: a summary page that shows the
 * stored phone number masked, a page to bind a new phone with an SMS code, and a page to change
 * the password. Click handlers check the input, show a loading dialog, schedule a 5-second timeout
 * message and send GET or POST requests through FastHttp. Each request callback parses the JSON
 * reply and wraps it in a Message whose what code routes it to the handler: 1 sends the code, 2
 * binds the phone, 3 changes the password. The handler updates views, stored preferences and the
 * resend countdown. viewPagerDex counts how deep the user has gone, so back navigation returns to
 * the summary page or finishes the activity.
 */
package com.velvetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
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
 * 修改注册 修改密码界面
 */
public class SecurityActivity extends Activity {

	/*******账户安全界面控件*******/
	//布局填充器
	private LayoutInflater inflater;
	/**
	 * Holds the three inflated pages; listViews order decides which index each page has.
	 */
	private CustomViewPager customViewPager;
	// 存放数据
	private ArrayList<View> listViews = new ArrayList<View>();
	private ViewpagerAdapter adapter;
	private TextView titleTextView;
	private ImageView backImageView;
	private TextView phoneTextView;
	private TextView changephoneTextView;
	private TextView passwordTextView;
	private TextView changepasswordTextView;
	private Button registerButton;
	private Button verButton;
	private Button confirmButton;
	//手机号
	EditText phoneEditText;
	//验证码
	EditText verEditText;

	/*******修改密码界面控件*******/
	// 原始密码
	EditText oldPwdEditText;
	//新密码
	EditText pwdEditText;
	//再次输入密码
	EditText againPwdEditText;

	/*****修改手机号界面******/
	private TextView gobackLoginTextView;


	//调整界面索引
	private int viewPagerDex = 0;
	/**
	 * Built once by ShowMyDialog during initView; handler cases check for null and showing state
	 * before dismissing it.
	 */
	private Dialog dialog;

	//处理验证码倒计时
	private int countdownSeconds;
	//存储本地信息
	private MyPreference myPreference;
	//登录的token
	private String token;
	/*** 业务请求相关**/
	private String phoneStr;
	/**
	 * pwdStr and repwdStr are filled by the confirm click before verPwd compares them.
	 */
	private String pwdStr;
	private String repwdStr;
	private String code;
	private String myoldPhone;
	private String oldpwdStr;

	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.registered_main_layout);
		initView();

	}

	//初识化控件
	private void initView() {
		// The token and stored phone are read once here and reused by every later request; a
		// successful bind updates both myoldPhone and the stored "userId".
		myPreference = new MyPreference(this);
		token=myPreference.getStringValue("token");
		myoldPhone=myPreference.getStringValue("userId");

		customViewPager = (CustomViewPager) findViewById(R.id.register_viewPager);
		inflater = LayoutInflater.from(this);
		// Inflation order fixes the page indices: 0 summary, 1 phone, 2 password, as used by the
		// init methods and setCurrentItem.
		listViews.add(inflater.inflate(R.layout.security_layout, null));
		listViews.add(inflater.inflate(R.layout.register_enter_phone, null));
		listViews.add(inflater.inflate(R.layout.change_password_layout, null));

		adapter = new ViewpagerAdapter(listViews);
		customViewPager.setAdapter(adapter);
		customViewPager.setCurrentItem(0);

		// These look pages up by index, so they must run after listViews is filled.
		initSecurityView();
		initChangePhoneView();
		initChangePwdView();

		// The dialog must exist before any click handler calls dialog.show().
		ShowMyDialog();

		backImageView=(ImageView)findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(clickListener);


		titleTextView=(TextView)findViewById(R.id.title_textView);
		titleTextView.setText("账号安全");
	}


	private void initSecurityView(){
		View view=listViews.get(0);
		phoneTextView=(TextView)view.findViewById(R.id.phone_textView);
		// showphone returns null for empty or short numbers, and that null is passed straight to
		// setText.
		phoneTextView.setText(showphone(myoldPhone));

		changephoneTextView=(TextView)view.findViewById(R.id.change_phone_textView);

		passwordTextView=(TextView)view.findViewById(R.id.password_textView);

		changepasswordTextView=(TextView)view.findViewById(R.id.change_password_textView);
		changephoneTextView.setOnClickListener(clickListener);
		changepasswordTextView.setOnClickListener(clickListener);
	}

	private void initChangePhoneView(){
		View view=listViews.get(1);
		phoneEditText=(EditText)view.findViewById(R.id.phone_editText);
		verButton=(Button)view.findViewById(R.id.ver_button);
		verEditText=(EditText)view.findViewById(R.id.ver_editText);
		registerButton=(Button)view.findViewById(R.id.register_button);
		gobackLoginTextView=(TextView)view.findViewById(R.id.back_login_textView);
		// The phone page reuses a registration layout, so its back-to-login link is hidden and its
		// submit button is relabelled.
		gobackLoginTextView.setVisibility(View.GONE);
		registerButton.setText("确定");
		verButton.setOnClickListener(clickListener);
		registerButton.setOnClickListener(clickListener);

	}

	/*****更改密码界面控件******/
	private void initChangePwdView(){
		View view=listViews.get(2);
		oldPwdEditText=(EditText)view.findViewById(R.id.oldpwd_editText);
		pwdEditText=(EditText)view.findViewById(R.id.pwd_editText);
		againPwdEditText=(EditText)view.findViewById(R.id.again_pwd_editText);
		confirmButton=(Button)view.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(clickListener);
	}

	// 判断手机号
	private boolean verPhone() {
		// Only checks for exactly 11 characters, not that they are digits; "1381234567" (10 chars)
		// fails and "13812345678" passes.
		boolean flag = true;
		if (TextUtils.isEmpty(phoneEditText.getText().toString())
				|| phoneEditText.getText().toString().length() != 11) {
			flag = false;
		}
		return flag;
	}

	// 判断密码
	private boolean verPwd() {
		// Checks run in order and only the first failure is toasted; for example, a 5-character
		// new password reports the length error even if the confirmation is empty.
		boolean flag = false;

		int pwdLength = pwdEditText.getText().toString().length();
		if(TextUtils.isEmpty(oldPwdEditText.getText().toString())){
			showShortToast("原始密码不能为空！");
		}else if (TextUtils.isEmpty(pwdEditText.getText().toString())) {
			showShortToast("密码不能为空！");
		} else if (pwdLength < 6 || pwdLength > 12) {
			showShortToast("密码长度不正确！");
		} else if (TextUtils.isEmpty(againPwdEditText.getText().toString())) {

			showShortToast("确认密码不能为空！");
		} else if (!pwdStr.equals(repwdStr)) {

			showShortToast("两次输入密码不一致");
		} else {
			flag = true;
		}
		return flag;

	}

	/*
	 * 把电话中间设*显示
	 */
	private String showphone(String pNumber) {
		// Returns null when the input is empty or at most 6 characters; otherwise indices 3 to 6
		// become '*', so "13812345678" gives "138****5678" and "1234567" gives "123****".
		String phone = null;
		if (TextUtils.isEmpty(pNumber) || pNumber.length() <=6) {
			return phone;
		}
		StringBuilder sb = new StringBuilder();

		for (int i = 0; i < pNumber.length(); i++) {

			char c = pNumber.charAt(i);

			if (i >= 3 && i <= 6) {

				sb.append('*');

			} else {
				sb.append(c);
			}
		}
        return sb.toString();
	}

	//监听
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_imageView://返回
				// Each back step lowers the depth by one; going below 0 from the summary page
				// finishes the activity.
				viewPagerDex--;
				if(viewPagerDex<0){
					finish();
				}else{
					customViewPager.setCurrentItem(viewPagerDex);
					titleTextView.setText("账号安全");
				}
				break;

			case R.id.change_phone_textView://修改手机号
				titleTextView.setText("修改手机号码");
				// Both entry links add exactly one level, so either sub-page sits at depth 1 and a
				// single back step returns to page 0.
				viewPagerDex++;
				customViewPager.setCurrentItem(1);
				break;
			case R.id.change_password_textView://修改密码
				titleTextView.setText("修改密码");
				viewPagerDex++;
				customViewPager.setCurrentItem(2);
				break;
			case R.id.ver_button://发送验证码
				if (verPhone()) {
					// Clears any pending timeout and sets a new one; if no reply arrives in 5
					// seconds, case 5 toasts a timeout and dismisses the dialog.
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000);
					dialog.show();

					phoneStr = phoneEditText.getText().toString();
					String bind = "http://air-cleaner.example/account/sendsmsvercode?phone="
							+ Uri.encode(phoneStr);
					aJaxHttpUtils(bind, 1);

					// Detaches the listener so the code can't be requested again; handler case 1
					// reattaches it on failure, and case 4 does so when the countdown ends.
					verButton.setSelected(true);
					verButton.setOnClickListener(null);
				} else {
					Toast.makeText(
							SecurityActivity.this,
							SecurityActivity.this.getResources().getString(R.string.cu_phone_null),
							Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.confirm_button://确定
				oldpwdStr = oldPwdEditText.getText().toString();
				pwdStr = pwdEditText.getText().toString();
				repwdStr = againPwdEditText.getText().toString();

				if (verPwd()) {
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000);
					dialog.show();

					// The token goes in the query string, while the old, new and repeated
					// passwords are sent as POST form fields.
					String changePwd ="https://air-cleaner.example/account/changePWD/?token="+token;
					HashMap<String, String> hashMap = new HashMap<String, String>();
					hashMap.put("oldPWD", oldpwdStr);
					hashMap.put("newPWD", pwdStr);
					hashMap.put("reNewPWD", repwdStr);
					aJaxPostHttpUtils(changePwd, hashMap, 3);
				}
				break;

			case R.id.register_button://修改手机号码
				if (verPhone()) {
					// A bind is sent only when the phone passes verPhone and the code field is not
					// empty; a bad phone shows no toast here.
					if (!TextUtils.isEmpty(verEditText.getText().toString())) {// 验证码
						handler.removeMessages(5);
						handler.sendEmptyMessageDelayed(5, 5000);
						dialog.show();

						phoneStr = phoneEditText.getText().toString();
						code = verEditText.getText().toString();

						String changePhone ="https://air-cleaner.example/account/bindphone/?token="+token;
						HashMap<String, String> hashMap = new HashMap<String, String>();
						hashMap.put("phone", phoneStr);
						hashMap.put("code", code);
						aJaxPostHttpUtils(changePhone, hashMap, 2);
					} else {
						showShortToast("验证码不能为空");
					}
				}

				break;
			}
		}
	};

	// dialog
	private void ShowMyDialog() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Uses the load_dialog style, and tapping outside does not cancel it, so only a reply, a
		// timeout or a back press closes it.
		dialog = new Dialog(this, R.style.load_dialog);
		View dialog_layout = inflater.inflate(R.layout.loading_dialog_layout2, null);
		dialog.addContentView(dialog_layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(dialog_layout);
		dialog.setCanceledOnTouchOutside(false);
	}

	protected void showShortToast(String pMsg) {
		Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
	}

	
	
	//处理异步请求返回
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Every request case first dismisses the loading dialog; a null msg.obj means the
			// request failed or the reply could not be parsed.
			JSONObject jsonObject = null;
			switch (msg.what) {
			case 1://获取已发送验证码
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// On failure the resend button is made usable again so the user can retry at once.
				if (msg.obj == null) {
					showShortToast("请检查网络");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);

				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());

						showShortToast(jsonObject.getString("msg"));
						if (jsonObject.getBoolean("success")) {
							// 倒计时
							countdownSeconds = 60;

							handler.sendEmptyMessageDelayed(4, 1000);

						} else {
							verButton.setText("获取验证码");
							verButton.setSelected(false);
							verButton.setOnClickListener(clickListener);
							// Clears any countdown tick left pending from an earlier request.
							handler.removeMessages(4);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 2:// 绑定手机号
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.obj == null) {
					showShortToast("请检查网络");
					verButton.setOnClickListener(clickListener);
				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						showShortToast(jsonObject.getString("msg"));
						if (jsonObject.getBoolean("success")) {
							// After a successful bind, goes back one level to the summary page and
							// shows the new masked number there.
							viewPagerDex--;
							myoldPhone=phoneStr;
							myPreference.commitStringValue("userId", myoldPhone);

							phoneTextView.setText(showphone(myoldPhone));

							verEditText.setText("");

							customViewPager.setCurrentItem(viewPagerDex);
							titleTextView.setText("账号安全");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 3:// 修改密码
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.obj == null) {
					showShortToast("请检查网络");

				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						showShortToast(jsonObject.getString("msg"));
						if (jsonObject.getBoolean("success")) {

							// Result code 1 tells the calling activity the password changed before
							// this screen closes.
							setResult(1);

							finish();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				break;
			case 4:// 处理倒计时
				// Dismisses the dialog here as well, in case a tick arrives while it is still
				// showing.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}

				// Zero ends the countdown; otherwise the value is decremented and shown, and the
				// next tick is scheduled.
				if (countdownSeconds == 0) {

					verButton.setText("获取验证码");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);
					handler.removeMessages(4);
				} else {
					countdownSeconds--;
					verButton.setText(countdownSeconds + "s");
					handler.sendEmptyMessageDelayed(4, 1000);
				}
				break;
			case 5:// 请求超时
				// The toast appears only while the dialog is still showing, so a reply that
				// arrived first suppresses the timeout message.
				if (dialog != null && dialog.isShowing()) {
					showShortToast("连接服务器超时！");
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};

	public void aJaxPostHttpUtils(String url,
			HashMap<String, String> dataParams, final int msg) {
		// Status 0 means the connection succeeded; any other status, or a body that isn't JSON,
		// reaches the handler with a null obj under the same what code.
		FastHttp.ajax(url, dataParams, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0: // 连接成功
					re.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(
								re.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						// Callback results are passed to the handler rather than touching views
						// directly, so view updates run on the handler's thread.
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

		// Works like aJaxPostHttpUtils but sends a GET with the parameters already in the URL.
		FastHttp.ajaxGet(url, new AjaxCallBack() {

			@SuppressWarnings("deprecation")
			@Override
			public void callBack(ResponseEntity re) {
				switch (re.getStatus()) {
				case 0: // 连接成功
					re.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(
								re.getContentAsString());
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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key follows the same depth rule as the back arrow in the click listener.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			viewPagerDex--;
			if(viewPagerDex<0){
				finish();
			}else{
				customViewPager.setCurrentItem(viewPagerDex);
				titleTextView.setText("账号安全");
			}
		}

		return false;
	}

}
