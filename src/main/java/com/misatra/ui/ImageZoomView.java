/*
 * Draws one bitmap scaled into a rectangle that onDraw computes from the ZoomState, and never
 * writes the state back: pan limits and alignment affect only the drawn position. It observes the
 * ZoomState to redraw. It also owns the AspectQuotient that DynamicZoomControl observes, and
 * refreshes it on layout and on each new image.
 */
package com.misatra.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.Observable;
import java.util.Observer;

/**
 * Shows one page at the zoom, pan and alignment of a ZoomState, and redraws whenever that state
 * notifies. The view keeps the aspect quotient of its own size and the image's up to date.
 */
public class ImageZoomView extends View implements Observer {

	/**
	 * FILTER_BITMAP_FLAG smooths the bitmap when it is scaled.
	 */
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final RectF mRectDst = new RectF();
	private final AspectQuotient mAspectQuotient = new AspectQuotient();
	private Bitmap mBitmap;
	private ZoomState mState;

	public ImageZoomView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setImage(Bitmap bitmap) {
		mBitmap = bitmap;
		updateAspectQuotient();
		// The quotient is recomputed first. If it changes, observers such as DynamicZoomControl
		// stop a running fling.
		invalidate();
	}

	public Bitmap getImage() {
		return mBitmap;
	}

	public void setZoomState(ZoomState state) {
		// Switching states unsubscribes from the old one, so that state no longer triggers redraws
		// here.
		if (mState != null) mState.deleteObserver(this);
		mState = state;
		if (mState != null) mState.addObserver(this);
		invalidate();
	}

	public AspectQuotient getAspectQuotient() {
		return mAspectQuotient;
	}

	@Override
	public void update(Observable observable, Object data) {
		invalidate();
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		updateAspectQuotient();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// A recycled bitmap cannot be drawn. Before layout or without an image the quotient is
		// NaN, so nothing is drawn either.
		if (mBitmap == null || mBitmap.isRecycled() || mState == null) return;
		final float aq = mAspectQuotient.get();
		if (Float.isNaN(aq)) return;

		final int viewWidth = getWidth();
		final int viewHeight = getHeight();
		final float zoomX = mState.getZoomX(aq);
		final float zoomY = mState.getZoomY(aq);
		final float left = place(viewWidth, zoomX, mState.getPanX(), ZoomState.side(mState.getAlignX()));
		final float top = place(viewHeight, zoomY, mState.getPanY(), ZoomState.side(mState.getAlignY()));
		// zoomX and zoomY are multiples of the view's size, so each side of the rectangle is zoom
		// times the view's size on that axis.
		mRectDst.set(left, top, left + zoomX * viewWidth, top + zoomY * viewHeight);
		// A null source rectangle draws the whole bitmap, stretched to mRectDst.
		canvas.drawBitmap(mBitmap, null, mRectDst, mPaint);
	}

	/**
	 * The image's start on one axis. An image that fits is placed by its alignment; a larger one
	 * by its pan, kept within the image and counted from the right or bottom when aligned there.
	 */
	private static float place(float viewSize, float zoom, float pan, float side) {
		final float size = zoom * viewSize;
		// On a 1000-pixel axis at zoom 0.844 the image is 844 long. Center (side 0.5) starts it at
		// 78, Left at 0 and Right at 156.
		if (size <= viewSize) return side * (viewSize - size);
		float centre = ZoomState.limitPan(pan, zoom);
		if (side == 1f) centre = 1f - centre;
		// At zoom 2 and pan 0 the limited centre is 0.25, so Left starts the image at 500 - 500 =
		// 0. Right uses 0.75 and starts it at 500 - 1500 = -1000, which puts its right edge on the
		// view's.
		return viewSize / 2f - centre * size;
	}

	private void updateAspectQuotient() {
		if (mBitmap == null || mBitmap.isRecycled()) {
			// Zero image sizes make the quotient NaN, which stops drawing.
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), 0, 0);
		} else {
			mAspectQuotient.updateAspectQuotient(getWidth(), getHeight(), mBitmap.getWidth(), mBitmap.getHeight());
		}
	}
}
