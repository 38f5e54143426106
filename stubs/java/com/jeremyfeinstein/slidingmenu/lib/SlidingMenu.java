package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for SlidingMenu of the SlidingMenu library (jfeinstein10), which no registry serves.
 * It holds the menu behind the content: showMenu() slides the content off to the right and
 * uncovers the menu, showContent() slides it back. With the margin touch mode, a drag from the
 * left edge pulls the menu open. The shadow is drawn at the content's left edge, and the fade
 * darkens the uncovered menu the less it is open.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_MARGIN = 0;

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final Paint mFadePaint = new Paint();
	private final int mTouchSlop;
	private boolean mMenuShowing;
	/** How far the menu is open, 0 (content shown) to 1 (menu shown). */
	private float mOpen;
	private int mTouchModeAbove = -1;
	private float mDownX = -1;
	private Drawable mShadow;
	private int mShadowWidth;
	private boolean mFadeEnabled;
	private float mFadeDegree;
	private OnOpenListener mOpenListener;
	private OnClosedListener mClosedListener;

	public interface OnOpenListener {
		void onOpen();
	}

	public interface OnClosedListener {
		void onClosed();
	}

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		setOpen(0);
	}

	/** The menu always lies on the left, the one mode the app uses. */
	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int mode) {
		mTouchModeAbove = mode;
	}

	public void setShadowWidthRes(int resId) {
		mShadowWidth = getResources().getDimensionPixelSize(resId);
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadow = getResources().getDrawable(resId);
		invalidate();
	}

	public void setFadeEnabled(boolean enabled) {
		mFadeEnabled = enabled;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	/** Replaces the menu with the given layout. */
	public void setMenu(int layoutResId) {
		setMenu(LayoutInflater.from(getContext()).inflate(layoutResId, mBehind, false));
	}

	public void setMenu(View view) {
		mBehind.removeAllViews();
		mBehind.addView(view);
	}

	public void setContent(View view) {
		mAbove.removeAllViews();
		mAbove.addView(view);
	}

	public FrameLayout getContentFrame() {
		return mAbove;
	}

	public void showMenu() {
		setOpen(1);
		if (!mMenuShowing) {
			mMenuShowing = true;
			if (mOpenListener != null) {
				mOpenListener.onOpen();
			}
		}
	}

	public void showContent() {
		setOpen(0);
		if (mMenuShowing) {
			mMenuShowing = false;
			if (mClosedListener != null) {
				mClosedListener.onClosed();
			}
		}
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	public void setOnOpenListener(OnOpenListener listener) {
		mOpenListener = listener;
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mClosedListener = listener;
	}

	private void setOpen(float open) {
		mOpen = Math.max(0, Math.min(1, open));
		mAbove.setTranslationX(mOpen * getWidth());
		mBehind.setVisibility(mOpen > 0 ? View.VISIBLE : View.INVISIBLE);
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		mAbove.setTranslationX(mOpen * getWidth());
	}

	/** A drag that starts in the left margin while the content shows is taken to open the menu. */
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (mMenuShowing || mTouchModeAbove != TOUCHMODE_MARGIN) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownX = ev.getX() < getWidth() / 10f ? ev.getX() : -1;
			return false;
		case MotionEvent.ACTION_MOVE:
			return mDownX >= 0 && ev.getX() - mDownX > mTouchSlop;
		default:
			return false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDownX < 0 || getWidth() == 0) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			setOpen((ev.getX() - mDownX) / getWidth());
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mDownX = -1;
			if (mOpen > 0.5f) {
				showMenu();
			} else {
				showContent();
			}
			break;
		}
		return true;
	}

	@Override
	protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
		boolean more = super.drawChild(canvas, child, drawingTime);
		int edge = (int) mAbove.getTranslationX();
		if (child == mBehind && mFadeEnabled && mOpen < 1) {
			mFadePaint.setColor(0xFF000000);
			mFadePaint.setAlpha((int) (255 * mFadeDegree * (1 - mOpen)));
			canvas.drawRect(0, 0, edge, getHeight(), mFadePaint);
		} else if (child == mAbove && mShadow != null && edge > 0) {
			mShadow.setBounds(edge - mShadowWidth, 0, edge, getHeight());
			mShadow.draw(canvas);
		}
		return more;
	}
}
