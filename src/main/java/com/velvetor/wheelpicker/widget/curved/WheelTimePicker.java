/*
 * Lays out an hour wheel, a colon label and a minute wheel in one horizontal row, and reports the
 * pair as one time. Both wheels share the relay listener, which passes scroll-state and
 * scroll-step events straight on and, whenever either wheel settles, reports both wheels' current
 * indexes together with index -1. The constructor fills and adds the wheels, then moves them to
 * the device's current hour and minute; that move goes through setItemIndex, so the outer listener
 * hears nothing until a wheel is dragged.
 */
package com.velvetor.wheelpicker.widget.curved;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velvetor.wheelpicker.core.AbstractWheelPicker;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * An hour wheel (0-23) and a minute wheel (0-59) side by side, starting at the current time. When
 * either wheel settles, the listener gets onWheelSelected(-1, "H:M").
 */
public class WheelTimePicker extends LinearLayout {

	private CurvedWheel hourWheel;

	private CurvedWheel minuteWheel;

	private AbstractWheelPicker.OnWheelChangeListener listener;

	public WheelTimePicker(Context context) {
		this(context, null);
	}

	public WheelTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(HORIZONTAL);
		setGravity(Gravity.CENTER);
		hourWheel = wheel(context, 24);
		minuteWheel = wheel(context, 60);
		TextView colon = new TextView(context);
		colon.setText(":");
		colon.setTextSize(22);
		// Zero width with weight 1 gives each wheel an equal share of the width left after the
		// colon.
		addView(hourWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		addView(colon);
		addView(minuteWheel, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
		Calendar now = Calendar.getInstance();
		// No listener can be set yet at this point, and setItemIndex does not call one anyway.
		setCurrentTime(now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
	}

	private CurvedWheel wheel(Context context, int count) {
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < count; i++) {
			// Labels are zero-padded ("00" to "59"), while each item's index equals its numeric
			// value, which setCurrentTime and the relay rely on.
			items.add(String.format("%02d", i));
		}
		CurvedWheel wheel = new CurvedWheel(context);
		wheel.setData(items);
		// relay is a field initializer, so it already holds its listener when the constructor body
		// calls this method.
		wheel.setOnWheelChangeListener(relay);
		return wheel;
	}

	/** Shows the given time, without telling the listener. */
	public void setCurrentTime(int hour, int minute) {
		// Each call also stops any fling or settling scroll the wheel has running.
		hourWheel.setItemIndex(hour);
		minuteWheel.setItemIndex(minute);
	}

	public void setOnWheelChangeListener(AbstractWheelPicker.OnWheelChangeListener listener) {
		this.listener = listener;
	}

	/** Passes both wheels' events on, with the pair of wheels as one time. */
	private AbstractWheelPicker.OnWheelChangeListener relay = new AbstractWheelPicker.OnWheelChangeListener() {

		@Override
		public void onWheelScrollStateChanged(int state) {
			if (listener != null) {
				listener.onWheelScrollStateChanged(state);
			}
		}

		@Override
		public void onWheelScrolling(float deltaX, float deltaY) {
			if (listener != null) {
				listener.onWheelScrolling(deltaX, deltaY);
			}
		}

		@Override
		public void onWheelSelected(int index, String data) {
			if (listener != null) {
				// Built from indexes, not labels, so hour 7 and minute 0 give "7:0" rather than
				// "07:00"; the settling wheel's own data argument is not used.
				listener.onWheelSelected(-1, hourWheel.getItemIndex() + ":" + minuteWheel.getItemIndex());
			}
		}
	};

	/** Draws the items as on a drum: smaller and fainter away from the middle. */
	private static class CurvedWheel extends AbstractWheelPicker {

		CurvedWheel(Context context) {
			super(context);
		}

		@Override
		protected void drawItem(Canvas canvas, String text, float x, float y, float distance, boolean current) {
			// The factor stays above zero at the edge: distance 0 gives cos(0) = 1, distance 1
			// gives cos(0.45π) ≈ 0.156.
			float scale = (float) Math.cos(distance * Math.PI / 2 * 0.9);
			// Set before setAlpha because setColor also replaces the alpha; scale 1 then gives
			// alpha 255, scale 0.156 gives about 104.
			paint.setColor(current ? Color.rgb(0x1E, 0x88, 0xE5) : Color.GRAY);
			paint.setAlpha((int) (255 * (0.3f + 0.7f * scale)));
			canvas.save();
			// Scaling about (x, y) squashes the item vertically around its own centre, leaving its
			// width unchanged.
			canvas.scale(1, scale, x, y);
			// Shifting the baseline by half of ascent plus descent centres the glyphs vertically
			// on y.
			canvas.drawText(text, x, y - (paint.ascent() + paint.descent()) / 2, paint);
			canvas.restore();
		}
	}
}
