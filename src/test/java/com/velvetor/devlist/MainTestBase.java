package com.velvetor.devlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.FlashActivity;
import com.velvetor.LoginActivity;
import com.velvetor.MainActivity;
import com.velvetor.R;
import com.velvetor.customView.SliderView;
import com.velvetor.dbprovider.ControlDBtoMap;
import com.velvetor.preference.MyPreference;

import java.time.Duration;
import java.util.Random;
import java.util.UUID;

import org.json.JSONArray;
import com.velvetor.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a phone does, from the welcome screen through sign-in to the main screen, whose
 * device list lies in the sliding menu. Needs the stand-ins of stubs/run.
 */
abstract class MainTestBase {
	static final String CLOUD = "http://airdevice.example/";
	MainActivity main;
	ListView list;

	interface Condition {
		boolean holds() throws Exception;
	}

	/** Runs the main looper (its clock 10 ms a step) until the condition holds, 20 s at most. */
	static void waitFor(String what, Condition condition) throws Exception {
		long deadline = System.currentTimeMillis() + 20000;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > deadline)
				fail("timed out waiting for " + what + "; last toast " + ShadowToast.getTextOfLatestToast());
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
		}
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitForToast(final String text) throws Exception {
		waitFor(text, new Condition() {
			public boolean holds() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	static void click(View view) {
		assertTrue(view.performClick());
		idle();
	}

	/** Starts the screen `from` asked for, as the system would. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(type, intent).setup().get();
	}

	/** The welcome screen and its enter button, then the login screen. */
	static LoginActivity login() {
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		click(flash.findViewById(R.id.enter_button));
		return next(flash, LoginActivity.class);
	}

	/** Signs in with phone and password and waits for the main screen's list sync. */
	void signIn(String phone, String password) throws Exception {
		LoginActivity login = login();
		((EditText) login.findViewById(R.id.user_editText)).setText(phone);
		((EditText) login.findViewById(R.id.pwd_editText)).setText(password);
		openMain(login, R.id.login_button);
	}

	/** Signs up a new WeChat account (a new device id) through the login screen, with these serials bound. */
	void freshAccount(String... serials) throws Exception {
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				UUID.randomUUID().toString().substring(0, 16));
		openMain(login(), R.id.weichat_imageView);
		for (String sn : serials)
			http(CLOUD + "sensor/bindDevice?token=" + token(), "sn=" + sn);
		if (serials.length > 0)
			pullToRefresh(serials.length);
	}

	/** Clicks the login screen's button (none: a stored token skips sign-in), then waits for the list sync. */
	void openMain(final LoginActivity login, int button) throws Exception {
		if (button != 0)
			click(login.findViewById(button));
		waitFor("sign-in", new Condition() {
			public boolean holds() {
				return login.isFinishing();
			}
		});
		main = next(login, MainActivity.class);
		list = (ListView) main.findViewById(R.id.dev_listView);
		waitFor("the list sync", new Condition() {
			public boolean holds() {
				return !loading().isShowing();
			}
		});
	}

	/** The device list's loading dialog shown last. */
	static Dialog loading() {
		return loading("正在加载数据…");
	}

	/** The loading dialog with this text shown last. */
	static Dialog loading(String text) {
		Dialog loading = null;
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			TextView info = (TextView) dialog.findViewById(R.id.info_textView);
			if (info != null && text.equals(info.getText().toString()))
				loading = dialog;
		}
		assertTrue("a loading dialog shows " + text, loading != null);
		return loading;
	}

	/**
	 * Waits for the last refresh to end, pulls the list down and lets go, then waits until the
	 * refresh ends with `rows` rows, all answered.
	 */
	void pullToRefresh(final int rows) throws Exception {
		final View refreshing = list.findViewById(R.id.refreshing);
		waitFor("the last refresh", new Condition() {
			public boolean holds() {
				return refreshing.getVisibility() != View.VISIBLE;
			}
		});
		long t = System.currentTimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, 610, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, 610, 0));
		assertEquals(View.VISIBLE, refreshing.getVisibility());
		waitFor("the refreshed list", new Condition() {
			public boolean holds() {
				return ControlDBtoMap.controllist.size() == rows && !loading().isShowing()
						&& refreshing.getVisibility() != View.VISIBLE;
			}
		});
	}

	static String token() {
		return new MyPreference(RuntimeEnvironment.getApplication()).getStringValue("token");
	}

	/** The list row (a SliderView) of data position i, as laid out now. */
	SliderView row(int i) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return (SliderView) list.getChildAt(i + list.getHeaderViewsCount() - list.getFirstVisiblePosition());
	}

	String text(int i, int id) {
		return ((TextView) row(i).findViewById(id)).getText().toString();
	}

	/** Taps row i. */
	void tap(int i) {
		View row = row(i);
		int position = i + list.getHeaderViewsCount();
		list.performItemClick(row, position, list.getItemIdAtPosition(position));
		idle();
	}

	/** Swipes row i to the left, which opens its rename and delete strip. */
	SliderView swipe(int i) {
		SliderView row = row(i);
		float y = row.getTop() + row.getHeight() / 2f;
		long t = System.currentTimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 250, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 50, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 50, y, 0));
		assertTrue(row.isOpen());
		return row;
	}

	/** Enters or leaves edit mode and waits for its bottom bar's animations. */
	void edit() {
		click(main.findViewById(R.id.edit_textView));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
	}

	/** Creates a folder through the new-folder dialog. */
	void newFolder(String name) {
		click(main.findViewById(R.id.add_folder_view));
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.newfolder_editText)).setText(name);
		inDialog(R.id.dialog_btn_config);
	}

	/** Clicks a button of the dialog shown last. */
	static void inDialog(int id) {
		click(ShadowDialog.getLatestDialog().findViewById(id));
	}

	/** A GET (form null) or form POST to the cloud stand-in, answered as JSON. */
	static JSONObject http(String url, String form) throws Exception {
		return StandIns.http(url, form);
	}

	/** Registers a new serial of this cloud type with the cloud stand-in; no device answers for it. */
	static String newSerial(int type) throws Exception {
		String sn = String.format("D0B1A%07d", new Random().nextInt(10000000));
		http(CLOUD + "sensor/addNewDev?type=" + type + "&sn=" + sn, null);
		return sn;
	}

	/** The serials the cloud stand-in holds bound to the signed-in account. */
	static String boundSerials() throws Exception {
		JSONArray accounts = http(CLOUD + "stubs/state", null).getJSONArray("accounts");
		for (int i = 0; i < accounts.length(); i++)
			if (accounts.getJSONObject(i).getString("token").equals(token()))
				return accounts.getJSONObject(i).getJSONArray("devices").toString();
		return null;
	}
}
