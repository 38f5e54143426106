package com.velvetor.customView;

import static org.junit.Assert.assertEquals;

import android.view.MotionEvent;
import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CircleViewTest {
	private int reported = -1;

	private void touch(CircleView view, int action, float x, float y) {
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, x, y, 0));
	}

	/** A 600 px dial: centre 300, outer radius 180; steps of 6 degrees from -30 (lower left). */
	@Test
	public void touchOnTheDialReportsTheLevel() {
		CircleView view = new CircleView(RuntimeEnvironment.getApplication());
		view.setOnLevelStatusListener(new CircleView.OnLevelStatusListener() {
			@Override
			public void onLevelStatusChanged(int level) {
				reported = level;
			}
		});
		int spec = MeasureSpec.makeMeasureSpec(600, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		view.layout(0, 0, 600, 600);

		// Straight left of the centre is 0 degrees: the last step below it is step 4, shown as 14.
		touch(view, MotionEvent.ACTION_DOWN, 200, 300);
		assertEquals(4, view.getValue());
		assertEquals(14, reported);

		// Moving to the lower right end of the scale gives the top step, 40 (shown as 50).
		touch(view, MotionEvent.ACTION_MOVE, 300 + 150 * (float) Math.cos(Math.toRadians(31)),
				300 + 150 * (float) Math.sin(Math.toRadians(31)));
		assertEquals(40, view.getValue());
		assertEquals(50, reported);

		// A touch beyond the dial leaves the level as it is.
		touch(view, MotionEvent.ACTION_MOVE, 300, 560);
		assertEquals(40, view.getValue());
	}
}
