/*
 * Contact record for one phone number, holding a name, picture, lookup flags and a creation
 * timestamp. It implements QuickSortObject through a numeric key built from the name.
 */
package com.elsalin.core.tablet;

import android.graphics.Bitmap;

import com.melviza.common.QuickSortObject;

import java.io.UnsupportedEncodingException;

public class RawContact implements QuickSortObject {
	public String number;
	public String name;
	public Bitmap image;
	public boolean lookedUp;
	public boolean notOnPhone;
	public long timestamp;
	
	/**
	 * Each of seven rounds shifts the key left one byte and adds the next ASCII letter or digit,
	 * or adds nothing once the bytes run out. For example "Al b" gives 0x416C6200000000, so a name
	 * sorts before a longer name sharing its prefix, and uppercase sorts before lowercase.
	 */
	public long getValueForSorting()
	{
		byte bytes[];
		try {
			bytes = name.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = name.getBytes();
		}
		long res = 0;
		int validLetters = 0;
		int bytesUsed = 0;
		// Packs up to seven ASCII letters or digits of the name into the key;
		// any other bytes are skipped
		while (validLetters < 7)
		{
			res <<= 8;
			while (bytesUsed < bytes.length)
			{
				if ((bytes[bytesUsed] >= 97 && bytes[bytesUsed] <= 122)
				||	(bytes[bytesUsed] >= 65 && bytes[bytesUsed] <= 90)
				||	(bytes[bytesUsed] >= 48 && bytes[bytesUsed] <= 57))
				{
					res += bytes[bytesUsed++]&0xff;
					break;
				}
				++bytesUsed;
			}
			++validLetters;
		}
		return res;
	}
	/**
	 * The copy keeps the source timestamp rather than its own creation time, and lookedUp stays
	 * false because copy does not set it.
	 */
	public RawContact dupe()
	{
		return RawContact.copy(new RawContact(number), this);
	}
	
	public static RawContact copy(RawContact dst, RawContact src)
	{
		dst.number = src.number;
		dst.name = src.name;
		dst.image = src.image;
		dst.notOnPhone = src.notOnPhone;
		dst.timestamp = src.timestamp;
		return dst;
	}
	
	public RawContact(String number)
	{
		this.number = number;
		timestamp = System.currentTimeMillis();
	}
	
}
