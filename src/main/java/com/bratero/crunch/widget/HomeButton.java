/*
 * A button that reacts only to touches on its visible pixels. Each touch reads the pixel under the
 * finger from a copy of the drawing cache. Opaque pixels and cancels get normal button handling. A
 * release over a transparent pixel becomes a cancel, and other transparent touches are ignored.
 */
package com.bratero.crunch.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class HomeButton extends Button {

	public HomeButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// Every constructor turns on the drawing cache, because isPixelTransparent reads pixels
		// from it.
		setDrawingCacheEnabled(true);
	}

	public HomeButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setDrawingCacheEnabled(true);
	}

	public HomeButton(Context context) {
		super(context);
		setDrawingCacheEnabled(true);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;

		int x = (int) event.getX();
		int y = (int) event.getY();

		Boolean isTrasparentPixel = isPixelTransparent(x, y);
		int action = event.getAction() & MotionEvent.ACTION_MASK;
		// Touches on transparent pixels other than ACTION_UP fall through and return false, so the
		// button does not take them.
		if (!isTrasparentPixel || action == MotionEvent.ACTION_CANCEL) {
			result = super.onTouchEvent(event);
		} else if (action == MotionEvent.ACTION_UP) {
			// Lifted on a transparent pixel: the press ends as a cancel, without a click.
			MotionEvent cancel = MotionEvent.obtain(event);
			cancel.setAction(MotionEvent.ACTION_CANCEL);
			result = super.onTouchEvent(cancel);
			cancel.recycle();
		}

		return result;
	}

	/**
	 * A pixel value of 0 (transparent black) counts as transparent. A point outside the bitmap
	 * throws, clears the pressed state and leaves pixel at 0, so it is also treated as
	 * transparent.
	 */
	private boolean isPixelTransparent(int x, int y) {
		boolean result = false;

		Bitmap bmp = Bitmap.createBitmap(getDrawingCache());

		int pixel = 0;

		try {
			pixel = bmp.getPixel(x, y);
		} catch (IllegalArgumentException e) {
			setPressed(false);
		}

		if (pixel == 0) {
			result = true;
		}

		return result;
	}
}
