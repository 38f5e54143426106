package com.velvetor.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvetor.ChooseDevActivity;
import com.velvetor.LocationActivity;
import com.velvetor.R;
import com.velvetor.dbprovider.DBMeta;
import com.velvetor.preference.MyPreference;
import com.velvetor.StandIns;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

/** Walks the setup wizard as the app starts it: ChooseDevActivity, LocationActivity, ... */
abstract class SetupTestBase {
	/** The wizard's screens, from ChooseDevActivity on, as next() started them. */
	static final ArrayList<Activity> wizard = new ArrayList<Activity>();

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the main looper, its clock 100 ms on at a time, until the condition holds (20 s at most). */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (condition.holds())
				return;
			Thread.sleep(50);
		}
		fail("timed out waiting for " + what);
	}

	interface Condition {
		boolean holds();
	}

	/** Starts the activity that `from` asked for, checking that it is the expected one. */
	static <T extends Activity> T next(Activity from, Class<T> type) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T activity = Robolectric.buildActivity(type, intent).setup().get();
		idle();
		wizard.add(activity);
		return activity;
	}

	/** Picks the device type at `position` in the wizard's grid and opens the location step. */
	LocationActivity locate(int position) {
		ChooseDevActivity choose = Robolectric.setupActivity(ChooseDevActivity.class);
		wizard.clear();
		wizard.add(choose);
		AdapterView<?> grid = (AdapterView<?>) choose.findViewById(R.id.choose_dev_gridView);
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, position);
		return next(choose, LocationActivity.class);
	}

	static void click(Activity activity, int id) {
		activity.findViewById(id).performClick();
		idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Hands `child`'s result to `parent`, as the system does when the child finishes. */
	static void returnResult(Activity parent, Activity child) {
		assertEquals(true, child.isFinishing());
		shadowOf(parent).receiveResult(child.getIntent(),
				shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
		idle();
	}

	/** Passes the last screen's result back up the wizard: each screen closes with result 1. */
	static void finishWizard() {
		for (int i = wizard.size() - 1; i > 0; i--) {
			assertEquals(1, shadowOf(wizard.get(i)).getResultCode());
			returnResult(wizard.get(i - 1), wizard.get(i));
		}
		assertEquals(1, shadowOf(wizard.get(0)).getResultCode());
		assertTrue(wizard.get(0).isFinishing());
	}

	/** Signs in as the stand-in cloud's ready account. */
	static void signIn() {
		new MyPreference(RuntimeEnvironment.getApplication()).commitStringValue("token", "T13800000000");
	}

	/** The ControlTable row of a serial as "name|devtype|ip|folder_id", or null. */
	static String row(String sn) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DBMeta.CONTROL_URI,
				new String[] { DBMeta.NAME, DBMeta.DEVTYPE, DBMeta.IP, DBMeta.FOLDER_ID }, DBMeta.SN + " = ?",
				new String[] { sn }, null);
		String row = c.moveToFirst() ? c.getString(0) + "|" + c.getString(1) + "|" + c.getString(2) + "|" + c.getInt(3) : null;
		c.close();
		return row;
	}

	/** The cloud stand-in's record of a device. */
	static JSONObject cloudDevice(String sn) throws Exception {
		return StandIns.state().getJSONObject("devices").getJSONObject(sn);
	}
}
