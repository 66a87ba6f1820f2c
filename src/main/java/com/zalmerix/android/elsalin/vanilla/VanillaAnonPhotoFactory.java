/*
 * Supplies the placeholder bitmap for contacts without a photo. Both constructors decode the
 * blank-contact drawable into a one-element array, which genAnonPhoto picks from.
 */
package com.zalmerix.android.elsalin.vanilla;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elsalin.core.inbox.AnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class VanillaAnonPhotoFactory
	implements
		AnonPhotoFactory
{
	private Bitmap anonPhotos[];

	private void genAnonPhotos(Resources res)
	{
		anonPhotos = new Bitmap[1];

		anonPhotos[0] = BitmapFactory.decodeResource(res,
				R.drawable.vanilla_contact_blank);
	}

	@Override
	public Bitmap genAnonPhoto(String phoneNum)
	{
		Bitmap a;

		// With a single bitmap, every number gets it.
		if (anonPhotos.length == 1) {
			a = anonPhotos[0];
		}
		else {
			// Otherwise it sums the char codes of at most the first eight characters and takes the
			// sum modulo the array length. For example, "555" sums to 159, which selects index 0
			// of three.
			int tmp = 0;
			for (int i = 0; i < 8 && i < phoneNum.length(); ++i) {
				tmp = tmp + phoneNum.charAt(i);
			}

			a = anonPhotos[tmp % anonPhotos.length];
		}
		return a;
	}
	
	public VanillaAnonPhotoFactory(Resources res)
	{
		genAnonPhotos(res);
	}

	public VanillaAnonPhotoFactory(AppState state)
	{
		genAnonPhotos(state.resources);
	}
}
