/*
 * Collects a name, phone number, city and feedback text, checks them, and posts them as form
 * fields to a feedback endpoint. A click on the send view runs the empty-feedback check and then
 * verContent before aJaxPostHttpUtils, which shows a loading dialog and starts the request through
 * FastHttp. The network callback touches no views; it hands the parsed JSON, or null, to the
 * shared handler as message 1. The handler, on the UI thread, closes the dialog and either clears
 * the fields or shows a failure toast. Message 3, queued by showMyDialog, closes the dialog after
 * five seconds.
 */
package com.velvetor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.velvetor.adapter.ChatMessageListAdapter;
import com.velvetor.customView.AutoFeedbackListView;
import com.velvetor.preference.MyPreference;
import com.velvetor.util.FeedBackMessage;
import com.common.internet.AjaxCallBack;
import com.common.internet.FastHttp;
import com.common.internet.ResponseEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FeedBackActivity extends Activity {
	private ImageView backImageView;
	private EditText nameEditText;
	private EditText phoneEditText;
	private EditText cityEditText;
	private EditText feedBackEditText;
	private TextView sendTextView;
	private MyPreference myPreference;
	private String token;
	String url;
	private AutoFeedbackListView feedBackListView;
	ChatMessageListAdapter chatMessageListAdapter;
	List<FeedBackMessage> feedBackmsgs = new ArrayList<FeedBackMessage>();
	private Dialog dialog;

	/**
	 * Runs on the thread that created the activity, so each case may update views; the what values
	 * match those sent by aJaxPostHttpUtils (1) and showMyDialog (3).
	 */
	private Handler handler = new Handler() {

		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				feedBackListView.onRefreshComplete();
				chatMessageListAdapter.notifyDataSetChanged();
				break;
			// Timeout: arrives five seconds after showMyDialog and closes the dialog only if it is
			// still showing, leaving the form as it was.
			case 3:
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}

				break;
			case 1:
				if (dialog != null && dialog.isShowing()) {
					dialog.cancel();
				}
				// A null obj means the request status was not 0; a non-null obj is the JSONObject
				// from the callback, parsed again from its string form.
				if (msg.obj != null) {
					try {
						JSONObject jsonObject = new JSONObject(msg.obj
								.toString());
						// Fields are cleared only when success is true; a false flag leaves them
						// and shows nothing, while a missing success key throws and gives the
						// failure toast.
						if (jsonObject.getBoolean("success")) {
							nameEditText.setText("");
							phoneEditText.setText("");
							cityEditText.setText("");
							feedBackEditText.setText("");
							Toast.makeText(FeedBackActivity.this, "提交成功",
									Toast.LENGTH_SHORT).show();
						}
					} catch (JSONException e) {
						Toast.makeText(FeedBackActivity.this, "提交失败",
								Toast.LENGTH_SHORT).show();
						e.printStackTrace();
					}

				} else {
					Toast.makeText(FeedBackActivity.this, "提交失败，请检查网络",
							Toast.LENGTH_SHORT).show();
				}
				break;
			default:
				break;

			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.feed_back_layout);
		initView();
	}

	private void initView() {
		myPreference = new MyPreference(this);
		token = myPreference.getStringValue("token");
		backImageView = (ImageView) findViewById(R.id.exit_imageView);
		nameEditText = (EditText) findViewById(R.id.name_editText);
		phoneEditText = (EditText) findViewById(R.id.phone_editText);
		cityEditText = (EditText) findViewById(R.id.city_editText);
		feedBackEditText = (EditText) findViewById(R.id.feedback_editText);
		sendTextView = (TextView) findViewById(R.id.send_textView);
		backImageView.setOnClickListener(clickListener);
		sendTextView.setOnClickListener(clickListener);

	}

	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.exit_imageView:
				finish();
				break;
			case R.id.send_textView:
				// The feedback text is checked after trimming, so input of only spaces counts as
				// empty, while verContent checks the other fields untrimmed.
				if (TextUtils.isEmpty(feedBackEditText.getText().toString()
						.trim())) {
					Toast.makeText(FeedBackActivity.this, "请提交反馈信息",
							Toast.LENGTH_SHORT).show();
					break;
				}
				if (verContent()) {
					url = "http://test.feedback.example/velvetor/get_user_faceback";
					HashMap<String, String> params = new HashMap<String, String>();
					params.put("username", nameEditText.getText().toString()
							.trim());
					params.put("phone", phoneEditText.getText().toString()
							.trim());
					params.put("position", cityEditText.getText().toString()
							.trim());
					params.put("reply", feedBackEditText.getText().toString()
							.trim());
					// The 1 becomes the what of the reply message, routing it to case 1 of the
					// handler.
					aJaxPostHttpUtils(url, params, 1);
				}

				break;

			default:
				break;

			}

		}
	};

	/**
	 * Checks the fields in order and toasts only the first problem found; the phone must be
	 * exactly 11 characters, so a 10-digit number is rejected.
	 */
	private boolean verContent() {
		boolean ok = false;
		if (TextUtils.isEmpty(nameEditText.getText().toString())) {
			Toast.makeText(this, "请输入您的姓氏", Toast.LENGTH_SHORT).show();
		} else if (TextUtils.isEmpty(phoneEditText.getText().toString())) {
			Toast.makeText(this, "请输入您的手机号", Toast.LENGTH_SHORT).show();
		} else if (!(phoneEditText.getText().toString().length() == 11)) {
			Toast.makeText(this, "请输入有效的手机号码", Toast.LENGTH_SHORT)
					.show();
		} else if (TextUtils.isEmpty(cityEditText.getText().toString())) {
			Toast.makeText(this, "请输入您所在的城市", Toast.LENGTH_SHORT).show();
		} else {
			ok = true;
		}
		return ok;
	}

	/**
	 * msg is final so the anonymous callback can copy it into the message it sends.
	 */
	public void aJaxPostHttpUtils(String url, HashMap<String, String> params,
			final int msg) {

		showMyDialog("正在提交");

		FastHttp.ajax(url, params, new AjaxCallBack() {
			// 为ajax返回内容添加监听事件
			@Override
			public void callBack(ResponseEntity responseEntity) {
				// 判断请求是否成功
				switch (responseEntity.getStatus()) {
				// Status 0 is the success case; the body is parsed here, off the handler, and
				// passed on as the message obj.
				case 0:
					// 返回的数据
					responseEntity.getContentAsString();
					try {
						JSONObject jsonObject = new JSONObject(
								responseEntity.getContentAsString());
						Message message = new Message();
						message.obj = jsonObject;
						message.what = msg;
						handler.sendMessage(message);

					} catch (JSONException e) {
						e.printStackTrace();
					}
					break;

				// Any other status sends a null obj so the handler shows the network-failure
				// toast.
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
	 * Queues the timeout before building the dialog, so it closes after five seconds even with no
	 * reply; if a reply closed it first, the later message finds it not showing and does nothing.
	 */
	public void showMyDialog(String msg) {
		handler.sendEmptyMessageDelayed(3, 5000);

		LayoutInflater inflater = (LayoutInflater) this
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		dialog = new Dialog(this, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.loading_dialog_layout, null);
		TextView infoTextView = (TextView) layout
				.findViewById(R.id.info_textView);
		infoTextView.setText(msg);
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// Touching outside also dismisses the dialog, which is why the handler checks isShowing
		// before cancelling.
		dialog.setCanceledOnTouchOutside(true);
		dialog.show();
	}
}
