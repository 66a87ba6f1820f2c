/*
 * Loads contacts from the Android contacts provider through a ContentResolver, turns each contact
 * with at least one non-blank number into a PhoneContact, and keeps them in contactAl, read under
 * syncObj. The two retrieval walks hand each built contact to a ContactRetriever callback, which
 * either appends it to contactAl (populate, populatePhone) or writes it into a string (serialise).
 * deserialise rebuilds an instance from that string without a resolver and sorts the result.
 * Photos are confirmed with getBitmapData and decoded, downscaled, by retrieveContactPhoto.
 */
package com.melviza.common.contacts;

import android.annotation.SuppressLint;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;

import com.melviza.common.DBG;
import com.melviza.common.MSISDN;
import com.melviza.common.QuickSort;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PhoneDb {
    /**
     * Called once per built contact; id is its zero-based position among contacts passed on,
     * counting only contacts that had a usable number.
     */
    private interface ContactRetriever {
        public void newContact(PhoneContact pc, int id);
    }

    private Object syncObj = new Object();
    /**
     * Each populate call appends to what is already here without clearing it.
     */
    private ArrayList<PhoneContact> contactAl = new ArrayList<PhoneContact>();

    /**
     * Returns a snapshot array, so later additions don't show up in a caller's copy.
     */
    public PhoneContact [] getAllContacts() {
        synchronized(syncObj) {
            return contactAl.toArray(new PhoneContact[0]);
        }
    }

    /**
     * Leaves contentResolver null; only deserialise uses it, so such an instance can hand out its
     * list but cannot query the provider.
     */
    private PhoneDb() {
        super();
    }

    public PhoneDb(ContentResolver contentResolver) {
        this();
        this.contentResolver = contentResolver;
    }

    /**
     * Splits the text into blocks separated by a line holding only a comma and parses each block
     * with PhoneContact.deserialise, dropping blocks that give null. Lines are trimmed, so leading
     * or trailing spaces in values are lost. Example: "300 A\n303 1\n,\n300 B\n303 2\n" yields
     * contacts A and B.
     */
    public static PhoneDb deserialise(String serialisedDb) {
        PhoneDb db = new PhoneDb();
        StringTokenizer stk = new StringTokenizer(serialisedDb,"\n");
        String line;
        StringBuffer sb;
        while(stk.hasMoreTokens()) {
            sb = new StringBuffer();
            while(stk.hasMoreTokens()) {
                line = stk.nextToken().trim();
                // StringTokenizer returns no empty tokens, so the length-zero case only fires for
                // a whitespace-only line; either that or a lone comma ends the current block.
                if(line.length() == 0 || line.length() == 1 && line.charAt(0) == ',') {
                    break;
                }
                sb.append(line+"\n");
            }
            if(sb.length() > 0) {
                PhoneContact c = PhoneContact.deserialise(sb.toString());
                if(c != null) {
                    db.contactAl.add(c);
                }
            }
        }

        // Only the deserialised list is sorted; populate keeps rows in the order the provider
        // returns them.
        db.sortThem();

        DBG.write("Deserialised to "+db.contactAl.size()+" entries");

        return db;
    }

    /**
     * Runs without syncObj; its one caller, deserialise, calls it before the instance is returned.
     */
    private void sortThem() {
        PhoneContact [] ca = contactAl.toArray(new PhoneContact[0]);
        QuickSort.reverseSort(ca);
        contactAl = new ArrayList<PhoneContact>();
        for(int i = 0 ; i < ca.length ; i++) {
            contactAl.add(ca[i]);
        }
    }

    /**
     * Reads contacts fresh from the provider rather than from contactAl, so it needs an instance
     * built with a resolver. The callback writes ",\n" before every contact except id 0, giving
     * the comma-line separator that deserialise splits on.
     */
    public String serialise() {
        final StringBuffer sb = new StringBuffer();

        ContactRetriever r;
        r = new ContactRetriever() {
            public void newContact(PhoneContact c, int id) {
                if(id != 0) {
                    sb.append(",\n");
                }
                sb.append(c.serialise());
            }
        };

        synchronized(syncObj) {
            retrieveContacts(r,"");
            return sb.toString();
        }
    }

    /**
     * Cache of phone-type label strings indexed by type code, shared by all instances and filled
     * lazily from system resources; type codes outside 0..99 are looked up every time and never
     * stored.
     */
    private static String [] numberLabelStrings = new String[100];

    /**
     * Reads the contact's photo stream twice through one buffer: first bounds only, then the
     * pixels with inSampleSize = max(1, min(width/150, height/150)). Example: a 600×400 photo
     * gives min(4, 2) = 2 and decodes at about 300×200; if either side is under 300 px the factor
     * is 1 and the photo decodes at full size. isHiRes selects the overload that may return the
     * larger display photo.
     */
    @SuppressLint("NewApi")
    private Bitmap retrieveContactPhoto(long contactID, boolean isHiRes) {

        // A factor by which to scale contact photo
        int nInSampleSize = 0, MAX_IMAGE_SIZE = 150;
        InputStream inputStream = null;

        // Instantiates an options object to be used when scaling the Bitmap
        BitmapFactory.Options decodeBitmapOptions, decodeBoundsOptions;

        Bitmap scaledPic=null;
        try {
            if(isHiRes)
                inputStream = ContactsContract.Contacts
                .openContactPhotoInputStream(
                        contentResolver,
                        ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                                new Long(contactID)),true);
            else
                 inputStream = ContactsContract.Contacts
                    .openContactPhotoInputStream(
                      contentResolver,
                      ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
                              new Long(contactID)));

            if(inputStream != null) {
                BufferedInputStream bis = new BufferedInputStream(inputStream, 32*1024);

                decodeBitmapOptions = new BitmapFactory.Options();
                decodeBoundsOptions = new BitmapFactory.Options();

                decodeBoundsOptions.inJustDecodeBounds = true;

                // The mark lets the bounds pass be rewound; if that pass reads more than 32 KB,
                // reset throws IOException, which is caught and leaves the result null.
                bis.mark(32*1024);
                BitmapFactory.decodeStream(bis, null, decodeBoundsOptions);
                bis.reset();

                int width = decodeBoundsOptions.outWidth;
                int height = decodeBoundsOptions.outHeight;
                nInSampleSize = Math.max(1, Math.min(width/MAX_IMAGE_SIZE, height/MAX_IMAGE_SIZE));
                decodeBitmapOptions.inSampleSize = nInSampleSize;

                scaledPic =
                BitmapFactory.decodeStream(bis, null, decodeBitmapOptions);
           }
            assert inputStream != null;
            inputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return scaledPic;
    }

    private ContentResolver contentResolver;

    /**
     * Looks up the Data row whose _ID is the given photo_id and whose MIME type is the photo item
     * type, returning its photo blob, or null when no such row exists. Callers use only whether
     * the result is null, to decide whether to load the photo.
     */
    private byte[] getBitmapData(long id) {
        byte[] imgData = null;

        String columns[] = {ContactsContract.Data.MIMETYPE, ContactsContract.Data.DATA15,
                ContactsContract.CommonDataKinds.Photo.PHOTO_ID,
                ContactsContract.Data._ID};

        String where = ContactsContract.Data._ID + "= ? AND " + ContactsContract.Data.MIMETYPE + " == '" + ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";

        Cursor c = contentResolver.query(ContactsContract.Data.CONTENT_URI, columns, where, new String[]{id + ""}, null);

        if (c.getCount() > 0) {
            c.moveToFirst();
            imgData = c.getBlob(c.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO));
        }

        c.close();
        return imgData;
    }

    private void retrieveContacts(String nameFilter) {
        ContactRetriever r;
        r = new ContactRetriever() {
            public void newContact(PhoneContact c, int id) {
                contactAl.add(c);
            }
        };
        retrieveContacts(r,nameFilter);
    }

    private void retrieveContactsPhone(String nameFilter) {
        ContactRetriever r;
        r = new ContactRetriever() {
            public void newContact(PhoneContact c, int id) {
                contactAl.add(c);
            }
        };
        retrieveContactsPhone(r,nameFilter);
    }

    /**
     * For each row with has_phone_number set, queries that contact's phone rows, turns each into
     * an MSISDN with a label, and builds a PhoneContact only if at least one number is non-blank.
     * Each contact costs one phone query plus, when it has a photo, a Data query and a stream
     * read, so a full scan makes several provider calls per contact.
     */
    private void retrieveContacts(ContactRetriever retriever, String nameFilter) {
        int lookups = 0;
        int conCount, numCount, imgCount;

        Uri uri;

        // The filter picks the URI: an empty one lists all contacts, text that
        // MSISDN.isAlphaNumeric accepts goes to the contacts name filter, and anything else goes
        // to the phone-number lookup.
        if(nameFilter==null || nameFilter.length()==0) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else {
            if(MSISDN.isAlphaNumeric(nameFilter)) {
                uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(nameFilter));
            } else {
                uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(nameFilter));
            }
        }

        Cursor cursor = contentResolver.query(uri,
                new String[]{"_id","has_phone_number","photo_id",
                             ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);

        conCount = 0;
        numCount = 0;
        imgCount = 0;

        int contactIdCol = cursor.getColumnIndex("_id");
        int hasPhoneCol = cursor.getColumnIndex("has_phone_number");
        int displayNameCol = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        int photoIdCol = cursor.getColumnIndex("photo_id");

        long photoId = 0;

        boolean entryDump = false;

        while (cursor.moveToNext()) {
            if (cursor.getInt(hasPhoneCol) == 0) {
                continue;
            }
            int phoneNumberCol;
            String phoneNumber;

            String phoneLabel;

            if(entryDump) {
                DBG.write("*************************");
            }

            ArrayList<MSISDN> msisdnAl = new ArrayList<MSISDN>();

            String name = cursor.getString(displayNameCol);
            if(entryDump) {
                DBG.write("Name: '"+name+"'");
            }

            long contactId = cursor.getLong(contactIdCol);
            // photoId lives outside the loop; when the column exists it is overwritten on every
            // row, otherwise it stays 0 and no photos are fetched.
            if(photoIdCol>=0) {
                photoId = cursor.getLong(photoIdCol);
            }

            int type;

            Cursor phones;
            phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                    new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                            ContactsContract.CommonDataKinds.Phone.TYPE,
                            ContactsContract.CommonDataKinds.Phone.LABEL},
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                    new String[]{contactId + ""}, null);

            phoneNumberCol = 0;

            while (phones.moveToNext()) {
                phoneNumber = phones.getString(phoneNumberCol);
                type = phones.getInt(1);
                // Type 0 is the custom type, whose text sits in the row's LABEL column; every
                // other type maps to a system label string.
                if(type==0) {
                    phoneLabel = phones.getString(2);
                } else {
                    if(type >= 0 && type < numberLabelStrings.length
                            && numberLabelStrings[type] != null) {
                        phoneLabel = numberLabelStrings[type];
                    } else {
                        phoneLabel = Resources.getSystem().getString(
                                ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                        lookups++;

                        if(type >= 0 && type < numberLabelStrings.length) {
                            numberLabelStrings[type] = phoneLabel;
                        }
                    }
                }

                // Null or whitespace-only numbers are skipped; a contact left with none is not
                // passed on and takes no id.
                if(phoneNumber!=null && phoneNumber.trim().length()>0) {
                    if(entryDump) {
                        DBG.write("Number: '" + phoneNumber + "' (" + phoneLabel + ")");
                    }

                    msisdnAl.add(new MSISDN(phoneNumber, phoneLabel));
                }
            }
            phones.close();

            if(msisdnAl.size() > 0) {
                PhoneContact c = new PhoneContact(name);
                // The Data lookup only confirms that a photo row with data exists; the image
                // itself comes from the photo stream, in high resolution from API 14 on.
                if(photoId>0) {
                    byte[]imgData = getBitmapData(photoId);
                    if(imgData!=null) {
                        if(android.os.Build.VERSION.SDK_INT < 14) {
                            c.setBitmap(retrieveContactPhoto(contactId, false));
                        } else {
                            c.setBitmap(retrieveContactPhoto(contactId, true));
                        }
                        imgCount ++;
                    }
                }
                for(int idx = 0 ; idx < msisdnAl.size() ; idx++) {
                    c.addNumber(msisdnAl.get(idx));
                    numCount++;
                }
                retriever.newContact(c,conCount);
                conCount++;
                if(conCount%50==0) {
                    DBG.write("Looked up: "+conCount);
                }
                if(entryDump) {
                    DBG.write("Photo: '" + (c.hasBitmap() ? "YES" : "NO"));
                }
            }
        }

        cursor.close();

        DBG.write("Looked up "+conCount+" contacts with "+
                  numCount+" numbers and "+imgCount+" images");
    }

    /**
     * Builds contacts the same way as retrieveContacts, except that cnt tracks the 1-based row
     * position and every row before the last is skipped. Example: with 3 rows, rows 1 and 2 only
     * bump cnt and row 3 is processed; if that last row has no phone number, nothing is passed on.
     */
    private void retrieveContactsPhone(ContactRetriever retriever, String nameFilter) {
        int lookups = 0;
        int conCount, numCount, imgCount;

        Uri uri;

        if(nameFilter==null || nameFilter.length()==0) {
            uri = ContactsContract.Contacts.CONTENT_URI;
        } else {
            if(MSISDN.isAlphaNumeric(nameFilter)) {
                uri=Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_FILTER_URI,
                        Uri.encode(nameFilter));
            } else {
                uri=Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                        Uri.encode(nameFilter));
            }
        }

        Cursor cursor = contentResolver.query(uri,
                new String[]{"_id","has_phone_number","photo_id",
                             ContactsContract.Contacts.DISPLAY_NAME},
                null, null, null);

        conCount = 0;
        numCount = 0;
        imgCount = 0;

        long photoId = 0;

        boolean entryDump = false;

        int cnt=1;
        while (cursor.moveToNext()) {
            // Resolved again on every row, though the columns are the same for the whole cursor.
            int contactIdCol = cursor.getColumnIndex("_id");
            int hasPhoneCol = cursor.getColumnIndex("has_phone_number");
            int displayNameCol = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
            int photoIdCol = cursor.getColumnIndex("photo_id");

                // cnt is bumped on each skip path and at the end of a processed row, so it stays
                // equal to the row position.
                if (cursor.getInt(hasPhoneCol) == 0) {
                    cnt++;
                    continue;
                }
                if((cnt != cursor.getCount())) {
                    cnt++;
                    continue;
                }
                int phoneNumberCol;
                String phoneNumber;

                String phoneLabel;

                if (entryDump) {
                    DBG.write("*************************");
                }

                ArrayList<MSISDN> msisdnAl = new ArrayList<MSISDN>();

                String name = cursor.getString(displayNameCol);
                if (entryDump) {
                    DBG.write("Name: '" + name + "'");
                }

                long contactId = cursor.getLong(contactIdCol);
                if (photoIdCol >= 0) {
                    photoId = cursor.getLong(photoIdCol);
                }

                int type;

                Cursor phones;
                phones = contentResolver.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER,
                                ContactsContract.CommonDataKinds.Phone.TYPE,
                                ContactsContract.CommonDataKinds.Phone.LABEL},
                        ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?",
                        new String[]{contactId + ""}, null);

                phoneNumberCol = 0;

                while (phones.moveToNext()) {
                    phoneNumber = phones.getString(phoneNumberCol);
                    type = phones.getInt(1);
                    if (type == 0) {
                        phoneLabel = phones.getString(2);
                    } else {
                        if (type >= 0 && type < numberLabelStrings.length
                                && numberLabelStrings[type] != null) {
                            phoneLabel = numberLabelStrings[type];
                        } else {
                            phoneLabel = Resources.getSystem().getString(
                                    ContactsContract.CommonDataKinds.Phone.getTypeLabelResource(type));
                            lookups++;

                            if (type >= 0 && type < numberLabelStrings.length) {
                                numberLabelStrings[type] = phoneLabel;
                            }
                        }
                    }

                    if (phoneNumber != null && phoneNumber.trim().length() > 0) {
                        if (entryDump) {
                            DBG.write("Number: '" + phoneNumber + "' (" + phoneLabel + ")");
                        }

                        msisdnAl.add(new MSISDN(phoneNumber, phoneLabel));
                    }
                }
                phones.close();

                if (msisdnAl.size() > 0) {
                    PhoneContact c = new PhoneContact(name);
                    if (photoId > 0) {
                        byte[] imgData = getBitmapData(photoId);
                        if (imgData != null) {
                            if (android.os.Build.VERSION.SDK_INT < 14) {
                                c.setBitmap(retrieveContactPhoto(contactId, false));
                            } else {
                                c.setBitmap(retrieveContactPhoto(contactId, true));
                            }
                            imgCount++;
                        }
                    }
                    for (int idx = 0; idx < msisdnAl.size(); idx++) {
                        c.addNumber(msisdnAl.get(idx));
                        numCount++;
                    }
                    retriever.newContact(c, conCount);
                    conCount++;
                    if (conCount % 50 == 0) {
                        DBG.write("Looked up: " + conCount);
                    }
                    if (entryDump) {
                        DBG.write("Photo: '" + (c.hasBitmap() ? "YES" : "NO"));
                    }
                }

                cnt++;
            }

        cursor.close();

        DBG.write("Looked up "+conCount+" contacts with "+
                numCount+" numbers and "+imgCount+" images");
    }

    /**
     * Appends to contactAl without sorting; needs an instance built with a resolver.
     */
    public void populate(String nameFilter) {
        retrieveContacts(nameFilter);
    }

    /** Reads only the contact in the last row of the query result. */
    public void populatePhone(String nameFilter) {
        retrieveContactsPhone(nameFilter);
    }
}
