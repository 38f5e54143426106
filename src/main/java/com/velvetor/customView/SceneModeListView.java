/*
 * A ListView whose rows can be reordered by dragging a handle view. A touch-down on a row's
 * drag_list_item_image area snapshots the row into a bitmap and floats it in a separate window.
 * onTouchEvent then moves that image, tracks the row under its centre and scrolls near the edges.
 * On release it moves the entry in AppControlVariables.modeFunctionList and refreshes the adapter.
 * The fields set on touch-down are read by onDrag and onDrop, so those two only make sense after a
 * drag has started.
 */
package com.velvetor.customView;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ListView;

import com.velvetor.R;
import com.velvetor.adapter.ListAdapter;
import com.velvetor.util.AppControlVariables;

/**
 * 可拖动的ListView
 */
public class SceneModeListView extends ListView {
	private WindowManager windowManager;
	private WindowManager.LayoutParams windowParams;
	private int dragPosition;
	private int dragSrcPosition;
	/**
	 * Distance from the touched row's top to the finger, so the floating image keeps the same grip
	 * as it moves.
	 */
	private int dragPoint;
	/**
	 * Raw screen y minus list-local y, which is the list's top on screen; adding it to a local y
	 * places the overlay window.
	 */
	private int dragOffset;
	private ImageView dragImageView;
	private int scaledTouchSlop;
	/**
	 * A local y above upScrollBounce or below downScrollBounce makes onDrag scroll.
	 */
	private int upScrollBounce;
	private int downScrollBounce;
	private int[] location;
	private ImageView imageView;
	private int itemHeight;

	public SceneModeListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		scaledTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		imageView = new ImageView(context);
		location = new int[2];
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean flag = false;
		final int action = ev.getAction();
		if (action == MotionEvent.ACTION_DOWN) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			// Both start at the touched row; dragSrcPosition stays fixed while dragPosition
			// follows the finger.
			dragPosition = dragSrcPosition = pointToPosition(x, y);
			if (dragPosition == INVALID_POSITION) {
				return super.onInterceptTouchEvent(ev);
			}

