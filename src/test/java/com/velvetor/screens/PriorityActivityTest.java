/*
 * Drags the priority list's first row, PM2.5, below the last row and saves. The test checks that
 * the new order is published to the device through the cloud client and stored in preferences. A
 * CloudClient listener set up first collects publishes on the device's topic into a queue, which
 * is polled after the save. Before the real drag, a cancelled drag must leave the window count as
 * it was.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.velvetor.PriorityActivity;
import com.velvetor.R;
import com.velvetor.cloud.CloudClient;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class PriorityActivityTest extends ScreensTestBase {

	@Test
	public void draggedOrderIsSentToTheDeviceAndKept() throws Exception {
		// Holds up to four frames; add throws if a fifth arrives. The listener fills it from the
		// client's callbacks, and poll waits on it.
		final BlockingQueue<byte[]> frames = new ArrayBlockingQueue<byte[]>(4);
		new CloudClient(RuntimeEnvironment.getApplication()).setArrived(new CloudClient.PublishArrived() {
			public void publishArrived(String topic, byte[] code, int qos, boolean retained) {
				if (topic.equals("D0000PRIO1")) {
					frames.add(code);
				}
			}
		});
		// The listener and the topic list are set before getClientSocket, which must return true.
		CloudClient.SUB_TOPICS = new String[] { "D0000PRIO1" };
		assertTrue(CloudClient.getClientSocket());

		// The screen is for serial A0000PRIO1, and its frames are expected on D0000PRIO1.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PriorityActivity.class).putExtra("sn", "A0000PRIO1");
		PriorityActivity activity = Robolectric.buildActivity(PriorityActivity.class, intent).setup().get();
		ListView list = (ListView) activity.findViewById(R.id.scene_mode_listview);
		assertEquals("PM2.5", ((TextView) list.getChildAt(0).findViewById(R.id.list_name)).getText().toString());

		// drag the first row by its handle below the last one
		View handle = list.getChildAt(0).findViewById(R.id.drag_list_item_image);
		// The touch starts at the centre of the first row's drag handle. It ends one pixel above
		// the fifth row's bottom, so the drop falls inside the last row.
		float x = handle.getLeft() + handle.getWidth() / 2f, y = list.getChildAt(0).getHeight() / 2f;
		float end = list.getChildAt(4).getBottom() - 1;
		long t = SystemClock.uptimeMillis();
		// a drag cancelled (a parent taking the touch) takes its floating row away
		ShadowWindowManagerImpl windows = Shadow.extract(activity.getSystemService(Context.WINDOW_SERVICE));
		// Counts the open windows so that the cancelled drag can be checked to remove its floating
		// row.
		int views = windows.getViews().size();
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_CANCEL, x, y, 0));
		assertEquals(views, windows.getViews().size());
		list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, end, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, end, 0));
		// Lets the list's posted updates run before the new order is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("PM2.5", ((TextView) list.getChildAt(4).findViewById(R.id.list_name)).getText().toString());

		click(activity, R.id.save_textView);
		// Expects these exact bytes within 10 s. poll returns null on timeout, and the comparison
		// then fails.
		assertArrayEquals(new byte[] { 0x1D, 0x04, 0x32, 0, 0x33, 0, 0x34, 0, 0x35, 0, 0x31, 0 }, frames.poll(10, TimeUnit.SECONDS));
		// The order is saved under the device serial, with names joined by * and PM2.5 now last.
		assertEquals("二氧化碳*TVOC*温度*湿度*PM2.5", pref().getStringValue("A0000PRIO1"));
		assertTrue(activity.isFinishing());
	}
}
