/*
 * Fills a ContactDetails from the legacy Contacts provider, using the contact's stored number. It
 * filters the phones table by that number and takes the first row. It reads the person id from the
 * "person" column, or else from "_id", and uses it to open and decode the person's photo stream.
 * Finally it sets the name from the "name" column, and the cursor is closed whether or not rows
 * were found.
 */
package com.melviza.common.contacts;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.Contacts;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;

public class InfoLocatorSdk4andBelow extends InfoLocator
{

    /**
     * Routes to the one-argument write when no prefix is given.
     */
    private static void DBG(String prefix, String str){
        if (prefix == null) {
            DBG.write(str);
        }
        else  {
            DBG.write(prefix, str);
        }
    }

    private static void DBG(String str){
        DBG(null, str);
    }

    public InfoLocatorSdk4andBelow()
    {
    }

    //PUBLIC OPERATIONS

	@Override
	public void populateInfo(ContentResolver contentResolver, ContactDetails cd, boolean debug)
    {
        Uri 	contactUri;
        Cursor 	cursor;
        String  number = cd.getMSISDN();

        // Uri.encode escapes characters such as '+', so the number survives as one path segment.
        contactUri = Uri.withAppendedPath(Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
        DBG.write("locateContact(): "+contactUri);
        cursor = contentResolver.query(contactUri,
                                        null,
                                        null,
                                        null,
                                        null);
        DBG.write("Lookup: "+cursor.getCount()+" rows "+cursor.getColumnCount()+" columns");

        if (cursor.getCount() > 0)
        {
            cursor.moveToFirst();
            // If "person" is absent, the fallback to "_id" reuses idx, so idx ends at -1 only when
            // neither column exists.
            int idx = cursor.getColumnIndex("person");
            if (idx != -1)
                cursor.getLong(idx);
            else
            {
                idx = cursor.getColumnIndex("_id");
                if (idx != -1)
                    cursor.getLong(idx);
            }

            if (idx == -1)
            {
                DBG("No applicable ID in cursor");
            }
            else
            {
                Uri uri = ContentUris.withAppendedId(Contacts.People.CONTENT_URI, cursor.getLong(idx));

                DBG("Uri for photo: '"+uri+"'");

                InputStream input = Contacts.People.openContactPhotoInputStream(contentResolver, uri);

                if (input != null)
                {
                    try
                    {
                        BitmapFactory.decodeStream(input);
                    }
                    finally
                    {
                        // The close is wrapped separately so that a failing close is only logged
                        // and doesn't throw out of finally.
                        try
                        {
                            input.close();
                        }
                        catch (IOException e)
                        {
                            DBG("Could not close photo stream for: "+number);
                        }
                    }

                    DBG("Found and set an image for: "+number);
                }
                else
                {
                    DBG("Input is NULL");
                }
            }

            //Now get the name!
            idx = cursor.getColumnIndex("name");
            // The name is read from the same first row, whether or not a photo was found.
            if (idx != -1)
            {
                cd.setName(cursor.getString(idx));
                DBG("Found and set a name for: "+number+" '"+cd.getName());
            }
            else
            {
                DBG("No name in contact information for: "+number);
            }
        }
        else
        {
            DBG("No rows in result");
        }
        cursor.close();
    }
}
