package com.velvetor.customView;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ListView;

/**
 * A ListView of SliderView rows. A sideways swipe goes to the touched row instead of the list, and
 * touching another row closes the one left open.
 */
public class SilderListView extends ListView {

	private SliderView touchedRow;

	private SliderView openRow;

	private float downX, downY;

	private boolean swiping;

	private int touchSlop;

	public SilderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			downX = ev.getX();
			downY = ev.getY();
			swiping = false;
			int position = pointToPosition((int) downX, (int) downY);
			View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
			touchedRow = row instanceof SliderView ? (SliderView) row : null;
			if (openRow != null && openRow != touchedRow) {
				openRow.shrink();
				openRow = null;
			}
			if (touchedRow != null) {
				touchedRow.onRequireTouchEvent(ev);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			float dx = Math.abs(ev.getX() - downX);
			float dy = Math.abs(ev.getY() - downY);
			if (!swiping && touchedRow != null && dx > touchSlop && dx > dy) {
				// The row takes the gesture; the list and the row's children see it cancelled.
				swiping = true;
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.dispatchTouchEvent(cancel);
				cancel.recycle();
			} else if (!swiping && dy > touchSlop) {
				touchedRow = null;
			}
			break;
		default:
			break;
		}
		if (!swiping) {
			return super.dispatchTouchEvent(ev);
		}
		touchedRow.onRequireTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			swiping = false;
			openRow = touchedRow.isOpen() ? touchedRow : null;
		}
		return true;
	}
}
