/*
 * Checks that a drag on the device list's AutoListView fires onRefresh only when it is long
 * enough, and not again until onRefreshComplete. The list comes from inflating the real layout,
 * and the listener counts its calls in a field.
 */
package com.velvetor.customView;

import static org.junit.Assert.assertEquals;

import android.view.LayoutInflater;
import android.view.MotionEvent;

import com.velvetor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list's pull-to-refresh, on the list of dev_list_fragment. */
@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {
	/**
	 * JUnit makes a new instance for each test method, so the count starts at zero.
	 */
	private int refreshes;

	@Test
	public void pullPastTheHeaderRefreshesOnceUntilComplete() {
		AutoListView listView = (AutoListView) LayoutInflater.from(RuntimeEnvironment.getApplication())
				.inflate(R.layout.dev_list_fragment, null).findViewById(R.id.dev_listView);
		listView.setOnRefreshListener(new AutoListView.OnRefreshListener() {
			@Override
			public void onRefresh() {
				refreshes++;
			}
		});
		pull(listView, 30);
		assertEquals("a short pull does not refresh", 0, refreshes);
		pull(listView, 600);
		assertEquals(1, refreshes);
		pull(listView, 600);
		assertEquals("no second refresh while refreshing", 1, refreshes);
		listView.onRefreshComplete();
		pull(listView, 600);
		assertEquals(2, refreshes);
	}

	/**
	 * Sends down, move and up at x 10, with the finger going from y 10 to 10 + distance; a
	 * distance of 600 ends at y 610, while 30 ends at y 40.
	 */
	private static void pull(AutoListView listView, float distance) {
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 10 + distance, 0));
		listView.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 10 + distance, 0));
	}
}
