/*
 * Scales an ImageView's drawable by the same factor on both axes, through its image matrix, so it
 * fills the view's width or height. FitX and FitY wait for the next layout through a one-shot
 * listener, because the view has no size before layout; fitXNow uses the current size at once.
 */
package com.melviza.common.ui;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import com.melviza.common.DBG;

/**
 * ImageScaler.java Image scaling class
 * 
 */
public class ImageScaler {
	private static class Resizer implements
			ViewTreeObserver.OnGlobalLayoutListener {
		private boolean debug;
		private ImageView iv;
		private boolean fitX;
		private String prefix;

		public void onGlobalLayout() {
			int vW = iv.getWidth();
			int vH = iv.getHeight();
			Drawable d = iv.getDrawable();
			int iW = d.getIntrinsicWidth();
			int iH = d.getIntrinsicHeight();
			if (debug) {
				DBG.write(prefix + ":*******************************************");
				DBG.write(prefix + ":ImageView Resized: " + vW + "x" + vH);
				DBG.write(prefix + ":Image is " + iW + "x" + iH);
				DBG.write(prefix + ":*******************************************");
			}
			float scale;
			// Example: a view 300 wide and an image 150 wide give a scale of 2 on both axes, so
			// the aspect ratio is kept.
			if (fitX)
				scale = (float) vW / iW;
			else
				scale = (float) vH / iH;
			if (debug) {
				DBG.write(prefix + ":Scale is: " + scale);
				// The scale type is only logged; ImageView uses the image matrix only when its
				// scale type is MATRIX.
				DBG.write(prefix + ":Scale type: " + iv.getScaleType());
			}
			Matrix m = new Matrix();
			m.reset();
			m.setScale(scale, scale);
			iv.setImageMatrix(m);
			// Removed after the first layout, so later layouts do not rescale the image.
			iv.getViewTreeObserver().removeGlobalOnLayoutListener(this);
		}

		Resizer(ImageView iv, boolean f, boolean dbg, String dbgPrefix) {
			this.iv = iv;
			fitX = f;
			debug = dbg;
			prefix = dbgPrefix;
		}
	}

	/**
	 * Same arithmetic as Resizer, but it needs the view to be laid out already, or the width and
	 * height read as 0.
	 */
	private static void fitNow(ImageView iv, boolean isX) {
		int vW = iv.getWidth();
		int vH = iv.getHeight();
		Drawable d = iv.getDrawable();
		int iW = d.getIntrinsicWidth();
		int iH = d.getIntrinsicHeight();
		float scale;
		if (isX)
			scale = (float) vW / iW;
		else
			scale = (float) vH / iH;
		Matrix m = new Matrix();
		m.reset();
		m.setScale(scale, scale);
		iv.setImageMatrix(m);
	}

	public static void fitXNow(ImageView iv) {
		fitNow(iv, true);
	}

	public static void FitX(ImageView iv, boolean debug, String dbgPrefix) {
		iv.getViewTreeObserver().addOnGlobalLayoutListener(
				new Resizer(iv, true, debug, dbgPrefix));
	}

	public static void FitX(ImageView iv) {
		FitX(iv, false, "");
	}

	public static void FitY(ImageView iv, boolean debug, String dbgPrefix) {
		iv.getViewTreeObserver().addOnGlobalLayoutListener(
				new Resizer(iv, false, debug, dbgPrefix));
	}

	public static void FitY(ImageView iv) {
		FitY(iv, false, "");
	}
}
