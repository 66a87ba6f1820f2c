/*
 * Picks a placeholder contact bitmap for a name from a static pool that is decoded on first use.
 * Which pool is built depends on the UI flags at that first call, and it stays cached until reset
 * is called.
 */
package com.zalmerix.android.elsalin;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class AntiqueAnonPhotoFactory 
{
	private static Bitmap [] anonPhotos;
	
	public static void reset()
	{
		// The next genAnonPhoto call rebuilds the pool from the flags current at that time.
		anonPhotos = null;
	}
	public static Bitmap genAnonPhoto(AppState appState, String name)
	{
		if (anonPhotos == null)
		{
			// Pool sizes: vanilla with cheese gives 6 images, vanilla alone gives 1, any other UI
			// gives 7.
			if (appState.vanillaUi)
			{
				if (appState.cheeseUi)
				{
					anonPhotos = new Bitmap[6];
					anonPhotos[0] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon1);
					anonPhotos[1] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon2);
					anonPhotos[2] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon3);
					anonPhotos[3] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon4);
					anonPhotos[4] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon5);
					anonPhotos[5] = BitmapFactory.decodeResource(appState.resources, R.drawable.cheese_xmas_anon6);					
				}
				else
				{
					anonPhotos = new Bitmap[1];
					anonPhotos[0] = BitmapFactory.decodeResource(appState.resources, R.drawable.vanilla_contact_blank);
				}
			}
			else
			{
				anonPhotos = new Bitmap[7];
				anonPhotos[0] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon1);
				anonPhotos[1] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon2);
				anonPhotos[2] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon3);
				anonPhotos[3] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon4);
				anonPhotos[4] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon5);
				anonPhotos[5] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon6);
				anonPhotos[6] = BitmapFactory.decodeResource(appState.resources, R.drawable.anon7);
			}
		}
		Bitmap ans;
		// With a single image, every name gets the same bitmap.
		if (anonPhotos.length == 1)
		{
			ans = anonPhotos[0];
		}
		else
		{
			//// Pick a photo from the first characters of the name
			int tmp = 0;
			// Sums the char codes of the first eight characters at most; for "Al", 65 + 108 = 173
			// and 173 % 7 = 5, so the 7-image pool returns anon6. The same name always maps to the
			// same image, and an empty name gives index 0.
			for (int i = 0; i < 8 && i <  name.length(); i++)
				tmp += name.charAt(i);
			
			ans = anonPhotos[tmp % anonPhotos.length];
		}
		return ans;
	}
}
