/*
 * Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib), which no registry
 * here serves. The behind view lies over the activity's content, hidden until toggle() shows it;
 * the content's edge stays visible by the behind offset, and a tap there hides the menu again.
 * Setters that only shape the look keep their values.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
	public static final int LEFT = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;

	public interface OnOpenedListener {
		void onOpened();
	}

	public interface OnCloseListener {
		void onClose();
	}

	private View mMenu;
	private int mBehindOffset;
	private int mMode = LEFT;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private float mFadeDegree;
	private int mTouchModeAbove = TOUCHMODE_FULLSCREEN;
	private float mBehindScrollScale;
	private OnOpenedListener mOpenedListener;
	private OnCloseListener mCloseListener;

	public SlidingMenu(Context context) {
		super(context);
		setVisibility(GONE);
	}

	public void setMenu(View menu) {
		removeAllViews();
		mMenu = menu;
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		applyBehindOffset();
	}

	public void setBehindOffsetRes(int resID) {
		mBehindOffset = getResources().getDimensionPixelSize(resID);
		applyBehindOffset();
	}

	private void applyBehindOffset() {
		if (mMenu != null) {
			((LayoutParams) mMenu.getLayoutParams()).rightMargin = mBehindOffset;
			mMenu.requestLayout();
		}
	}

	public boolean isMenuShowing() {
		return getVisibility() == VISIBLE;
	}

	/**
	 * Shows or hides at once with no slide, where the library animates the content aside.
	 */
	public void toggle() {
		if (isMenuShowing()) {
			setVisibility(GONE);
			if (mCloseListener != null) {
				mCloseListener.onClose();
			}
		} else {
			setVisibility(VISIBLE);
			if (mOpenedListener != null) {
				mOpenedListener.onOpened();
			}
		}
	}

	/** The content under the menu takes no touches; a tap on its visible edge closes the menu. */
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getActionMasked() == MotionEvent.ACTION_UP && event.getX() >= mMenu.getRight()) {
			toggle();
		}
		return true;
	}

	public void setOnOpenedListener(OnOpenedListener listener) {
		mOpenedListener = listener;
	}

	public void setOnCloseListener(OnCloseListener listener) {
		mCloseListener = listener;
	}

	public void setMode(int mode) {
		// Stored only: the menu always lies at the left whatever the mode, unlike the library's
		// RIGHT mode.
		mMode = mode;
	}

	public void setShadowWidthRes(int resID) {
		mShadowWidth = getResources().getDimensionPixelSize(resID);
	}

	public void setShadowDrawable(Drawable d) {
		mShadowDrawable = d;
	}

	public void setFadeDegree(float degree) {
		mFadeDegree = degree;
	}

	public void setTouchModeAbove(int touchMode) {
		// Stored only: no drag ever opens this menu, where the library's touch modes open it with
		// a swipe.
		mTouchModeAbove = touchMode;
	}

	public void setBehindScrollScale(float scale) {
		mBehindScrollScale = scale;
	}
}
