/*
 * Shows the settings screen, whose rows each open a further screen, offer a support call, or log
 * the user out. initView wires the back image and eight rows to one shared click listener that
 * dispatches on the view id. Logging out writes an empty "token" through MyPreference, returns
 * result code 1 to the caller and finishes. The same logout runs from onActivityResult when the
 * security screen, started with request code 1, comes back with result 1. The phone row opens a
 * confirmation dialog before any call intent is sent.
 */
package com.velvetor;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.preference.MyPreference;

public class SystemSetupActivity extends Activity {
	
	private ImageView backImageView;
	private TextView titleTextView;
	private LinearLayout personalCenterLayout, securityLayout;
	private LinearLayout timingLayout, messageLayout, feedbackLayout, aboutourLayout;
	private LinearLayout phoneLayout, unloginLayout;
	/**
	 * Created afresh on each logout path and used only to overwrite the stored token.
	 */
	private MyPreference myPreference;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.system_setup_layout);
		
		initView();
	};
	
	/**
	 * Must run after setContentView, since every findViewById here looks up views in the inflated
	 * settings layout; a missing id would leave a null field and fail on the following
	 * setOnClickListener.
	 */
	private void initView() {
		backImageView = (ImageView)findViewById(R.id.back_imageView);
		backImageView.setOnClickListener(clickListener);
		titleTextView = (TextView)findViewById(R.id.title_textView);
		titleTextView.setText("设置");
		
		personalCenterLayout = (LinearLayout)findViewById(R.id.personal_center_view);
		timingLayout = (LinearLayout)findViewById(R.id.timing_view);
		messageLayout = (LinearLayout)findViewById(R.id.message_view);
		feedbackLayout = (LinearLayout)findViewById(R.id.feedback_view);
		aboutourLayout = (LinearLayout)findViewById(R.id.aboutour_view);
		securityLayout = (LinearLayout)findViewById(R.id.security_view);
		phoneLayout = (LinearLayout)findViewById(R.id.phone_view);
		unloginLayout = (LinearLayout)findViewById(R.id.unlogin_view);
		
		personalCenterLayout.setOnClickListener(clickListener);
		phoneLayout.setOnClickListener(clickListener);
		timingLayout.setOnClickListener(clickListener);
		messageLayout.setOnClickListener(clickListener);
		feedbackLayout.setOnClickListener(clickListener);
		aboutourLayout.setOnClickListener(clickListener);
		securityLayout.setOnClickListener(clickListener);
		unloginLayout.setOnClickListener(clickListener);
	}
	
	//显示对话框
	private void showPhoneDialog() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(LAYOUT_INFLATER_SERVICE);
		// The layout below is inflated with a null parent, so its width and height come from the
		// LayoutParams passed to addContentView rather than from the XML root.
		final Dialog dialog = new Dialog(SystemSetupActivity.this, R.style.share_dialog);
		View layout = inflater.inflate(R.layout.delete_dialog_layout, null);
		TextView tv_dialog_info = (TextView)layout.findViewById(R.id.dialog_network_tv_info);
		tv_dialog_info.setText("联系电话");
		TextView tv_info = (TextView)layout.findViewById(R.id.dialog_info);
		tv_info.setText("是否拨打客服电话：12345678900");
		TextView btn_cancel = (TextView)layout.findViewById(R.id.dialog_btn_cancel);
		TextView btn_config = (TextView)layout.findViewById(R.id.dialog_btn_config);
		
		btn_cancel.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.cancel();
			}
		});
		
		btn_config.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// ACTION_CALL places the call directly instead of opening the dialer, so it needs
				// the CALL_PHONE permission: while it is not granted, it is asked for, and the next
				// confirmation places the call. This dialog is the only confirmation step the user
				// sees.
				Intent dialIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:12345678900"));
				// Runtime permission checks exist only from API 23; on older versions the
				// install-time grant applies and the call starts at once. Request code 1 here is
				// separate from the security screen's code 1, because permission replies go to
				// onRequestPermissionsResult, not onActivityResult.
				if (Build.VERSION.SDK_INT >= 23 && checkSelfPermission(Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {
					requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 1);
				} else {
					SystemSetupActivity.this.startActivity(dialIntent);
				}
				// Runs in both branches, so the dialog closes whether the call started or the
				// permission was requested.
				dialog.cancel();
			}
		});
		dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
		dialog.setContentView(layout);
		// With outside touches ignored, only the two buttons or the back key close the dialog.
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}
	
	/**
	 * One listener serves all rows; ids not listed fall to default and do nothing.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.back_imageView:
				SystemSetupActivity.this.finish();
				break;
			case R.id.personal_center_view:
				Intent intent = new Intent(SystemSetupActivity.this, PersonalCenterActivity.class);
				SystemSetupActivity.this.startActivity(intent);
				break;
			case R.id.timing_view:
				Intent TimIntent = new Intent(SystemSetupActivity.this, TimingActivity.class);
				// No devPosition extra is sent, so TimingActivity reads it as -1 and filters its
				// timers by this empty SN.
				TimIntent.putExtra("SN", "");
				SystemSetupActivity.this.startActivity(TimIntent);
				break;
			case R.id.message_view:
				Intent messageIntent = new Intent(SystemSetupActivity.this, InfoTipActivity.class);
				SystemSetupActivity.this.startActivity(messageIntent);
				break;
			case R.id.feedback_view:
				Intent feedbackIntent = new Intent(SystemSetupActivity.this, FeedBackActivity.class);
				SystemSetupActivity.this.startActivity(feedbackIntent);
				break;
			case R.id.aboutour_view:
				Intent aboutourIntent = new Intent(SystemSetupActivity.this, AboutBwdActivity.class);
				SystemSetupActivity.this.startActivity(aboutourIntent);
				break;
			case R.id.security_view:
				Intent safeIntent = new Intent(SystemSetupActivity.this, SecurityActivity.class);
				// Request code 1 is matched in onActivityResult, where a result of 1 logs the user
				// out.
				SystemSetupActivity.this.startActivityForResult(safeIntent, 1);
				break;
			case R.id.phone_view:
				showPhoneDialog();
				break;
			case R.id.unlogin_view:
				// Empties the token rather than removing it, then reports result code 1 to
				// whichever activity started this one for a result.
				myPreference = new MyPreference(SystemSetupActivity.this);
				myPreference.commitStringValue("token", "");
				SystemSetupActivity.this.setResult(1);
				SystemSetupActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};
	
	/**
	 * Repeats the logout steps of the unlogin row, so leaving through the security screen ends in
	 * the same stored state and result code.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) {
		case 1:
			if (resultCode == 1) {
				myPreference = new MyPreference(SystemSetupActivity.this);
				myPreference.commitStringValue("token", "");
				SystemSetupActivity.this.setResult(1);
				SystemSetupActivity.this.finish();
			}
			break;

		default:
			break;
		}
	}
}
