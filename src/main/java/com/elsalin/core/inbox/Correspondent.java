/*
 * Holds one correspondent's number, name, photo and refresh state; a null photo is replaced by one
 * generated from the name.
 */
package com.elsalin.core.inbox;

import android.graphics.Bitmap;

public class Correspondent
{
    public String number;
    public String name;
    public Bitmap photo;
    public boolean notOnPhone;
    public long timestamp;
    
	public Correspondent(AnonPhotoFactory anonFactory, String number, String name, Bitmap photo)
    {
		this.number = number;
		this.name = name;
		this.photo = photo == null ? anonFactory.genAnonPhoto(name) : photo;
    }
}
