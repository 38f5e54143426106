/*
 * Tracks a downward drag that begins while the first row is visible and no refresh is running,
 * showing a status line in a non-selectable header row while the finger travels down. Letting go
 * after more than twice the status line's height sets refreshing. Refreshing keeps the header
 * visible and blocks new pulls until onRefreshComplete() clears it. Every event still reaches
 * ListView's own handling, so the list scrolls as usual.
 */
package com.velvetor.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A feedback list that is pulled down at its top to refresh. While refreshing it shows a header
 * line, until the owner calls onRefreshComplete().
 */
public class AutoFeedbackListView extends ListView {

	private TextView headerTextView;
	/**
	 * -1 means no pull is being tracked; any other value is the y where the qualifying touch went
	 * down.
	 */
	private float startY = -1;
	private boolean refreshing;

	public AutoFeedbackListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LinearLayout header = new LinearLayout(context);
		headerTextView = new TextView(context);
		headerTextView.setGravity(Gravity.CENTER);
		// 12 dp converted to pixels; for example, 24 px at density 2.
		int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
		headerTextView.setPadding(0, padding, 0, padding);
		headerTextView.setVisibility(View.GONE);
		header.addView(headerTextView, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		addHeaderView(header, null, false);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		// Distance travelled since the tracked touch went down, or 0 when none is tracked; only
		// MOVE, UP and CANCEL use it.
		float pull = startY < 0 ? 0 : ev.getY() - startY;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 && !refreshing ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY >= 0) {
				headerTextView.setVisibility(pull > 0 ? View.VISIBLE : View.GONE);
				headerTextView.setText(pull > headerTextView.getHeight() * 2 ? "松开刷新" : "下拉刷新");
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// A height of 0 means the header has not been laid out yet, so a release before it is
			// measured never starts a refresh.
			if (startY >= 0 && headerTextView.getHeight() > 0 && pull > headerTextView.getHeight() * 2) {
				refreshing = true;
				headerTextView.setText("正在刷新…");
			} else if (!refreshing) {
				headerTextView.setVisibility(View.GONE);
			}
			startY = -1;
			break;
		}
		return super.onTouchEvent(ev);
	}

	/** Ends the refresh and hides the header. */
	public void onRefreshComplete() {
		refreshing = false;
		headerTextView.setVisibility(View.GONE);
	}
}
