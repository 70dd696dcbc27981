/*
 * Drives panning from gestures. Callers pass drag offsets to pan and release velocities to
 * startFling, and a main-thread Handler replays the fling every 16 ms with friction until it slows
 * down. It owns the ZoomState that the view observes and reads the aspect quotient to know each
 * axis's effective zoom. It observes the AspectQuotient only so that a size change stops a fling.
 */
package com.misatra.ui;

import android.os.Handler;
import android.os.Looper;

import java.util.Observable;
import java.util.Observer;

/**
 * Moves the pan of a ZoomState: pans by drags and flings, and keeps the pan within the image.
 * Pans and velocities are in fractions of the view's size; positive values move the visible part
 * towards the image's right or bottom edge.
 */
public class DynamicZoomControl implements Observer {

	/**
	 * One fling step, roughly 60 per second. Each step moves by the velocity times 16/1000.
	 */
	private static final long FRAME_MS = 16;
	/** Share of the fling velocity kept from one frame to the next. */
	private static final float FRICTION = 0.9f;
	/** A fling stops below this speed, in view sizes per second. */
	private static final float MIN_VELOCITY = 0.05f;

	private final ZoomState mState = new ZoomState();
	/**
	 * Tied to the main looper, so fling steps run on the UI thread like the observers that redraw.
	 */
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private AspectQuotient mAspectQuotient;
	private float mVelocityX;
	private float mVelocityY;

	private final Runnable mFlingRunnable = new Runnable() {
		@Override
		public void run() {
			// At 1 view width per second a step moves 0.016 view widths before dividing by zoom.
			// With 0.9 friction, 29 steps (about 0.46 s) bring the speed under 0.05, and the fling
			// stops.
			move(mVelocityX * FRAME_MS / 1000f, mVelocityY * FRAME_MS / 1000f);
			// Clamping every step keeps a fling that reaches an edge at that edge while its
			// velocity decays.
			limitPan();
			mVelocityX *= FRICTION;
			mVelocityY *= FRICTION;
			if (Math.hypot(mVelocityX, mVelocityY) > MIN_VELOCITY) {
				mHandler.postDelayed(this, FRAME_MS);
			}
		}
	};

	public ZoomState getZoomState() {
		return mState;
	}

	public void setAspectQuotient(AspectQuotient aspectQuotient) {
		// Switching quotients detaches from the old one, so its changes no longer stop flings.
		if (mAspectQuotient != null) mAspectQuotient.deleteObserver(this);
		mAspectQuotient = aspectQuotient;
		if (mAspectQuotient != null) mAspectQuotient.addObserver(this);
	}

	/**
	 * A new image or view size ends a running fling. The pan is not limited here: the image has
	 * just been set and its default zoom is not, and limiting with the old zoom would lose the
	 * pan of 0 that opens the page on its aligned edge. The readers call startFling afterwards.
	 */
	@Override
	public void update(Observable observable, Object data) {
		stopFling();
	}

	public void pan(float dx, float dy) {
		move(dx, dy);
		// A drag is not limited here. The stored pan can pass the edge until startFling limits it,
		// and meanwhile the view limits it only when drawing.
		mState.notifyObservers();
	}

	/** Moves by the velocity (view sizes per second) and keeps the pan within the image. */
	public void startFling(float vx, float vy) {
		stopFling();
		mVelocityX = vx;
		mVelocityY = vy;
		limitPan();
		// startFling(0, 0) limits the pan and posts nothing, which suits the end of a drag.
		if (vx != 0f || vy != 0f) mHandler.postDelayed(mFlingRunnable, FRAME_MS);
	}

	public void stopFling() {
		// Removing when nothing is posted has no effect.
		mHandler.removeCallbacks(mFlingRunnable);
	}

	private float getAspectQuotient() {
		return mAspectQuotient == null ? Float.NaN : mAspectQuotient.get();
	}

	/**
	 * Divides by the zoom so that the image follows the finger. An axis where the image fits does
	 * not move. A pan counted from the right or bottom (see ZoomState) runs the other way.
	 */
	private void move(float dx, float dy) {
		final float aq = getAspectQuotient();
		final float zoomX = mState.getZoomX(aq);
		final float zoomY = mState.getZoomY(aq);
		if (zoomX > 1f) {
			final float sign = mState.getAlignX() == ZoomState.AlignX.Right ? -1f : 1f;
			// At zoomX 2, a drag of 0.1 view widths changes the pan by 0.05 image widths. Right
			// alignment flips the sign because its pan counts from the right.
			mState.setPanX(mState.getPanX() + sign * dx / zoomX);
		}
		if (zoomY > 1f) {
			final float sign = mState.getAlignY() == ZoomState.AlignY.Bottom ? -1f : 1f;
			mState.setPanY(mState.getPanY() + sign * dy / zoomY);
		}
	}

	/** Without sizes there is nothing to fit yet, and the view limits the pan when it draws. */
	private void limitPan() {
		final float aq = getAspectQuotient();
		if (!Float.isNaN(aq)) {
			mState.setPanX(ZoomState.limitPan(mState.getPanX(), mState.getZoomX(aq)));
			mState.setPanY(ZoomState.limitPan(mState.getPanY(), mState.getZoomY(aq)));
		}
		// Notifies even without a quotient, so observers still redraw after a pan change.
		mState.notifyObservers();
	}
}
