/*
 * Implements a sideways-swipe list row in a FrameLayout with two children. Touch handling decides
 * whether a gesture is a drag: dispatchTouchEvent records where the finger went down,
 * onInterceptTouchEvent and startDrag take over a sideways move, and onTouchEvent moves the
 * surface and lets release pick open or closed. All movement goes through setSurfaceLeft, which
 * lays both children out at once without animation. startMove and settle tell the listeners when
 * the row leaves and reaches a resting place. open and close do the same without a touch.
 */
package com.dorsavik.android.tinitell.adapter.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.FrameLayout;

import com.dorsavik.android.tinitell.adapter.enums.DragEdge;
import com.dorsavik.android.tinitell.adapter.enums.ShowMode;
import com.dorsavik.android.tinitell.adapter.listener.SwipeListener;

import java.util.ArrayList;
import java.util.List;

/**
 * A list row that slides its surface aside to show the views under it. The first child is the
 * bottom view, the second the surface. Dragging the surface away from the drag edge opens the
 * row; let go past half the bottom view's width it opens fully, otherwise it closes again. A tap
 * that is no drag reaches the list's item click.
 */
public class ZSwipeItem extends FrameLayout {

	/**
	 * Listeners are called in the order they were added, for every event.
	 */
	private final List<SwipeListener> mSwipeListeners = new ArrayList<SwipeListener>();
	/**
	 * The system touch slop in pixels; a sideways move must go past it before it counts as a drag.
	 */
	private final int mTouchSlop;
	private DragEdge mDragEdge = DragEdge.Right;
	private ShowMode mShowMode = ShowMode.PullOut;
	/** Left of the surface: 0 when closed, getOpenLeft() when open. */
	private int mSurfaceLeft;
	private float mDownX, mDownY;
	/**
	 * The surface's position at the down event, so a drag that starts on an open row continues
	 * from the open position instead of jumping back to 0.
	 */
	private int mStartLeft;
	private boolean mDragging;
	/**
	 * A tracker is obtained for each gesture and recycled on up or cancel.
	 */
	private VelocityTracker mVelocityTracker;

	public ZSwipeItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setDragEdge(DragEdge dragEdge) {
		mDragEdge = dragEdge;
		requestLayout();
	}

	public void setShowMode(ShowMode showMode) {
		mShowMode = showMode;
		requestLayout();
	}

	public void addSwipeListener(SwipeListener listener) {
		mSwipeListeners.add(listener);
	}

	public void removeAllSwipeListener() {
		mSwipeListeners.clear();
	}

	public void open() {
		moveTo(getOpenLeft());
	}

	public void close() {
		moveTo(0);
	}

	private View getBottomView() {
		return getChildAt(0);
	}

	private View getSurfaceView() {
		return getChildAt(1);
	}

	/** The surface moves right when dragged from the left edge, left otherwise. */
	private int getOpenLeft() {
		// Example: a bottom view 120 pixels wide gives 120 when dragged from the left edge and
		// -120 when dragged from the right.
		int width = getBottomView().getMeasuredWidth();
		return mDragEdge == DragEdge.Left ? width : -width;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		layoutChildren(right - left, bottom - top);
	}

	private void layoutChildren(int width, int height) {
		View bottom = getBottomView();
		int bottomWidth = bottom.getMeasuredWidth();
		int bottomLeft;
		if (mShowMode == ShowMode.PullOut) {
			// PullOut keeps the bottom view attached to the surface's edge. Example: a row 400
			// wide, a bottom view 120 wide, the right edge and a surface at -60 give a bottom view
			// from 340 to 460, of which 340 to 400 shows.
			bottomLeft = mDragEdge == DragEdge.Left ? mSurfaceLeft - bottomWidth : mSurfaceLeft + width;
		} else {
			// In any other show mode the bottom view stays fixed at its edge, for example from 280
			// to 400, and the surface slides off it.
			bottomLeft = mDragEdge == DragEdge.Left ? 0 : width - bottomWidth;
		}
		bottom.layout(bottomLeft, 0, bottomLeft + bottomWidth, height);
		getSurfaceView().layout(mSurfaceLeft, 0, mSurfaceLeft + width, height);
	}

