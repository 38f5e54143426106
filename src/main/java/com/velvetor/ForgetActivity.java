/*
 * Lets a user reset a forgotten password from a single page that collects the phone number, the
 * SMS code and the new password twice. Clicks go through clickListener, which validates the input,
 * shows the loading dialog and starts either a GET for the SMS code (result code 1) or a POST for
 * the reset (result code 3). The network callbacks turn each reply into a Message whose what is
 * that code and whose obj is the parsed JSON, or null on failure. handler then hides the dialog,
 * shows the server's msg, runs the 60-second resend countdown on message 4, and after a successful
 * reset sets result 1 and finishes.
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
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivity extends Activity {
	/**存放找回密码界面的集合*/
	private ArrayList<View> listViews = new ArrayList<View>();
	private ImageView backImageView;
	/**切换找回密码界面的*/
	private CustomViewPager customViewPager;
	private ViewpagerAdapter adapter;
	private LayoutInflater inflater; 
	/**
	 * Index of the pager page on screen; the back button lowers it, and a successful message 2
	 * raises it.
	 */
	private int viewPagerDex = 0;
	private Dialog dialog;
	EditText phoneEditText;
	EditText verEditText;
	EditText pwdEditText;
	EditText againPwdEditText;
	private Button confirmButton;
	private TextView getSmsTextView;
	private String phoneStr;
	private String code;
	private String pwdStr, repwdStr;
	private Button verButton;
	/**
	 * Seconds left before the code button is enabled again; set to 60 on a successful SMS reply
	 * and lowered once per message 4.
	 */
	private int seconds;
	private TextView titleTextView;
	private Button forgetConfirmButton;
	private TextView gobackLoginTextView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.registered_main_layout);
		// Runs after setContentView because every findViewById in initView needs the inflated
		// layout.
		initView();
	}
	
	private void initView() {
		customViewPager = (CustomViewPager) findViewById(R.id.register_viewPager);
		
		inflater = LayoutInflater.from(this);
		listViews.add(inflater.inflate(R.layout.forget_pwd_layout, null));
		adapter = new ViewpagerAdapter(listViews);
		customViewPager.setAdapter(adapter);
		// Must follow the inflate above, since it looks its views up inside listViews.get(0).
		initEnterPhoneView();
		// Builds the dialog here so that dialog is never null when a click later calls
		// dialog.show().
		ShowMyDialog();
		
		backImageView = (ImageView) findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(clickListener);
		
		titleTextView = (TextView) findViewById(R.id.title_textView);
		titleTextView.setText("找回密码");
		
	}
	
	private void initEnterPhoneView(){
		View enterphoneView = listViews.get(0);
		phoneEditText = (EditText) enterphoneView.findViewById(R.id.phone_editText);
		verButton = (Button) enterphoneView.findViewById(R.id.ver_button);
		verEditText = (EditText) enterphoneView.findViewById(R.id.ver_editText);
		pwdEditText = (EditText) enterphoneView.findViewById(R.id.pwd_editText);
		againPwdEditText = (EditText) enterphoneView.findViewById(R.id.again_pwd_editText);
		confirmButton = (Button) enterphoneView.findViewById(R.id.confirm_button);
		confirmButton.setOnClickListener(clickListener);
		verButton.setOnClickListener(clickListener);
	}

	 private void initPwdView(){
		View enterphoneView = listViews.get(1);
	}	

	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_login_textView:
				Intent intent = new Intent(ForgetActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				break;
			case R.id.ver_button:
				// The phone check runs first; when it fails, only a toast is shown and no request
				// is sent.
				if(verPhone()){
					// Drops any older timeout and queues a fresh one, so the loading dialog is
					// hidden after 5 seconds even if no reply comes.
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000L);
					dialog.show();
					phoneStr = phoneEditText.getText().toString();
					String url = "https://airservice.example/account/sendsmsvercode"+"?phone="+phoneStr;
					aJaxHttpUtils(url, 1);	
					// Marks the button and detaches its listener so repeated taps send no more
					// requests; handler reattaches it on failure or when the countdown ends.
					verButton.setSelected(true);
					verButton.setOnClickListener(null);
				}else{
					 Toast.makeText(ForgetActivity.this, getResources().getString(R.string.cu_phone_null), Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.back_imageView:
				// Steps one page back; from page 0 the index becomes -1 and the activity closes
				// instead of moving the pager.
				viewPagerDex = viewPagerDex - 1;
				if(viewPagerDex < 0){
					finish();
				}else{
					customViewPager.setCurrentItem(viewPagerDex);
					titleTextView.setText("找回密码");
				}
				break;
			case R.id.confirm_button:
				
				// These fields are read before verPwd runs, because verPwd compares pwdStr with
				// repwdStr rather than the text boxes.
				phoneStr = phoneEditText.getText().toString();
				code = verEditText.getText().toString();
				pwdStr = pwdEditText.getText().toString();
				repwdStr = againPwdEditText.getText().toString();
				if(verPwd())
				{
					handler.removeMessages(5);
					handler.sendEmptyMessageDelayed(5, 5000L);
					dialog.show();
					String url = "https://airservice.example/account/forgetPWD";
					HashMap<String, String> map = new HashMap<String, String>();
					map.put("phone", phoneStr);
					map.put("code", code);
					map.put("newPWD", pwdStr);
					// Sends phone, code and newPWD as the POST body; the reply comes back to
					// handler as message 3.
					aJaxPostHttpUtils(url, map, 3);	
				}
				
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Handles every network reply and timer tick, on the thread that created the activity, keyed
	 * by msg.what: 1 SMS reply, 2 page advance, 3 reset reply, 4 countdown tick, 5 dialog timeout.
	 */
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// A null obj means the request failed or the body was not JSON, so the button is
				// reset and reattached right away.
				if (msg.obj == null) {
					showShortToast(getResources().getString(R.string.cu_get_ver_failure));
					verButton.setText("获取验证码");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);
					break;
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					showShortToast(jsonObject.getString("msg"));
					if (jsonObject.getBoolean("success")) {
						
						// Starts the countdown; each message 4 reschedules itself one second
						// later.
						seconds = 60;
						handler.sendEmptyMessageDelayed(4, 1000);
					}else{
						verButton.setText("获取验证码");
						verButton.setSelected(false);
						verButton.setOnClickListener(clickListener);
						// Removes any countdown tick already queued so it cannot overwrite the
						// restored label.
						handler.removeMessages(4);
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				break;
			case 2:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.obj == null) {
					showShortToast(getResources().getString(R.string.cu_get_ver_failure));
					verButton.setOnClickListener(clickListener);
					break;
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					showShortToast(jsonObject.getString("msg"));
					if (jsonObject.getBoolean("success")) {
						// Moves to the next page and stops the countdown, restoring the code
						// button before the pager and title change.
						viewPagerDex = viewPagerDex + 1;
						verButton.setText("获取验证码");
						verButton.setSelected(false);
						verButton.setOnClickListener(clickListener);
						handler.removeMessages(4);
						customViewPager.setCurrentItem(viewPagerDex);
						titleTextView.setText("修改密码");
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				break;
			case 3:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				if (msg.obj == null) {
					Toast.makeText(ForgetActivity.this, getResources().getString(R.string.cu_get_ver_failure), Toast.LENGTH_SHORT).show();
					verButton.setOnClickListener(clickListener);
					break;
				}
				try {
					JSONObject jsonObject = new JSONObject(msg.obj.toString());
					// Only a true success finishes the screen; otherwise the server's msg is shown
					// and the form stays open for another try.
					if (jsonObject.getBoolean("success")) {
						showShortToast(jsonObject.getString("msg"));
						
						// Result code 1 tells the calling activity that the password was changed.
						setResult(1);
						ForgetActivity.this.finish();
					}else{
						showShortToast(jsonObject.getString("msg"));
					}
				} catch (JSONException e1) {
					e1.printStackTrace();
				}
				
				break;
			case 4:
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				// Example: from 60, ticks show 59s down to 0s, and the tick after 0s restores the
				// button, about 61 seconds after the SMS reply.
				if (seconds == 0) {
					verButton.setText("获取验证码");
					verButton.setSelected(false);
					verButton.setOnClickListener(clickListener);
					handler.removeMessages(4);
				}else{
					seconds -- ;
					verButton.setText(seconds + "s");
					handler.sendEmptyMessageDelayed(4, 1000);
				}

				break;
			case 5:
				// Timeout from the 5-second delayed message; it only hides the dialog and leaves
				// the buttons as they are.
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				break;
			default:
				break;
			}
		}
	};
	
	private boolean verPhone(){
		boolean verFlag;
		// Accepts any text of exactly 11 characters and checks nothing else; 10 or 12 characters
		// fail, and so does empty text.
		if(TextUtils.isEmpty(phoneEditText.getText().toString()) || phoneEditText.getText().toString().length() != 11){
			verFlag = false;
		}else {
			verFlag = true;
		}
		return verFlag;
	}
	
	private boolean verPwd(){
		// The checks run in order and only the first failure shows a toast, so the user sees one
		// message per tap.
		boolean flag = true;
		int length = pwdEditText.getText().toString().length();
		if (TextUtils.isEmpty(verEditText.getText().toString())){
			showShortToast("验证码不能为空！");
			flag = false;
		}else
		if(TextUtils.isEmpty(pwdEditText.getText().toString())){
			showShortToast("密码不能为空！");
			flag = false;
		}else if(length < 6 || length > 12){
			showShortToast("密码长度不正确！");
			flag = false;
		}else if(TextUtils.isEmpty(againPwdEditText.getText().toString())){
			showShortToast("确认密码不能为空！");
			flag = false;
		}else if(!pwdStr.equals(repwdStr)){
			showShortToast("两次输入密码不一致");
			flag = false;
		}
		return flag;
	}
	
	/**
	 * Status 0 parses the body as JSON and posts it to handler with what set to msg. Any other
	 * status, or a body that is not valid JSON, posts a null obj.
	 */
	public void aJaxPostHttpUtils(String url, HashMap<String, String> map, final int msg) {
		// The reply reaches handler as a Message, so the UI updates happen on the handler's thread
		// and not in this callback.
		FastHttp.ajax(url, map, new AjaxCallBack() {

			@Override
			public void callBack(ResponseEntity res) {
				// 首先判断是否请求成功
				switch (res.getStatus()) {
				case 0: // 请求成功，有效的返回值。
					res.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(res
								.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						handler.sendMessage(message);
					} catch (JSONException e) {
						e.printStackTrace();
						// An empty message leaves obj null, so handler treats a body that is not
						// JSON the same way as a failed request.
						handler.sendEmptyMessage(msg);
					}
					break;
				default:
					/**
					 * 无效的返回值，请求失败。 {@link ResponseEntity#getStatus()} 其他值都失败
					 */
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
	 * Same reply handling as aJaxPostHttpUtils, but it sends a GET with the parameters already in
	 * the URL.
	 */
	public void aJaxHttpUtils(String url, final int msg) {
		FastHttp.ajaxGet(url, new AjaxCallBack() {
			
			@Override
			public void callBack(ResponseEntity res) {
				// 首先判断是否请求成功
				switch (res.getStatus()) {
				case 0: // 请求成功，有效的返回值。
					res.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(res
								.getContentAsString());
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
					/**
					 * 无效的返回值，请求失败。 {@link ResponseEntity#getStatus()} 其他值都失败
					 */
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
		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(this, R.style.load_dialog);
		View layout = inflater
				.inflate(R.layout.loading_dialog_layout2, null);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Taps outside do not close the dialog; it is closed only by the handler cases when a
		// reply or the timeout arrives.
		dialog.setCanceledOnTouchOutside(false);
	}
	
	
	protected void showShortToast(String pMsg) {
		Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
	}
	
}
