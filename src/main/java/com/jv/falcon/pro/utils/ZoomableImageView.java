/*
 * Shows a bitmap through one image matrix that a fit step resets and the pinch and drag handlers
 * build on. Every touch goes first to a scale detector, which multiplies the matrix around the
 * pinch focus, and otherwise to a gesture detector, which pans or reports taps and long presses.
 * The fit step reruns whenever the bitmap, the view size or the default scale changes, and it
 * resets the zoom to 1, so zoom and pan start again on each of these.
 */
package com.jv.falcon.pro.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An image that starts fitted to the view (times the default scale), zooms with two fingers
 * (1x to 5x), pans with one finger once zoomed, and tells its callbacks about a tap and a long
 * press.
 */
public class ZoomableImageView extends ImageView {

	/**
	 * Receives the taps and long presses found by the gesture detector.
	 */
	public interface ZoomableClickCallbacks {
		void onZoomableImageClicked();

		void onZoomableImageLongPressed();
	}

	private static final float MAX_ZOOM = 5f;

	private ZoomableClickCallbacks mCallback;
	private final Matrix mMatrix = new Matrix();
	/**
	 * Multiplies the fitted scale; set by setDefaultScale.
	 */
	private float mDefaultScale = 1f;
	/** Zoom over the fitted size. */
	private float mZoom = 1f;
	private final ScaleGestureDetector mScaleDetector;
	private final GestureDetector mGestureDetector;

	public ZoomableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// Matrix scale type makes the view draw through mMatrix.
		setScaleType(ScaleType.MATRIX);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				// Clamps the total zoom, then scales by the ratio to the old zoom: at 4x a factor
				// of 1.5 gives 6, clamped to 5, so the matrix grows by 1.25 around the focus.
				float zoom = Math.max(1f, Math.min(mZoom * detector.getScaleFactor(), MAX_ZOOM));
				mMatrix.postScale(zoom / mZoom, zoom / mZoom, detector.getFocusX(), detector.getFocusY());
				mZoom = zoom;
				setImageMatrix(mMatrix);
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				// Confirmed taps only, so the first tap of a double tap is not reported.
				if (mCallback != null)
					mCallback.onZoomableImageClicked();
				return true;
			}

			@Override
			public void onLongPress(MotionEvent e) {
				if (mCallback != null)
					mCallback.onZoomableImageLongPressed();
			}

			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
				if (mZoom > 1f) {
					// Scroll distances are the previous position minus the current one, so
					// negating them moves the image with the finger.
					mMatrix.postTranslate(-dx, -dy);
					setImageMatrix(mMatrix);
				}
				return true;
			}
		});
	}

	/**
	 * Null turns the tap and long-press reports off.
	 */
	public void setmCallback(ZoomableClickCallbacks callback) {
		mCallback = callback;
	}

	public void setDefaultScale(float scale) {
		mDefaultScale = scale;
		fitImage();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		super.setImageBitmap(bm);
		fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		fitImage();
	}

	/** The whole image, centred, at the default scale; the zoom starts again. */
	private void fitImage() {
		Drawable d = getDrawable();
		// Skips the fit before layout, when the width is 0, and when there is no image or no
		// intrinsic size; a later size change or bitmap runs it again.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) {
			return;
		}
		// Fits the smaller ratio: a 2000x500 image in a 1000x500 view gets scale 0.5, is drawn
		// 1000x250, and is moved down 125 to centre it.
		float scale = mDefaultScale * Math.min((float) getWidth() / d.getIntrinsicWidth(),
				(float) getHeight() / d.getIntrinsicHeight());
		mMatrix.setScale(scale, scale);
		mMatrix.postTranslate((getWidth() - d.getIntrinsicWidth() * scale) / 2,
				(getHeight() - d.getIntrinsicHeight() * scale) / 2);
		mZoom = 1f;
		setImageMatrix(mMatrix);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		mScaleDetector.onTouchEvent(event);
		// While a pinch is in progress its moves are kept from the gesture detector, so they
		// neither pan nor count as taps.
		if (!mScaleDetector.isInProgress())
			mGestureDetector.onTouchEvent(event);
		// Always claims the event so that the later moves of the same gesture keep arriving.
		return true;
	}
}