	private void setSurfaceLeft(int left) {
		mSurfaceLeft = left;
		// The children are placed here directly rather than through requestLayout, so the surface
		// follows the finger on the same frame.
		layoutChildren(getWidth(), getHeight());
		invalidate();
		for (SwipeListener l : mSwipeListeners) {
			l.onUpdate(this, left, 0);
		}
	}

	private void moveTo(int target) {
		// A move to where the surface already is sends no events at all.
		if (mSurfaceLeft != target) {
			startMove();
			settle(target);
		}
	}

	/** The surface leaves its resting place: closed (0) or open. */
	private void startMove() {
		for (SwipeListener l : mSwipeListeners) {
			// Only the exact closed position 0 counts as closed; any other position, even half
			// open, reports a start of closing.
			if (mSurfaceLeft == 0) {
				l.onStartOpen(this);
			} else {
				l.onStartClose(this);
			}
		}
	}

	private void settle(int target) {
		setSurfaceLeft(target);
		for (SwipeListener l : mSwipeListeners) {
			if (target == 0) {
				l.onClose(this);
			} else {
				l.onOpen(this);
			}
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mVelocityTracker == null) {
			mVelocityTracker = VelocityTracker.obtain();
		}
		mVelocityTracker.addMovement(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			// The down position is stored before super dispatches the event, so
			// onInterceptTouchEvent and onTouchEvent measure moves from it.
			mDownX = ev.getX();
			mDownY = ev.getY();
			mStartLeft = mSurfaceLeft;
			mDragging = false;
		}
		boolean handled = super.dispatchTouchEvent(ev);
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
		return handled;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// Down and up events pass through to the children so their own clicks still work. Only a
		// move that qualifies as a drag, or any move once dragging, is taken from them.
		return ev.getActionMasked() == MotionEvent.ACTION_MOVE && (mDragging || startDrag(ev));
	}

	/** A move further than the touch slop, more sideways than up or down, starts a drag. */
	private boolean startDrag(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		// Example with a slop of 8: dx 10 and dy 4 starts a drag, dx 10 and dy 12 does not, and dx
		// 6 never does.
		if (Math.abs(dx) <= mTouchSlop || Math.abs(dx) <= Math.abs(ev.getY() - mDownY)) {
			return false;
		}
		mDragging = true;
		// This stops the parent list from taking over the gesture for vertical scrolling once the
		// row is being dragged.
		getParent().requestDisallowInterceptTouchEvent(true);
		startMove();
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragging || startDrag(ev)) {
				int openLeft = getOpenLeft();
				int left = mStartLeft + (int) (ev.getX() - mDownX);
				// The value is clamped between 0 and openLeft, whichever sign openLeft has.
				// Example with openLeft -120 and a start of 0: dx -150 gives -120 and dx +30 gives
				// 0.
				left = Math.max(Math.min(left, Math.max(openLeft, 0)), Math.min(openLeft, 0));
				setSurfaceLeft(left);
			}
			break;
		case MotionEvent.ACTION_UP:
			if (mDragging) {
				release();
			} else if (mSurfaceLeft != 0) {
				close();
			} else {
				performItemClick();
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				release();
			}
			break;
		default:
			break;
		}
		// Returning true for every event keeps the rest of the gesture coming to this view, even
		// when no child took the down event.
		return true;
	}

	private void release() {
		mDragging = false;
		// Velocity is computed in pixels per second and only passed on to the listeners; whether
		// the row opens depends on position alone.
		mVelocityTracker.computeCurrentVelocity(1000);
		for (SwipeListener l : mSwipeListeners) {
			l.onHandRelease(this, mVelocityTracker.getXVelocity(), mVelocityTracker.getYVelocity());
		}
		int openLeft = getOpenLeft();
		// Example with openLeft -120: a surface at -70 is more than 60 away and opens, while one
		// at exactly -60 closes.
		settle(Math.abs(mSurfaceLeft) > Math.abs(openLeft) / 2 ? openLeft : 0);
	}

	private void performItemClick() {
		ViewParent parent = getParent();
		if (parent instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) parent;
			// A row that is no longer in the list gives INVALID_POSITION, and no click is sent for
			// it.
			int position = list.getPositionForView(this);
			if (position != AdapterView.INVALID_POSITION) {
				list.performItemClick(this, position, list.getItemIdAtPosition(position));
			}
		}
	}
}
