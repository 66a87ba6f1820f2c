/*
 * Holds one phone-book entry: a display name, a lowercase trimmed key made from it, an optional
 * photo kept both as a decoded Bitmap and as Base64 text, and a growing list of MSISDN numbers.
 * serialise writes tagged lines (300 name, 301 photo, 302 label, 303 number) that deserialise
 * reads back, so the two must change together. addNumber and getNumbers share syncObj, and each
 * added number republishes a fresh array for readers.
 */
package com.melviza.common.contacts;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.melviza.common.Base64;
import com.melviza.common.MSISDN;
import com.melviza.common.QuickSortObject;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.StringTokenizer;

public class PhoneContact implements QuickSortObject {
    private Object syncObj = new Object();

    private String key;
    private String name;
    private Bitmap bitmap;
    /**
     * Array view of numberAl, rebuilt on every addNumber so getNumbers and serialise always see a
     * complete array; starts empty rather than null.
     */
    private MSISDN [] numbers = new MSISDN[0];
    private ArrayList<MSISDN> numberAl = new ArrayList<MSISDN>();


    private String bitmapData;


    public PhoneContact(String name) {
        super();
        this.name = name;
        this.key = nameToKey(this.name);
    }

    /**
     * Packs the first seven ASCII letters or digits of the UTF-8 name into a long, one byte each,
     * first byte highest. Other bytes are skipped and missing ones stay zero, so a prefix ranks
     * below longer names and uppercase ranks below lowercase. Example: "Al-B" gives 0x41, 0x6C,
     * 0x42 and four zero bytes, i.e. 0x416C4200000000.
     */
    public long getValueForSorting() {
        long val = 0;
        byte [] b;
        try {
            b = name.getBytes("UTF-8");
        } catch(UnsupportedEncodingException uee) {
            b = name.getBytes();
        }
        int j = 0;
        for(int i = j ; i < 7 ; i++) {
            val = val << 8;
            for(; j < b.length ; j++) {
                if(b[j] >= 97 && b[j] <= 122 || b[j] >= 65 && b[j] <= 90
                   || b[j] >= 48 && b[j] <= 57) {
                    val += b[j] & 0xff;
                    // Needed because break skips the loop's own j++; the next outer pass resumes
                    // scanning after this byte.
                    j++;
                    break;
                }
            }
        }
        return val;
    }

    /**
     * Lines under four characters and unknown tags are ignored, and the value starts after the tag
     * and one separator character. A 302 label attaches only to the next 303 number. 301 and 303
     * lines before any 300 are dropped, a later 300 starts a new contact and discards the earlier
     * one, and text with no 300 line gives null.
     */
    public static PhoneContact deserialise(String str) {
        PhoneContact res = null;
        String line;
        String nTag;
        StringTokenizer stk = new StringTokenizer(str,"\n");

        String name=null;
        String bitmapData=null;
        String label=null;

        while(stk.hasMoreTokens()) {
            line = stk.nextToken();
            if(line.length() < 4) {
                continue;
            }
            nTag = line.substring(0, 3);
            line = line.substring(4);

            if(nTag.compareTo("300") == 0) {
                name = line;
                res = new PhoneContact(name);
            } else if(nTag.compareTo("301") == 0) {
                if (res == null) {
                    continue;
                }
                bitmapData = line;
                res.setBitmap(bitmapData);
            } else if(nTag.compareTo("302") == 0) {
                label = line;
            } else if(nTag.compareTo("303") == 0) {
                if (res == null) {
                    continue;
                }
                if(label == null) {
                    res.addNumber(line);
                } else {
                    res.addNumber(line,label);
                    label = null;
                }
            }
        }

        return res;
    }

    /**
     * Each line ends in a newline, so a separator that PhoneDb appends after an entry lands on its
     * own line.
     */
    public String serialise() {
        StringBuffer sb = new StringBuffer();

        sb.append("300 "+name+"\n");

        if(bitmapData!=null) {
            sb.append("301 "+bitmapData+"\n");
        }

        for(int i = 0 ; i < numbers.length ; i++) {
            if(numbers[i].hasLabel()) {
                sb.append("302 "+numbers[i].getLabel()+"\n");
            }
            sb.append("303 "+numbers[i].getNumber()+"\n");
        }

        return sb.toString();
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }

    public MSISDN[] getNumbers() {
        synchronized(syncObj) {
            MSISDN [] res = new MSISDN[numbers.length];
            System.arraycopy(numbers,0,res,0,res.length);
            return res;
        }
    }

    public boolean hasBitmap() {
        return bitmap!=null;
    }

    /**
     * Gives the text only while a decoded bitmap exists; setBitmap(Bitmap) leaves bitmapData
     * unchanged, so the two can disagree.
     */
    public String getBitmapB64() {
        return bitmap!=null?bitmapData:null;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void addNumber(MSISDN msisdn) {
        synchronized(syncObj) {
            numberAl.add(msisdn);
            numbers = numberAl.toArray(new MSISDN[0]);
        }
    }

    public void addNumber(String number, String label) {
        addNumber(new MSISDN(number, label));
    }

    public void addNumber(String number) {
        addNumber(number, null);
    }

    /**
     * If the bytes don't decode, BitmapFactory yields null and hasBitmap turns false, but the text
     * is kept and serialise still writes its 301 line.
     */
    public void setBitmap(String bitmapData) {
        synchronized(syncObj) {
            this.bitmapData = bitmapData;
            byte [] data = Base64.decode(bitmapData);
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        }
    }

    public void setBitmap(Bitmap bitmap) {
        synchronized(syncObj) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Lowercases with the default locale, then trims; name must be non-null, since the constructor
     * calls this too.
     */
    public static String nameToKey(String name) {
        return name.toLowerCase().trim();
    }
}
