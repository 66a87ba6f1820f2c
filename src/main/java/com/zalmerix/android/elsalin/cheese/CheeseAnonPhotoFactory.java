/*
 * Decodes six placeholder bitmaps once in the constructor and maps each uid to one of them, so the
 * same uid always gets the same picture. The index is the sum of the char codes of at most the
 * first eight characters, modulo the number of photos.
 */
package com.zalmerix.android.elsalin.cheese;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.elsalin.core.inbox.AnonPhotoFactory;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.R;

public class CheeseAnonPhotoFactory implements AnonPhotoFactory {
    @Override
    public Bitmap genAnonPhoto( String uid )
    {
        Bitmap bmap;

        if( anonPhotos.length == 1 ) {
            bmap = anonPhotos[0];
        }
        else {
            // pick a photo from the sum of the first 8 characters
            int tmp = 0;
            // Example: "AB" sums to 65 + 66 = 131, and 131 % 6 = 5 gives anonPhotos[5]; an empty
            // uid sums to 0 and gets index 0.
            for( int i = 0; i < 8 && i < uid.length(); i++ ) {
                tmp += uid.charAt(i);
            }
            int index = tmp % anonPhotos.length;
            bmap = anonPhotos[index];
        }
        return bmap;
    }

    private Bitmap[] anonPhotos;

    private void genAnonPhotos( AppState appState )
    {
        anonPhotos = new Bitmap[6];

        anonPhotos[0] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon1 );
        anonPhotos[1] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon2 );
        anonPhotos[2] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon3 );
        anonPhotos[3] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon4 );
        anonPhotos[4] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon5 );
        anonPhotos[5] = BitmapFactory.decodeResource( appState.resources, R.drawable.cheese_xmas_anon6 );
    }

    public CheeseAnonPhotoFactory( AppState appState )
    {
        genAnonPhotos( appState );
    }
}
