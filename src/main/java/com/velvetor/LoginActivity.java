/*
 * Runs the login screen: password login, automatic entry when a token is already stored, and
 * third-party sign-in through the Umeng share API, with links to the register and forgot-password
 * screens. Each network request goes through aJaxPostHttpUtils, whose callback posts a Message to
 * the handler, and the message's what code picks the branch that reads the reply. A reply with
 * success true stores its token in MyPreference and opens MainActivity. ShowMyDialog shows a
 * loading dialog and arms a 5000 ms timeout message (what 5). Each reply branch except the timeout
 * branch removes that timeout first.
 */
package com.velvetor;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.base.BaseActivity;
import com.velvetor.preference.MyPreference;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;
import com.umeng.socialize.UMAuthListener;
import com.umeng.socialize.UMShareAPI;
import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {

	private EditText userEditText; // 用户
	private ImageView clearUserImageView;
	private EditText pwdEditText; // 密码
	private Button loginButton; // 登录按钮
	private ImageView weichatImageView; // 微信登录
	private ImageView qqImageView; // qq登录
	private ImageView sinaImageView; // 新浪登录
	private TextView goRegisterTextView; // 注册按钮

	/**
	 * Read from the user field when the login button is clicked, saved under "userId" after a
	 * successful login, and read back by initView to fill in the user field on the next visit.
	 */
	private String userId; // 用户名
	private String pwd; // 密码

	private Dialog dialog;
	private ImageView backImageView;
	private TextView titleTextView;
	private TextView getbackTextView;
	private MyPreference myPreference;
	/**
	 * Holds the "uid" returned by third-party authorization; it is sent as the username in both
	 * the token and signup requests and saved under "userThirdId" once one of them succeeds.
	 */
	private String userThirdId;

	/**
	 * Reply codes: 1 is password login, 6 is the third-party token request, 7 is the third-party
	 * signup, 5 is the loading timeout, and 2 handles a reply that may contain a fixed welcome
	 * text.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			JSONObject jsonObject;
			switch (msg.what) {

			case 1:
				// Cancels the pending timeout so a late message 5 does not toast a timeout after
				// this reply has already been handled.
				handler.removeMessages(5);
				// A null obj means the HTTP status was not 0, so only a generic failure toast is
				// shown.
				if (msg.obj == null) {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.cu_get_log_failure),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						// obj holds the JSONObject built in the HTTP callback; it is turned back
						// into text and parsed again here.
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							JSONObject json = jsonObject.getJSONObject("msg");
							showShortToast("登陆成功");
							dialog.cancel();
							// The stored token is what onCreate and onActivityResult check to skip
							// this screen, so a saved token means later launches go straight to
							// MainActivity.
							myPreference.commitStringValue("token", json.getString("token"));

                            myPreference.commitStringValue("userId", userId);
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							showShortToast("登陆失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				dialog.dismiss();
				break;
			case 2:
				handler.removeMessages(5);
				if (msg.obj == null) {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.cu_get_log_failure),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						// The raw text is searched for the fixed phrase before "success" is read;
						// on a match, MainActivity opens without checking the flag.
						if (msg.obj.toString().contains("欢迎访问API授权系统")) {
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						} else if (jsonObject.getString("success").equals(
								"false")) {
							// An explicit "false" clears any saved token, so the next launch shows
							// this login screen again.
							myPreference.commitStringValue("token", "");
							showShortToast("账号验证失败");
						} else {
							showShortToast("登陆成功");
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}

					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				if (dialog != null) {
					dialog.cancel();
				}

				break;
			// 登陆超时
			case 5:
				// The dialog is only created by ShowMyDialog, so it can still be null if no
				// request has shown it.
				if (dialog != null) {
					showShortToast("登陆超时！");
					dialog.cancel();
				}
				break;
			// 第三方登录
			case 6:
				handler.removeMessages(5);
				if (msg.obj == null) {
					Toast.makeText(LoginActivity.this, "请检查网络",
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							JSONObject json = jsonObject.getJSONObject("msg");
							showShortToast("登陆成功");
							dialog.cancel();
							myPreference.commitStringValue("token", json.getString("token"));
							myPreference.commitStringValue("userThirdId", userThirdId);
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							// 第三方账号未注册，先注册
							handler.removeMessages(5);
							handler.sendEmptyMessageDelayed(5, 5000);
							dialog.show();
							String url = "https://api.example"+"/account/signup";

							HashMap<String, String> params = new HashMap<String, String>();
							params.put("username", userThirdId);

							// The same fixed password is sent in the token request in onComplete,
							// so a later sign-in with this uid sends matching credentials.
							params.put("password", "none");
							params.put("repassword", "none");
							aJaxPostHttpUtils(url, params,7);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				dialog.dismiss();
				break;
			// Handles the signup reply the same way as a successful code 6: the token and uid are
			// stored and MainActivity is opened.
			case 7:
				handler.removeMessages(5);
				if (msg.obj == null) {
					Toast.makeText(LoginActivity.this,
							getResources().getString(R.string.cu_get_log_failure),
							Toast.LENGTH_SHORT).show();
				} else {
					try {
						jsonObject = new JSONObject(msg.obj.toString());
						if (jsonObject.getBoolean("success")) {
							JSONObject json = jsonObject.getJSONObject("msg");
							showShortToast("登陆成功");
							dialog.cancel();
							myPreference.commitStringValue("token", json.getString("token"));
							myPreference.commitStringValue("userThirdId", userThirdId);
							Intent intent = new Intent(LoginActivity.this,
									MainActivity.class);
							startActivity(intent);
							finish();
						}
						else {
							showShortToast("登陆失败");
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
				dialog.dismiss();


			}


		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_main_layout);
		mShareAPI = UMShareAPI.get(this);
		myPreference = new MyPreference(this);
		// Calling finish() does not return from onCreate, so initView still runs before the
		// activity closes.
		if (!myPreference.getStringValue("token").equals("")) {
			Intent intent = new Intent(this, MainActivity.class);
			startActivity(intent);
			finish();
		}
		initView();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		// Request code 1 is the register screen launch; registration may have saved a token, so
		// the token is checked again here.
		case (1): {
			if (!myPreference.getStringValue("token").equals("")) {
				Intent intent = new Intent(this, MainActivity.class);
				startActivity(intent);
				finish();
			}
			break;
		}

		default:
			// Every other result goes to the share API, which passes the outcome of a third-party
			// sign-in to umAuthListener.
			mShareAPI.onActivityResult(requestCode, resultCode, data);
			break;
		}

	}

	private void initView() {
		userEditText = (EditText) findViewById(R.id.user_editText);
		userEditText.setText(myPreference.getStringValue("userId"));
		pwdEditText = (EditText) findViewById(R.id.pwd_editText);

		loginButton = (Button) findViewById(R.id.login_button);
		goRegisterTextView = (TextView) findViewById(R.id.go_register_button);
		loginButton.setOnClickListener(clickListener);
		goRegisterTextView.setOnClickListener(clickListener);

		backImageView = (ImageView) findViewById(R.id.back_imageView);
		backImageView.setVisibility(View.GONE);
		titleTextView = (TextView) findViewById(R.id.title_textView);
		titleTextView.setText("登录");
		getbackTextView = (TextView) findViewById(R.id.getback_textView);
		getbackTextView.setOnClickListener(clickListener);

		clearUserImageView = (ImageView) findViewById(R.id.clear_user_imageView);
		clearUserImageView.setOnClickListener(clickListener);

		weichatImageView = (ImageView) findViewById(R.id.weichat_imageView);
		qqImageView = (ImageView) findViewById(R.id.qq_imageView);
		sinaImageView = (ImageView) findViewById(R.id.sina_imageView);
		weichatImageView.setOnClickListener(clickListener);
		qqImageView.setOnClickListener(clickListener);
		sinaImageView.setOnClickListener(clickListener);
	}

	/**
	 * 判断用户名和密码是否为空
	 * 
	 * @return 都不为空时返回true
	 */
	private boolean verUser() {
		// The account is checked first, so when both fields are empty only the account toast
		// appears.
		if (TextUtils.isEmpty(userEditText.getText().toString())) {
			showShortToast("账号不能为空！");
			return false;
		}

		else if (TextUtils.isEmpty(pwdEditText.getText().toString())) {
			showShortToast("密码不能为空！");
			return false;
		}

		return true;
	}

	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_imageView:
				finish();
				break;
			case R.id.login_button:
				// Both values are copied to fields before validation; userId is read again in
				// message case 1 to be saved after success.
				userId = userEditText.getText().toString();
				pwd = pwdEditText.getText().toString();
				if (verUser()) {
					ShowMyDialog();
					String url = "https://api.example/tokenapi/token/";

					HashMap<String, String> params = new HashMap<String, String>();
					params.put("phone", userId);
					params.put("password", pwd);
					// Code 1 sends the reply to the password-login branch of the handler.
					aJaxPostHttpUtils(url, params, 1);
				}

				break;
			case R.id.go_register_button:
				Intent intent = new Intent(LoginActivity.this,
						RegisterActivity.class);
				// Started for a result with request code 1, which onActivityResult uses to check
				// for a new token.
				startActivityForResult(intent, 1);
				break;
			// 第三方登录
			case R.id.weichat_imageView:
				// The chosen platform is kept in the field, though umAuthListener receives its own
				// platform argument.
				platform = SHARE_MEDIA.WEIXIN;
				mShareAPI.doOauthVerify(LoginActivity.this, platform,
						umAuthListener);
				break;
			case R.id.qq_imageView:
				platform = SHARE_MEDIA.QQ;
				mShareAPI.doOauthVerify(LoginActivity.this, platform,
						umAuthListener);
				break;
			case R.id.sina_imageView:
				platform = SHARE_MEDIA.SINA;
				mShareAPI.doOauthVerify(LoginActivity.this, platform,
						umAuthListener);
				break;
			// 忘记密码
			case R.id.getback_textView:

				Intent i = new Intent(LoginActivity.this, ForgetActivity.class);
				startActivity(i);
				break;
			case R.id.clear_user_imageView:
				userEditText.setText("");
				break;
			default:
				break;
			}
		}
	};

	/**
	 * ajax提交
	 * 
	 * @param url
	 * @param params
	 */
	public void aJaxPostHttpUtils(String url,
			HashMap<String, String> params, final int msg) {

		// The callback converts the HTTP result into a handler message, so all reply handling runs
		// on the handler's thread rather than inside the callback.
		FastHttp.ajax(url, params, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity e) {
				switch (e.getStatus()) {
				// Status 0 counts as a received reply; its body must parse as JSON before any
				// message is sent.
				case 0:
					e.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(e.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						handler.sendMessage(message);
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					break;

				// Any other status posts a null obj under the same code, which the handler reports
				// as a failure.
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
	 * ajaxGet
	 * 
	 * @param url
	 */
	public void aJaxGetHttpUtils(String url,final  int msg) {

		// Same reply handling as the POST helper, but it issues a GET request with no parameters.
		FastHttp.ajaxGet(url, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity e) {
				switch (e.getStatus()) {
				case 0:
					e.getContentAsString();
					JSONObject jsonObject;
					try {
						jsonObject = new JSONObject(e.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						handler.sendMessage(message);
					} catch (JSONException e1) {
						e1.printStackTrace();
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

	private void ShowMyDialog() {

		// The timeout is armed before the dialog is built; any reply message other than 5 removes
		// it.
		handler.sendEmptyMessageDelayed(5, 5000);
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// A new Dialog is created on every call, and the field always points to the latest one,
		// which the handler cancels.
		dialog = new Dialog(this, R.style.load_dialog);

		View layout = inflater.inflate(R.layout.loading_dialog_layout2, null);

		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Touching outside does not close the dialog, so it stays open until a reply or the
		// timeout closes it.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	SHARE_MEDIA platform = null;
	private UMShareAPI mShareAPI = null;

	private UMAuthListener umAuthListener = new UMAuthListener() {

		@Override
		public void onComplete(SHARE_MEDIA platform, int action,
							   Map<String, String> data) {
			// The "uid" entry of the authorization data becomes the account name for the token
			// request.
			userThirdId = data.get("uid");
			pwd = "none";
			ShowMyDialog();
			String url = "https://api.example/tokenapi/token/";

			HashMap<String, String> params = new HashMap<String, String>();
			params.put("username", userThirdId);
			params.put("password", pwd);
			// Code 6 sends the reply to the third-party branch, which falls back to signup when
			// the token request fails.
			aJaxPostHttpUtils(url, params, 6);
		}

		@Override
		public void onError(SHARE_MEDIA platform, int action, Throwable t) {
			// No loading dialog has been shown yet, because only onComplete calls ShowMyDialog, so
			// a toast is all that is needed here.
			Toast.makeText(getApplicationContext(), "授权失败", Toast.LENGTH_SHORT)
					.show();
		}

		@Override
		public void onCancel(SHARE_MEDIA platform, int action) {
			Toast.makeText(getApplicationContext(), "取消授权", Toast.LENGTH_SHORT)
					.show();
		}
	};


}
