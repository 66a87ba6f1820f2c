/*
 * Supplies a placeholder bitmap chosen deterministically from seven drawables decoded once at
 * construction, so the same string always maps to the same image.
 */
package com.zalmerix.android.elsalin.paper;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elsalin.core.inbox.AnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class PaperAnonPhotoFactory implements AnonPhotoFactory
{
	private Bitmap[] anonPhotos;
	
	private void genAnonPhotos (Resources resources)
	{
		anonPhotos = new Bitmap[7];
		anonPhotos[0] = BitmapFactory.decodeResource (resources, R.drawable.anon1);
		anonPhotos[1] = BitmapFactory.decodeResource (resources, R.drawable.anon2);
		anonPhotos[2] = BitmapFactory.decodeResource (resources, R.drawable.anon3);
		anonPhotos[3] = BitmapFactory.decodeResource (resources, R.drawable.anon4);
		anonPhotos[4] = BitmapFactory.decodeResource (resources, R.drawable.anon5);
		anonPhotos[5] = BitmapFactory.decodeResource (resources, R.drawable.anon6);
		anonPhotos[6] = BitmapFactory.decodeResource (resources, R.drawable.anon7);
	}
	
	@Override
	public Bitmap genAnonPhoto (String fromString)
	{
		Bitmap bitmap = null;
		if (anonPhotos.length==1)
		{
			bitmap = anonPhotos[0];
		} else
		{
			int tmp = 0;
			// Sums the char codes of at most the first eight characters and takes the remainder by
			// the array length. For example, "AB" gives 65+66 = 131 and 131 % 7 = 5, so
			// anonPhotos[5]; an empty string gives index 0.
			for (int i=0; i<8 && i<fromString.length(); i++)
			{
				tmp += (int)fromString.charAt (i);
			}
			
			tmp %= anonPhotos.length;
			
			bitmap = anonPhotos[tmp];
		}
		
		return bitmap;
	}
	
	public PaperAnonPhotoFactory (Resources resources)
	{
		genAnonPhotos (resources);
	}
	
	public PaperAnonPhotoFactory (AppState appState)
	{
		genAnonPhotos (appState.resources);
	}
}
