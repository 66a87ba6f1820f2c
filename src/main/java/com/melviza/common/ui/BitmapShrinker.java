/*
 * Scales a bitmap down, keeping its aspect ratio, so neither side exceeds a limit; smaller bitmaps
 * keep their size.
 */
package com.melviza.common.ui;

import android.graphics.Bitmap;

public class BitmapShrinker {
	
	public BitmapShrinker() {
		
	}
	
	public static Bitmap shrink(Bitmap orig, int longestSide) {

		final int w = orig.getWidth();
		final int h = orig.getHeight();
		int newW, newH;
		Bitmap newBitmap;
		
		// E.g. 1000x500 with limit 200: ratio 2.0, giving 200x100; squares take the else branch.
		if (w>longestSide || h>longestSide) {
			if (w>h) {
				float ratio = (float)w/(float)h;
				newW = longestSide;
				newH = (int)(newW/ratio);
			} else {
				float ratio = (float)h/(float)w;
				newH = longestSide;
				newW = (int)(newH/ratio);
			}
		} else {
			newW = w;
			newH = h;
		}
		
		newBitmap = Bitmap.createScaledBitmap (orig, newW, newH, false);
		
		return newBitmap;
	}
	
}
