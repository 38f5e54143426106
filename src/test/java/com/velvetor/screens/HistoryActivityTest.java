/*
 * Checks the sensor history screen, which is started with a sensor serial and draws four charts of
 * that sensor's history. Drawing onto a shadow canvas in legacy graphics mode records the circles
 * and texts, and draw and textX read them back. The test compares the charts with the same history
 * fetched straight from the stub. It then taps the first point and checks the value label and the
 * enlarged circle.
 */
package com.velvetor.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.velvetor.HistoryActivity;
import com.velvetor.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY)
public class HistoryActivityTest extends ScreensTestBase {

	/** What the chart draws now. */
	private static ShadowCanvas draw(View chart) {
		// Each call draws onto a fresh canvas, so the shadow's history holds only this one draw.
		Canvas canvas = new Canvas(Bitmap.createBitmap(chart.getWidth(), chart.getHeight(), Bitmap.Config.ARGB_8888));
		chart.draw(canvas);
		return shadowOf(canvas);
	}

	/** The x where the chart drew this text, or null. */
	private static Float textX(ShadowCanvas canvas, String text) {
		for (int i = 0; i < canvas.getTextHistoryCount(); i++) {
			// The first matching text wins. The return type is Float, so an absent text gives null
			// rather than a coordinate.
			if (canvas.getDrawnTextEvent(i).text.equals(text)) {
				return canvas.getDrawnTextEvent(i).x;
			}
		}
		return null;
	}

	@Test
	public void chartsTheSensorHistoryAndShowsATappedValue() throws Exception {
		// The weather panel's history button opens it for the bound sensor.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryActivity.class).putExtra("sn", "00124B000949F312");
		HistoryActivity activity = Robolectric.buildActivity(HistoryActivity.class, intent).setup().get();
		final View chart1 = activity.findViewById(R.id.chart1);
		waitFor(new Condition() {
			public boolean holds() {
				// A chart draws no circles until the history has arrived, so the first circle
				// means the data is in.
				return draw(chart1).getCirclePaintHistoryCount() > 0;
			}
		});
		// The history for the same serial fetched straight from the stub with mode=1. Its first
		// sample gives the expected time label and PM25 value.
		JSONObject first = http("http://airservice.example/velvetor/getBWSensorHistory/00124B000949F312?mode=1", null)
				.getJSONObject("msg").getJSONArray("Datas").getJSONObject(0);
		for (int chart : new int[] { R.id.chart1, R.id.chart2, R.id.chart3, R.id.chart4 }) {
			// the 11 samples within the viewport 0..100, each a filled and a stroked circle
			assertEquals(22, draw(activity.findViewById(chart)).getCirclePaintHistoryCount());
			// only the sensor's own samples, all under 100, so the y axis ends at 150
			assertNotNull(textX(draw(activity.findViewById(chart)), "150"));
		}
		ShadowCanvas before = draw(chart1);
		assertNotNull(textX(before, first.getString("postTime")));
		String value = String.valueOf(first.getInt("PM25"));
		ShadowCanvas.CirclePaintHistoryEvent point = before.getDrawnCircle(0);
		Float shown = textX(before, value);
		// Before the tap, the value's label is either not drawn or not at the first point's x.
		assertTrue(shown == null || shown != point.centerX);

		long t = SystemClock.uptimeMillis();
		// A down and an up at the first circle's centre, 50 ms apart, make a tap.
		chart1.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, point.centerX, point.centerY, 0));
		chart1.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, point.centerX, point.centerY, 0));
		ShadowCanvas after = draw(chart1);
		// After the tap, the value is drawn at that point's x within half a pixel, and the first
		// circle's radius has doubled.
		assertEquals(point.centerX, textX(after, value), 0.5f);
		assertEquals(2 * point.radius, after.getDrawnCircle(0).radius, 0.01f);
	}
}
