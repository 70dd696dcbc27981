/*
 * Turns a touch gesture into calls on the DynamicZoomControl. DOWN stops any fling and records
 * where the finger landed. Once the finger passes the touch slop, MOVE pans the control. UP then
 * flings with the release velocity or, if no drag began, treats the touch as a tap on one of three
 * vertical bands. Until setZoomControl is called, every event is refused.
 */
package com.misatra.ui;

import android.content.Context;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;

/**
 * Turns touches on an ImageZoomView into pans, flings, taps and page turns. Subclasses override
 * onSingleTap, onNextPage and onPrevPage.
 */
public class ZoomViewOnTouchListener implements View.OnTouchListener {

	private final int mTouchSlop;
	private final int mMinFlingVelocity;
	private DynamicZoomControl mZoomControl;
	private VelocityTracker mVelocityTracker;
	private boolean mFlingable = true;
	/**
	 * Set once the finger moves more than mTouchSlop from the down point, and kept until the next
	 * DOWN.
	 */
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mLastX;
	private float mLastY;

	public ZoomViewOnTouchListener(Context context) {
		final ViewConfiguration config = ViewConfiguration.get(context);
		mTouchSlop = config.getScaledTouchSlop();
		mMinFlingVelocity = config.getScaledMinimumFlingVelocity();
	}

	/** A tap in the middle third of the view. */
	public boolean onSingleTap() {
		return false;
	}

	/** A tap in the left third; pages are read right to left. */
	public void onNextPage() {
	}

	/** A tap in the right third. */
	public void onPrevPage() {
	}

	public void setZoomControl(DynamicZoomControl control) {
		mZoomControl = control;
	}

	/** False holds page turns, for example while a page is loading. */
	public void setFlingable(boolean flingable) {
		mFlingable = flingable;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// A zero-sized view is refused because its width and height divide every pan and fling
		// below.
		if (mZoomControl == null || v.getWidth() == 0 || v.getHeight() == 0) return false;
		final float x = event.getX();
		final float y = event.getY();
		// The tracker is obtained lazily and recycled on UP and CANCEL, so each gesture starts
		// with a fresh one.
		if (mVelocityTracker == null) mVelocityTracker = VelocityTracker.obtain();
		mVelocityTracker.addMovement(event);

		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mZoomControl.stopFling();
			mDownX = mLastX = x;
			mDownY = mLastY = y;
			mDragging = false;
			break;

		case MotionEvent.ACTION_MOVE:
			// mLastX and mLastY stay at the down point until the slop is crossed, so the first pan
			// also covers the slop distance.
			if (!mDragging && Math.hypot(x - mDownX, y - mDownY) > mTouchSlop) mDragging = true;
			if (mDragging) {
				// The image follows the finger, so the visible part moves the other way.
				mZoomControl.pan((mLastX - x) / v.getWidth(), (mLastY - y) / v.getHeight());
				mLastX = x;
				mLastY = y;
			}
			break;

		case MotionEvent.ACTION_UP:
			if (mDragging) {
				// 1000 gives pixels per second, the unit mMinFlingVelocity is in.
				mVelocityTracker.computeCurrentVelocity(1000);
				float vx = mVelocityTracker.getXVelocity();
				float vy = mVelocityTracker.getYVelocity();
				if (Math.hypot(vx, vy) < mMinFlingVelocity) {
					vx = 0f;
					vy = 0f;
				}
				// Velocities are negated and scaled to view fractions the same way as the pan
				// deltas.
				mZoomControl.startFling(-vx / v.getWidth(), -vy / v.getHeight());
			} else {
				onTap(v.getWidth(), x);
			}
			recycleVelocityTracker();
			break;

		case MotionEvent.ACTION_CANCEL:
			mZoomControl.startFling(0f, 0f);
			recycleVelocityTracker();
			break;

		default:
			break;
		}
		return true;
	}

	private void onTap(int width, float x) {
		// On a 900 px view, x below 300 turns to the next page, x of 600 or more turns to the
		// previous one, and anything between is a single tap; page taps do nothing while flingable
		// is false.
		if (x < width / 3f) {
			if (mFlingable) onNextPage();
		} else if (x >= width * 2f / 3f) {
			if (mFlingable) onPrevPage();
		} else {
			onSingleTap();
		}
	}

	private void recycleVelocityTracker() {
		if (mVelocityTracker != null) {
			mVelocityTracker.recycle();
			mVelocityTracker = null;
		}
	}
}
