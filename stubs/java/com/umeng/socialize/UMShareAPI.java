package com.umeng.socialize;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import com.umeng.socialize.bean.SHARE_MEDIA;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the Umeng social SDK's sign-in (WeChat, QQ, Sina), a sign-in service that can't be
 * had here. doOauthVerify grants every request: on the main thread it completes with a "uid" made
 * of the platform and the device's ANDROID_ID, so each device has one account per platform.
 */
public class UMShareAPI {
	private final Context context;
	private final Handler handler = new Handler(Looper.getMainLooper());

	private UMShareAPI(Context context) {
		this.context = context.getApplicationContext();
	}

	public static UMShareAPI get(Context context) {
		return new UMShareAPI(context);
	}

	public void doOauthVerify(Activity activity, final SHARE_MEDIA platform, final UMAuthListener listener) {
		final Map<String, String> data = new HashMap<String, String>();
		data.put("uid", platform.name().toLowerCase() + "_"
				+ Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
		handler.post(new Runnable() {
			@Override
			public void run() {
				listener.onComplete(platform, 0, data);
			}
		});
	}

	/** No platform app is started here, so there is no result to hand on. */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}
}
