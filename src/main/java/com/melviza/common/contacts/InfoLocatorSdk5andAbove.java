/*
 * Fills a ContactDetails from the ContactsContract provider in two queries. The first looks up the
 * stored number through PhoneLookup; from the first row it sets the name and contact id and keeps
 * the photo id. A second query reads the photo blob from the Data table, but only when that photo
 * id is positive. The debug flag only adds logging and never changes what is set.
 */
package com.melviza.common.contacts;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melviza.common.DBG;

public class InfoLocatorSdk5andAbove extends InfoLocator
{

    private static void DBG(String prefix, String str){
        if (prefix == null) {
            DBG.write(str);
        }
        else  {
            DBG.write(prefix, str);
        }
    }

    public InfoLocatorSdk5andAbove()
    {
    }

    //PUBLIC OPERATIONS

	@Override
	public void populateInfo(ContentResolver contentResolver, ContactDetails cd, boolean debug)
    {
        String  number = cd.getMSISDN();

		if (debug)
			DBG.write("DBG","populateInfo(): '"+number+"'");

		//Look up the contact by number to get its name, photo-ID and contact id

		Cursor cursor;
		// Stays -1 when the lookup returns no rows or throws; since the photo step needs a value
		// above 0, it is then skipped.
		long photoId = -1;
        Uri lookupUri;
        try
        {
            lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));

            // The projection order fixes the column indexes used below: 0 is the display name, 1
            // the photo id and 2 the contact id.
            cursor = contentResolver.query(lookupUri,
                                       new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_ID, ContactsContract.PhoneLookup._ID },
                                       null,
                                       null,
                                       null);

            if (debug)
            {
			    DBG.write("DBG", "TextBook lookup of '"+number+"' returns "+cursor.getCount());

			    for (int i = 0 ; i < cursor.getCount() ; i++)
			    {
				    cursor.moveToPosition(i);
				    DBG.write("DBG","Display Name: "+cursor.getString(0));
				    DBG.write("DBG","    Photo-ID: "+cursor.getLong(1));
			    }
            }
            if (cursor.getCount() > 0)
            {
                // Repositioning is needed because the debug loop may have left the cursor on the
                // last row.
                cursor.moveToPosition(0);
                cd.setName(cursor.getString(0));
                photoId = cursor.getLong(1);
                //store the contact id in the ContactDetails
                cd.setId(cursor.getLong(2));
            }


		    cursor.close();
        }
        catch (IllegalArgumentException e)
        {
            // An IllegalArgumentException from building or running the lookup is swallowed,
            // leaving the contact's name and id as they were.
            if (debug)
                DBG.write("Illegal argument exception looking up '"+number+"'");
        }

		//At this point we know if we have a photo-id for this contact...
        //If there is a photo then we go get the data for it
        if (photoId > 0)
        {
		    // The row id is bound as an argument, while the photo MIME type is written into the
		    // selection as a quoted literal; a row must match both.
		    cursor = contentResolver.query(ContactsContract.Data.CONTENT_URI,
								       new String[]{ ContactsContract.Data.MIMETYPE,
													 ContactsContract.CommonDataKinds.Photo.PHOTO,
													 ContactsContract.Data.PHOTO_ID,
													 ContactsContract.Data._ID },
								       ContactsContract.Data._ID+"= ? AND "+ContactsContract.Data.MIMETYPE+" == "+"'"+ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE+"'",
								       new String[]{ String.valueOf(photoId) },
								       null );
		    if (cursor.getCount() <= 0)
		    {
			    if (debug)
				    DBG("DBG","Nothing in ContactsContract.Data");
		    }
		    else
		    {
			    if (debug)
			    {
				    for (int i = 0 ; i < cursor.getColumnCount() ; i++)
					    DBG("DBG","  "+i+" "+cursor.getColumnName(i));
			    }
			    // The blob is read from the first row before any debug loop moves the cursor.
			    cursor.moveToFirst();
			    byte[] imgData = cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));

			    if (debug)
			    {
				    DBG("DBG","There are "+cursor.getCount()+" entries");
				    for (int i = 0 ; i < cursor.getCount() ; i++)
				    {
					    cursor.moveToPosition(i);
					    DBG("DBG",i+" Mime type is '"+cursor.getString(cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)));
					    DBG("DBG",i+" Photo-ID is "+cursor.getLong(2)+" ("+cursor.getLong(3)+")");
				    }
			    }
			    if (imgData == null)
			    {
				    if (debug)
					    DBG("DBG","Hmmm image data is null");
			    }
			    else
			    {
                    if (debug)
                    {
                        DBG("DBG",imgData.length+" bytes of image data");
                    }
			    }
		    }
		    cursor.close();
        }
    }
}
