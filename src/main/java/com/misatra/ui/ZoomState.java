/*
 * Shared model between DynamicZoomControl, which writes it, and ImageZoomView, which observes and
 * draws it. Each setter ignores equal values, so unchanged input never marks the state changed.
 * The static helpers side and limitPan give both classes the same rules for alignment and edge
 * limits.
 */
package com.misatra.ui;

import java.util.Observable;

/**
 * Zoom, pan and alignment of the page on screen. The effective zoom is defaultZoom * zoom, where 1
 * fits the whole image into the view. The setters only mark the state changed; the caller sends
 * notifyObservers() once it has set everything.
 *
 * The pan is the image point (as a fraction of the image's width or height) shown at the middle
 * of the view, counted from the side the alignment names: from the left or top for Left, Top and
 * Center, from the right or bottom for Right and Bottom. 0.5 is the centre either way, and a pan
 * reset to 0 and kept within the image opens the page on its aligned edge.
 */
public class ZoomState extends Observable {

	/**
	 * side() reads these ordinals as 0, 0.5 and 1, so both enums must keep their start, centre,
	 * end order.
	 */
	public enum AlignX {
		Left, Center, Right
	}

	public enum AlignY {
		Top, Center, Bottom
	}

	private float mZoom = 1f;
	private float mDefaultZoom = 1f;
	/**
	 * 0.5 on both axes starts the image centred.
	 */
	private float mPanX = 0.5f;
	private float mPanY = 0.5f;
	private AlignX mAlignX = AlignX.Center;
	private AlignY mAlignY = AlignY.Center;

	public float getZoom() {
		return mZoom;
	}

	public void setZoom(float zoom) {
		// Only a real change calls setChanged, so a later notifyObservers with nothing changed
		// sends nothing.
		if (zoom != mZoom) {
			mZoom = zoom;
			setChanged();
		}
	}

	public float getDefaultZoom() {
		return mDefaultZoom;
	}

	public void setDefaultZoom(float defaultZoom) {
		if (defaultZoom != mDefaultZoom) {
			mDefaultZoom = defaultZoom;
			setChanged();
		}
	}

	public float getPanX() {
		return mPanX;
	}

	public void setPanX(float panX) {
		if (panX != mPanX) {
			mPanX = panX;
			setChanged();
		}
	}

	public float getPanY() {
		return mPanY;
	}

	public void setPanY(float panY) {
		if (panY != mPanY) {
			mPanY = panY;
			setChanged();
		}
	}

	public AlignX getAlignX() {
		return mAlignX;
	}

	public void setAlignX(AlignX alignX) {
		if (alignX != mAlignX) {
			mAlignX = alignX;
			setChanged();
		}
	}

	public AlignY getAlignY() {
		return mAlignY;
	}

	public void setAlignY(AlignY alignY) {
		if (alignY != mAlignY) {
			mAlignY = alignY;
			setChanged();
		}
	}

	/**
	 * The image's width over the view's width at the current zoom (1 = exactly as wide as the
	 * view). A NaN aspect quotient counts as 1.
	 */
	public float getZoomX(float aspectQuotient) {
		// With aq 1.19, zoomX is defaultZoom * zoom. With aq 0.8 it is 0.8 of that, so at zoom 1
		// the narrower image covers 80% of the view's width.
		return mDefaultZoom * mZoom * (aspectQuotient < 1f ? aspectQuotient : 1f);
	}

	/** The image's height over the view's height at the current zoom. */
	public float getZoomY(float aspectQuotient) {
		// With aq 1.19 at zoom 1, zoomY is about 0.84. A NaN quotient fails the test and counts as
		// 1 here as well.
		return mDefaultZoom * mZoom * (aspectQuotient > 1f ? 1f / aspectQuotient : 1f);
	}

	/** Where the free space goes: 0 before the image (Left, Top), 0.5 both sides, 1 after it. */
	static float side(Enum<?> align) {
		// Right has ordinal 2 and gives 1; Center gives 0.5.
		return align.ordinal() / 2f;
	}

	/**
	 * Keeps a pan on an axis where the image is zoom times the view so that no space shows beyond
	 * the image's edges. Where the image fits (zoom <= 1) the alignment places it and the pan is
	 * left as it is.
	 */
	static float limitPan(float pan, float zoom) {
		// The negated test also returns the pan unchanged for a NaN zoom.
		if (!(zoom > 1f)) return pan;
		final float margin = 0.5f / zoom;
		// At zoom 2 the margin is 0.25, so pans are kept between 0.25 and 0.75. A pan of 0 becomes
		// 0.25, which puts the image's edge on the view's edge.
		return Math.max(margin, Math.min(1f - margin, pan));
	}
}
