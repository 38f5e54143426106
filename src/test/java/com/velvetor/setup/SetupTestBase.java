package com.velvetor.setup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.AdapterView;
import android.widget.TextView;

import com.velvetor.ChooseDevActivity;
import com.velvetor.LocationActivity;
import com.velvetor.R;

import org.robolectric.Robolectric;

/** Walks the setup wizard as the app starts it: ChooseDevActivity, LocationActivity, ... */
abstract class SetupTestBase {
	ChooseDevActivity choose;

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Idles the main looper until the condition holds, for up to 20 s. */
	static void waitFor(String what, Condition condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < deadline) {
			idle();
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
		return activity;
	}

	/** Picks the device type at `position` in the wizard's grid and opens the location step. */
	LocationActivity locate(int position) {
		choose = Robolectric.setupActivity(ChooseDevActivity.class);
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
}
