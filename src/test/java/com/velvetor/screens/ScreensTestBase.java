package com.velvetor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.velvetor.SystemSetupActivity;
import com.velvetor.preference.MyPreference;

import java.util.Random;

import com.velvetor.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the screens' tests; they need the stand-ins of stubs/run. */
public abstract class ScreensTestBase {

	protected interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper until the condition holds, for at most 15 s. */
	protected static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.holds()) {
				return;
			}
			assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	/** Waits for a toast with this text. */
	protected static void waitForToast(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	protected static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static MyPreference pref() {
		return new MyPreference(RuntimeEnvironment.getApplication());
	}

	/** A GET (form null) or form POST to the cloud stand-in, answered as JSON. */
	protected static JSONObject http(String url, String form) throws Exception {
		return StandIns.http(url, form);
	}

	protected static String newPhone() {
		return "139" + String.format("%08d", new Random().nextInt(100000000));
	}

	/** The code the SMS stand-in "sent", as its reply (and the app's toast) names it. */
	protected static String smsCode(String reply) {
		return reply.substring(reply.length() - 6);
	}

	/** Signs up a new account (password 123456) on the stand-in and signs it in, as the app keeps it. */
	protected static String signedInAccount() throws Exception {
		String phone = newPhone();
		String base = "http://purifier.example/account/";
		String code = smsCode(http(base + "sendsmsvercode?phone=" + phone, null).getString("msg"));
		http(base + "checksmsvercode?phone=" + phone + "&code=" + code, null);
		JSONObject reply = http(base + "signup", "phone=" + phone + "&password=123456&repassword=123456");
		pref().commitStringValue("token", reply.getJSONObject("msg").getString("token"));
		pref().commitStringValue("userId", phone);
		return phone;
	}

	/** The settings screen the last openFromSettings went through, and the intent it started. */
	protected static SystemSetupActivity settings;
	protected static Intent opened;

	/** Opens the settings screen, clicks its row rowId, and starts the screen it names, as the app does. */
	protected static <T extends Activity> T openFromSettings(int rowId, Class<T> screen) {
		settings = Robolectric.buildActivity(SystemSetupActivity.class).setup().get();
		click(settings, rowId);
		opened = shadowOf(settings).getNextStartedActivity();
		assertEquals(screen.getName(), opened.getComponent().getClassName());
		return Robolectric.buildActivity(screen, opened).setup().get();
	}
}
