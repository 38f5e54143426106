package com.velvetor.customView;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Scroller;

import com.velvetor.R;

/**
 * A list row that slides left to reveal its button strip (rename_textView and delete) from
 * slide_view_merge. The row's own view goes into view_content; SilderListView hands it the
 * horizontal swipes.
 */
public class SliderView extends LinearLayout {

	private LinearLayout contentView;

	private View holder;

	private Scroller scroller;

	private float lastX;

	private boolean open;

	public SliderView(Context context) {
		super(context);
		setOrientation(HORIZONTAL);
		scroller = new Scroller(context);
		LayoutInflater.from(context).inflate(R.layout.slide_view_merge, this);
		contentView = (LinearLayout) findViewById(R.id.view_content);
		holder = findViewById(R.id.delet_holder);
	}

	/** Puts the row's item view into the content slot, as wide as the row. */
	public void setContentView(View view) {
		contentView.addView(view, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT));
	}

	/** Closes the button strip at once. */
	public void shrink() {
		scroller.forceFinished(true);
		scrollTo(0, 0);
		open = false;
	}

	/** True once a swipe has left the strip open. */
	public boolean isOpen() {
		return open;
	}

	/**
	 * Follows a horizontal swipe: the row moves with the finger, and on release it opens fully if
	 * more than half of the strip shows, else it closes.
	 */
	public void onRequireTouchEvent(MotionEvent event) {
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			scroller.forceFinished(true);
			lastX = x;
			break;
		case MotionEvent.ACTION_MOVE:
			int to = (int) (getScrollX() + lastX - x);
			scrollTo(Math.max(0, Math.min(to, holder.getWidth())), 0);
			lastX = x;
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int target = getScrollX() > holder.getWidth() / 2 ? holder.getWidth() : 0;
			open = target > 0;
			scroller.startScroll(getScrollX(), 0, target - getScrollX(), 0, 200);
			invalidate();
			break;
		default:
			break;
		}
	}

	@Override
	public void computeScroll() {
		if (scroller.computeScrollOffset()) {
			scrollTo(scroller.getCurrX(), 0);
			postInvalidate();
		}
	}
}
