/*
 * Base for lookups that fill a ContactDetails from device contacts through a ContentResolver.
 */
package com.melviza.common.contacts;

import android.content.ContentResolver;

public abstract class InfoLocator
{

    public InfoLocator()
    {
    }

    //PUBLIC OPERATIONS
	abstract public void populateInfo(ContentResolver contentResolver, ContactDetails cd, boolean debug);
}