			View itemView = getChildAt(dragPosition
					- getFirstVisiblePosition());
			itemHeight = itemView.getHeight();
			dragPoint = y - itemView.getTop();
			dragOffset = (int) (ev.getRawY() - y);
			View dragHandle = itemView
					.findViewById(R.id.drag_list_item_image);
			// A drag starts only when the touch lies at or right of the handle's left edge less 3
			// pixels; rows without a handle are never dragged.
			if (dragHandle != null && x > dragHandle.getLeft() - 3) {
				// Example: list height 800, touch y 100 and slop 16 give upScrollBounce = min(84,
				// 200) = 84 and downScrollBounce = max(116, 600) = 600, so scrolling starts near
				// the edges but never at the starting point.
				upScrollBounce = Math.min(y - scaledTouchSlop,
						getHeight() / 4);
				downScrollBounce = Math.max(y + scaledTouchSlop,
						getHeight() * 3 / 4);
				itemView.setDrawingCacheEnabled(true);
				Bitmap bm = Bitmap.createBitmap(itemView.getDrawingCache());
				startDrag(bm, itemView);

			}
			// Touch-down is never intercepted, so rows still receive it; a started drag shows up
			// in onTouchEvent through dragImageView.
			flag = false;
		} else {
			flag = super.onInterceptTouchEvent(ev);
		}
		return flag;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean flag = true;
		// While an overlay exists every event is consumed here, which keeps the list's own
		// scrolling out of the drag.
		if (dragImageView != null && dragPosition != INVALID_POSITION) {
			int y;
			int action = ev.getAction();
			switch (action) {
			case MotionEvent.ACTION_UP:
				y = (int) ev.getY();
				stopDrag();
				onDrop(y);
				break;
			case MotionEvent.ACTION_MOVE:
				y = (int) ev.getY();
				onDrag(y);
				break;
			case MotionEvent.ACTION_CANCEL:
				stopDrag();
				break;
			}
		} else {
			flag = super.onTouchEvent(ev);
		}
		return flag;
	}

	/**
	 * 开始拖动
	 */
	public void startDrag(Bitmap bm, View itemView) {
		// Removes any earlier overlay so only one floating image is attached.
		stopDrag();
		itemView.getLocationOnScreen(location);
		windowParams = new WindowManager.LayoutParams();
		windowParams.gravity = Gravity.TOP | Gravity.LEFT;
		windowParams.x = location[0];
		windowParams.y = location[1];
		windowParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
		windowParams.height = WindowManager.LayoutParams.WRAP_CONTENT;
		// Not focusable and not touchable, so the overlay never takes input and moves keep
		// reaching this list.
		windowParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
		windowParams.format = PixelFormat.TRANSLUCENT;
		windowParams.windowAnimations = 0;
		imageView.setImageBitmap(bm);
		windowManager.addView(imageView, windowParams);
		dragImageView = imageView;
	}

	/**
	 * 停止拖动
	 */
	public void stopDrag() {
		if (dragImageView != null) {
			windowManager.removeView(dragImageView);
			dragImageView = null;
		}
	}

	/**
	 * 拖动中
	 */
	public void onDrag(int y) {
		if (dragImageView != null) {
			windowParams.alpha = 0.8f;
			// Converts to screen space: with dragPoint 20, list top at screen 150 and y 300, the
			// image top goes to 430.
			windowParams.y = y - dragPoint + dragOffset;
			windowManager.updateViewLayout(dragImageView, windowParams);
		}

		// 为了避免滑动到分割线的时候，返回-1的问题
		int tempPosition = pointToPosition(0, y - dragPoint + itemHeight / 2);
		// The probe is the dragged image's centre: y 300, dragPoint 20 and itemHeight 60 give 310;
		// a miss keeps the last valid row.
		if (tempPosition != INVALID_POSITION) {
			dragPosition = tempPosition;
		}

		// 滚动
		int scrollHeight = 0;
		if (y < upScrollBounce) {
			// A positive offset pushes the row down, bringing earlier rows into view; a negative
			// one does the opposite, 8 pixels per move event.
			scrollHeight = 8;
		} else if (y > downScrollBounce) {
			scrollHeight = -8;
		}
		if (scrollHeight != 0) {
			setSelectionFromTop(dragPosition,
					getChildAt(dragPosition - getFirstVisiblePosition())
							.getTop() + scrollHeight);
		}
	}

	/**
	 * 停止拖动的时候调用
	 */
	public void onDrop(int y) {
		int tempPosition = pointToPosition(0, y - dragPoint + itemHeight / 2);
		if (tempPosition != INVALID_POSITION) {
			dragPosition = tempPosition;
		}
		// Clamps to the first or last visible item when the centre is beyond the first or last
		// visible child.
		if (y - dragPoint + itemHeight / 2 < getChildAt(0).getTop()
				+ itemHeight / 2) {
			dragPosition = getFirstVisiblePosition();
		} else if (y - dragPoint + itemHeight / 2 > getChildAt(
				getChildCount() - 1).getTop() + itemHeight / 2) {
			dragPosition = getLastVisiblePosition();
		}

		// 数据交换
		if (dragSrcPosition != dragPosition) {
			// Set only when the order actually changes.
			AppControlVariables.dragFlag = true;
			ListAdapter tmpAdapter = (ListAdapter) getAdapter();
			// Removes and then inserts at the target index: [A, B, C, D] with source 1 and target
			// 3 gives [A, C, D, B]; the adapter must be com.velvetor.adapter.ListAdapter.
			String dataSrc = AppControlVariables.modeFunctionList.get(dragSrcPosition);
			AppControlVariables.modeFunctionList.remove(dragSrcPosition);
			AppControlVariables.modeFunctionList.add(dragPosition, dataSrc);
			tmpAdapter.notifyDataSetChanged();
		}
	}

}
