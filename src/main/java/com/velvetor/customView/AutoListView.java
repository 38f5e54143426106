package com.velvetor.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.velvetor.R;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SilderListView (its SliderView rows swipe open) whose first row is a pull-to-refresh header
 * (pull_to_refresh_header), so list positions are one more than data positions. Pulled down from
 * the top past the header's height and let go, it shows the refreshing state and calls
 * OnRefreshListener.onRefresh(); onRefreshComplete() hides the header again and notes the time.
 */
public class AutoListView extends SilderListView {
	private static final int DONE = 0, PULL = 1, RELEASE = 2, REFRESHING = 3;
	/** The header follows a third of the finger's travel. */
	private static final int RATIO = 3;
	private View header;
	private TextView tipTextView, lastUpdateTextView;
	private ProgressBar refreshingBar;
	private int headerHeight;
	private int state = DONE;
	private float startY = -1;
	private OnRefreshListener onRefreshListener;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public AutoListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		header = LayoutInflater.from(context).inflate(R.layout.pull_to_refresh_header, this, false);
		tipTextView = (TextView) header.findViewById(R.id.tip);
		lastUpdateTextView = (TextView) header.findViewById(R.id.lastUpdate);
		refreshingBar = (ProgressBar) header.findViewById(R.id.refreshing);
		header.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		headerHeight = header.getMeasuredHeight();
		addHeaderView(header, null, false);
		setState(DONE);
	}

	public void setOnRefreshListener(OnRefreshListener onRefreshListener) {
		this.onRefreshListener = onRefreshListener;
	}

	/** Ends the refreshing state: hides the header and notes the time of the update. */
	public void onRefreshComplete() {
		lastUpdateTextView.setText(getContext().getString(R.string.lastUpdateTime,
				new SimpleDateFormat("HH:mm:ss").format(new Date())));
		setState(DONE);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (state == REFRESHING) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			startY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startY < 0 && getFirstVisiblePosition() == 0) {
				startY = ev.getY();
			}
			int pull = startY < 0 ? 0 : (int) (ev.getY() - startY) / RATIO;
			if (pull > 0) {
				header.setPadding(0, pull - headerHeight, 0, 0);
				setState(pull >= headerHeight ? RELEASE : PULL);
				return true;
			}
			if (state != DONE) {
				setState(DONE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			startY = -1;
			if (state == RELEASE) {
				setState(REFRESHING);
				if (onRefreshListener != null) {
					onRefreshListener.onRefresh();
				}
				return true;
			}
			if (state == PULL) {
				setState(DONE);
				return true;
			}
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setState(int newState) {
		state = newState;
		refreshingBar.setVisibility(state == REFRESHING ? View.VISIBLE : View.GONE);
		switch (state) {
		case DONE:
			header.setPadding(0, -headerHeight, 0, 0);
			break;
		case PULL:
			tipTextView.setText(R.string.pull_to_refresh);
			break;
		case RELEASE:
			tipTextView.setText(R.string.release_to_refresh);
			break;
		case REFRESHING:
			header.setPadding(0, 0, 0, 0);
			tipTextView.setText(R.string.wait);
			break;
		}
	}
}
