/*
 * Generates a bitmap photo from a string, for correspondents that have none.
 */
package com.elsalin.core.inbox;

import android.graphics.Bitmap;

public interface AnonPhotoFactory {
	public Bitmap genAnonPhoto(String characters);
}
