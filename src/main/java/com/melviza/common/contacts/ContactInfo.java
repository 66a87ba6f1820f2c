/*
 * Collects a display name and a list of distinct phone numbers for one contact, with the first
 * added number serving as the primary one.
 */
package com.melviza.common.contacts;

import java.util.ArrayList;

public class ContactInfo
{

    private ArrayList<String> phoneNumbers;
    private String mPhoneNumber, mDisplayName;

    public ContactInfo()
    {
    	phoneNumbers = new ArrayList<String>();
    }


    //PUBLIC OPERATIONS

    public void    setDisplayName( String displayName )
    {
        mDisplayName = displayName;
    }

    public  String  getDisplayName()
    {
        return  mDisplayName;
    }

    public  void    addPhoneNumber(String phoneNumber)
    {   //We need to add only unique numbers
        String [] nums = getAllPhoneNumbers();
        int i, len = nums.length;

        for( i=0 ; i<len ; i++ )
            if( nums[i].compareTo(phoneNumber) == 0 )
                break;
        // The loop reaches the end only when no stored number matched exactly. Exact duplicates
        // are dropped, but differently formatted forms of one number are both kept.
        if( i == len )
            phoneNumbers.add(phoneNumber);
    }

    public  String  getPhoneNumber()
    {
        return  phoneNumbers.size() == 0 ? "" : phoneNumbers.get(0);
    }

    public String[] getAllPhoneNumbers()
    {
    	return phoneNumbers.toArray(new String[]{});

    }
}
