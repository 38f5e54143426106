package com.velvetor.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.velvetor.LoginActivity;
import com.velvetor.MainActivity;
import com.velvetor.preference.MyPreference;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import com.velvetor.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Helpers for the sign-in screens' tests; they need the stand-ins of stubs/run. */
abstract class LoginTestBase {
	static final String CLOUD = "http://purifier.example/account/";
	private static long phones;

	interface Condition {
		boolean holds() throws Exception;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Moves the main looper's clock on by ms and runs what falls due. */
	static void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Runs the main looper, with short real sleeps, until the condition holds (15 s at most). */
	static void waitFor(Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.holds())
				return;
			assertTrue("timed out, last toast: " + ShadowToast.getTextOfLatestToast(), System.currentTimeMillis() < deadline);
			Thread.sleep(50);
		}
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** The toast the app shows while the stand-in's SMS code reply is on screen; gives the code. */
	static String waitForSmsCode() throws Exception {
		waitFor(new Condition() {
			public boolean holds() {
				String toast = ShadowToast.getTextOfLatestToast();
				return toast != null && toast.startsWith("验证码已发送");
			}
		});
		String toast = ShadowToast.getTextOfLatestToast();
		return toast.substring(toast.length() - 6);
	}

	static void click(Activity activity, int id) {
		assertTrue(activity.findViewById(id).performClick());
		idle();
	}

	static void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static MyPreference pref() {
		return new MyPreference(RuntimeEnvironment.getApplication());
	}

	/** The sign-in screen as the welcome screen opens it. */
	static LoginActivity login() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class);
		LoginActivity activity = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	/** Checks that `from` went on to the main screen and finished. */
	static void assertMainScreenNext(Activity from) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(from.isFinishing());
	}

	/** A phone number the stand-in has not seen in this run. */
	static String newPhone() {
		return String.format("137%08d", (System.currentTimeMillis() + phones++) % 100000000);
	}

	/** A GET (form null) or form POST to the cloud stand-in, answered as JSON. */
	static JSONObject http(String url, String form) throws Exception {
		return StandIns.http(url, form);
	}

	/** The stand-in's account with this key (phone or username) and value, or null. */
	static JSONObject account(String key, String value) throws Exception {
		JSONArray accounts = http("http://purifier.example/stubs/state", null).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (value.equals(accounts.getJSONObject(i).optString(key)))
				return accounts.getJSONObject(i);
		return null;
	}

	/** Signs up a new phone account with this password on the stand-in, as a user did before. */
	static String newAccount(String password) throws Exception {
		String phone = newPhone();
		String code = http(CLOUD + "sendsmsvercode?phone=" + phone, null).getString("msg");
		http(CLOUD + "checksmsvercode?phone=" + phone + "&code=" + code.substring(code.length() - 6), null);
		http(CLOUD + "signup", "phone=" + phone + "&password=" + password + "&repassword=" + password);
		return phone;
	}

	private static ProxySelector proxies;

	/**
	 * The cloud as it is when it does not answer: from now on every HTTP(S) request goes through a
	 * local port that takes the connection and never replies. Undone by answerAgain.
	 */
	static ServerSocket silentCloud() throws IOException {
		final ServerSocket silent = new ServerSocket(0, 10, InetAddress.getByName("127.0.0.1"));
		proxies = ProxySelector.getDefault();
		ProxySelector.setDefault(new ProxySelector() {
			@Override
			public List<Proxy> select(URI uri) {
				return Collections.singletonList(new Proxy(Proxy.Type.HTTP, silent.getLocalSocketAddress()));
			}

			@Override
			public void connectFailed(URI uri, SocketAddress address, IOException e) {
			}
		});
		return silent;
	}

	/**
	 * Ends silentCloud: the held request fails (a retry too, as the port is closed first), and its
	 * failure reaches the app before the requests go to the cloud again.
	 */
	static void answerAgain(ServerSocket silent, String failureToast) throws Exception {
		silent.close();
		try {
			waitForToast(failureToast);
		} finally {
			ProxySelector.setDefault(proxies);
		}
	}
}
