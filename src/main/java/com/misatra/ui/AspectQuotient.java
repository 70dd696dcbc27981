/*
 * Holds one derived ratio and tells its observers when it changes. ImageZoomView feeds in its own
 * size and the bitmap's, and ZoomState's zoom getters use the value to split the fit between width
 * and height.
 */
package com.misatra.ui;

import java.util.Observable;

/**
 * The image's aspect ratio over the view's, (image width / height) / (view width / height). Above
 * 1 the image is relatively wider than the view, so at zoom 1 it fills the view's width; below 1
 * it fills the height. Float.NaN until both the view and the image have sizes.
 */
public class AspectQuotient extends Observable {

	private float mAspectQuotient = Float.NaN;

	public float get() {
		return mAspectQuotient;
	}

	public void updateAspectQuotient(float viewWidth, float viewHeight, float imageWidth, float imageHeight) {
		float value = Float.NaN;
		if (viewWidth > 0 && viewHeight > 0 && imageWidth > 0 && imageHeight > 0) {
			// An 800x1200 image in a 1080x1920 view gives 0.667 / 0.5625, about 1.19, so at zoom 1
			// it fills the width.
			value = (imageWidth / imageHeight) / (viewWidth / viewHeight);
		}
		// Float.compare treats NaN as equal to itself, so NaN to NaN is no change.
		if (Float.compare(value, mAspectQuotient) != 0) {
			mAspectQuotient = value;
			setChanged();
			notifyObservers();
		}
	}
}
