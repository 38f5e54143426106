package com.velvetor.customView;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A ViewPager that turns to the next page every interval once startAutoScroll() is called. After
 * the last page it starts again at the first only when cycling, with the slide animation only
 * when border animation is on. The duration factor stretches each page slide.
 */
public class AutoScrollViewPager extends ViewPager {
	private static final int SCROLL = 0;
	private long interval = 1500;
	private double autoScrollDurationFactor = 1;
	private boolean borderAnimation = true;
	private boolean cycle = true;

	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			scrollOnce();
			sendEmptyMessageDelayed(SCROLL, interval);
		}
	};

	public AutoScrollViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		// ViewPager keeps its Scroller private; a slower one is put in its place.
		try {
			Field interpolator = ViewPager.class.getDeclaredField("sInterpolator");
			interpolator.setAccessible(true);
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			scroller.set(this, new FactorScroller(context, (Interpolator) interpolator.get(null)));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setInterval(long interval) {
		this.interval = interval;
	}

	public void setAutoScrollDurationFactor(double autoScrollDurationFactor) {
		this.autoScrollDurationFactor = autoScrollDurationFactor;
	}

	public void setBorderAnimation(boolean borderAnimation) {
		this.borderAnimation = borderAnimation;
	}

	public void setCycle(boolean cycle) {
		this.cycle = cycle;
	}

	public void startAutoScroll() {
		handler.removeMessages(SCROLL);
		handler.sendEmptyMessageDelayed(SCROLL, interval);
	}

	private void scrollOnce() {
		PagerAdapter adapter = getAdapter();
		if (adapter == null || adapter.getCount() < 2) {
			return;
		}
		int next = getCurrentItem() + 1;
		if (next < adapter.getCount()) {
			setCurrentItem(next, true);
		} else if (cycle) {
			setCurrentItem(0, borderAnimation);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		handler.removeMessages(SCROLL);
		super.onDetachedFromWindow();
	}

	private class FactorScroller extends Scroller {
		FactorScroller(Context context, Interpolator interpolator) {
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration) {
			super.startScroll(startX, startY, dx, dy, (int) (duration * autoScrollDurationFactor));
		}
	}
}
