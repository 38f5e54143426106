package com.velvetor.base;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.widget.Toast;

import com.velvetor.preference.MyPreference;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Every subclass reports the same page name, "blue", to the analytics page start and end calls.
 */
public class BaseActivity extends Activity {

	public MyPreference myPreference;
	public String token;

	public BaseActivity() {
		this.mPageName = "blue";
	}

	private final String mPageName;

	private Context mContext;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		mContext = this;
		myPreference = new MyPreference(this);
		token = myPreference.getStringValue("token");

		// This must run before any setContentView, so subclasses set their layout only after
		// calling super.onCreate.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		MobclickAgent.setDebugMode(true);
		MobclickAgent.openActivityDurationTrack(false);

	}

	protected void showShortToast(String pMsg) {
		Toast.makeText(this, pMsg, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart(mPageName);
		MobclickAgent.onResume(mContext);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd(mPageName);
		MobclickAgent.onPause(mContext);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// The event is always reported as unhandled, and super is never called.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			exitBy2Click();
		}

		return false;

	}

	private boolean isExit = false;

	/**
	 * The first Back press only shows a hint and arms isExit. A second press within 2000 ms
	 * finishes and ends the process, and the timer thread clears the flag and then ends.
	 */
	private void exitBy2Click() {

		if (!isExit) {
			isExit = true;
			// 准备退出
			Toast.makeText(this, "再按一次退出程序", Toast.LENGTH_SHORT).show();
			final Timer tExit = new Timer();
			tExit.schedule(new TimerTask() {

				@Override
				public void run() {
					isExit = false; // 取消退出
					tExit.cancel();
				}
			}, 2000);
		} else {
			finish();
			System.exit(0);
		}
	}

}
