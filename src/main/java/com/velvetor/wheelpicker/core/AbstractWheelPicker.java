package com.velvetor.wheelpicker.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Scroller;

import java.util.ArrayList;
import java.util.List;

/**
 * A vertical wheel of text items. It scrolls by drag and fling, settles on the nearest item and
 * reports it; subclasses draw the items.
 */
public abstract class AbstractWheelPicker extends View {

	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;
	public static final int SCROLL_STATE_SCROLLING = 2;

	/** Hears the wheel's scroll state, each scroll step and the item it settles on. */
	public interface OnWheelChangeListener {
		void onWheelScrollStateChanged(int state);

		void onWheelScrolling(float deltaX, float deltaY);

		void onWheelSelected(int index, String data);
	}

	/** Items shown above and below the selected one. */
	protected static final int HALF_VISIBLE = 2;

	protected List<String> data = new ArrayList<String>();

	protected Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/** Height of one item in pixels. */
	protected float itemHeight;

	/** Scroll position in pixels: item i sits in the middle at offset i * itemHeight. */
	protected float offset;

	private int itemIndex;

	private int state = SCROLL_STATE_IDLE;

	private float lastY;

	private Scroller scroller;

	private VelocityTracker tracker;

	private int minFling, maxFling;

	private OnWheelChangeListener listener;

	/** Steps the fling or settling scroll, one frame at a time. */
	private Runnable animator = new Runnable() {
		@Override
		public void run() {
			if (scroller.computeScrollOffset()) {
				moveTo(scroller.getCurrY());
				postDelayed(this, 16);
			} else {
				settle();
			}
		}
	};

	public AbstractWheelPicker(Context context) {
		this(context, null);
	}

	public AbstractWheelPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 22,
				getResources().getDisplayMetrics()));
		itemHeight = Math.round(paint.getTextSize() * 2);
		scroller = new Scroller(context);
		ViewConfiguration configuration = ViewConfiguration.get(context);
		minFling = configuration.getScaledMinimumFlingVelocity();
		maxFling = configuration.getScaledMaximumFlingVelocity();
	}

	public void setData(List<String> data) {
		this.data = data;
		setItemIndex(0);
	}

	/** Shows the item at index in the middle, without telling the listener. */
	public void setItemIndex(int index) {
		scroller.forceFinished(true);
		removeCallbacks(animator);
		itemIndex = index;
		offset = index * itemHeight;
		invalidate();
	}

	public int getItemIndex() {
		return itemIndex;
	}

	public void setOnWheelChangeListener(OnWheelChangeListener listener) {
		this.listener = listener;
	}

	/** Draws one item centred at (x, y); distance runs from 0 in the middle to 1 at the edge. */
	protected abstract void drawItem(Canvas canvas, String text, float x, float y, float distance, boolean current);

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		float width = 0;
		for (String text : data) {
			width = Math.max(width, paint.measureText(text));
		}
		setMeasuredDimension(resolveSize((int) (width + itemHeight), widthMeasureSpec),
				resolveSize((int) (itemHeight * (HALF_VISIBLE * 2 + 1)), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float centerY = getHeight() / 2f;
		float half = Math.max(centerY, 1);
		int middle = Math.round(offset / itemHeight);
		for (int i = middle - HALF_VISIBLE - 1; i <= middle + HALF_VISIBLE + 1; i++) {
			if (i < 0 || i >= data.size()) {
				continue;
			}
			float y = centerY + i * itemHeight - offset;
			float distance = Math.min(1, Math.abs(y - centerY) / half);
			drawItem(canvas, data.get(i), getWidth() / 2f, y, distance, i == middle);
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (tracker == null) {
			tracker = VelocityTracker.obtain();
		}
		tracker.addMovement(event);
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scroller.forceFinished(true);
			removeCallbacks(animator);
			lastY = event.getY();
			setState(SCROLL_STATE_DRAGGING);
			break;
		case MotionEvent.ACTION_MOVE:
			moveTo(offset + lastY - event.getY());
			lastY = event.getY();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			tracker.computeCurrentVelocity(1000, maxFling);
			float velocity = tracker.getYVelocity();
			tracker.recycle();
			tracker = null;
			if (Math.abs(velocity) > minFling) {
				setState(SCROLL_STATE_SCROLLING);
				scroller.fling(0, (int) offset, 0, (int) -velocity, 0, 0, 0, maxOffset());
				post(animator);
			} else {
				settle();
			}
			break;
		default:
			break;
		}
		return true;
	}

	private int maxOffset() {
		return (int) (Math.max(0, data.size() - 1) * itemHeight);
	}

	private void moveTo(float to) {
		float from = offset;
		offset = Math.max(0, Math.min(to, maxOffset()));
		if (listener != null && offset != from) {
			listener.onWheelScrolling(0, from - offset);
		}
		invalidate();
	}

	/** Scrolls to the nearest item, then selects it. */
	private void settle() {
		int index = Math.round(offset / itemHeight);
		int target = (int) (index * itemHeight);
		if ((int) offset != target) {
			setState(SCROLL_STATE_SCROLLING);
			scroller.startScroll(0, (int) offset, 0, target - (int) offset, 200);
			post(animator);
			return;
		}
		offset = target;
		itemIndex = index;
		invalidate();
		setState(SCROLL_STATE_IDLE);
		if (listener != null && index < data.size()) {
			listener.onWheelSelected(index, data.get(index));
		}
	}

	private void setState(int state) {
		if (this.state != state) {
			this.state = state;
			if (listener != null) {
				listener.onWheelScrollStateChanged(state);
			}
		}
	}
}
