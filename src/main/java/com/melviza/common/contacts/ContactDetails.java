/*
 * Models one address-book contact and its list of phone numbers, each a PhoneNumberDetails with
 * its own online state, capabilities, typing flag and text preview. The per-number methods find
 * the entry with MSISDN.compare and log when no number matches. The contact-wide methods fold all
 * entries into one answer, such as the highest online state or the OR of the capability bits.
 * Setters that report a change raise a sticky changed flag, which isChanged reads and clears.
 * refresh swaps in a new number list while keeping the online states already known.
 */
package com.melviza.common.contacts;

import android.graphics.Bitmap;

import com.melviza.common.AppConfig;
import com.melviza.common.DBG;
import com.melviza.common.MSISDN;

import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class ContactDetails
{
    
    private ArrayList<PhoneNumberDetails>   allNumberDetails     = new ArrayList<PhoneNumberDetails>();
    /**
     * Fallback returned by getCapabilities(String) when no number matches; it keeps the default of
     * all three bits.
     */
    private ContactCapabilities         capabilities         = new ContactCapabilities();
    private long                        photoId = 0;
    /**
     * Held softly so the bitmap can be reclaimed under memory pressure; getPhoto then yields null
     * and the photo must be set again.
     */
    private SoftReference<Bitmap>               photo = null;
    
    private String                      msisdn;
    private String                      name;
    private long                        id;
    
    private boolean                     changed;        //Has anything about this contact changed?

    
    public ContactDetails()
    {
    }
    
    public ContactDetails( String number )
    {
        // The number is cleaned first. The cleaned form becomes both the single number entry and
        // the display name, with state UNKNOWN and default capabilities.
        msisdn = MSISDN.cleanupNumber(number);
        
        PhoneNumberDetails pnd = new PhoneNumberDetails(msisdn ,
                "" ,
                OnlineState.UNKNOWN ,
                new ContactCapabilities() );
        allNumberDetails.add(pnd);
        
        name = msisdn;
    }
    
    public ContactDetails(String thisContactNum,
                        long id,
                        long photoId,
                        String contactName,
                        PhoneNumberDetails[] numbersArray)
    {
        // Field initializers have already run, so the number list is still empty here and refresh
        // gives every passed number the state UNKNOWN.
        refresh(thisContactNum,
                            id,
                            photoId,
                            contactName,
                            numbersArray);
    }
    
    
    /////////////////////////////////////////////////////////////////////////////
    //  PUBLIC OPERATIONS
    /////////////////////////////////////////////////////////////////////////////
    public String getName()
    {
        
        // The contact shows as Anonymous only when both the name and the number are "0"; a name of
        // "0" alone can't come through setName, which already rewrites it.
        if (name.compareTo("0") == 0 && msisdn.compareTo("0") == 0)
            return "Anonymous";
        else
            return name;
    }
    
    
    public List<String> getAllNumbers()
    {
        ArrayList<String> allNumbers = new ArrayList<String>();
        for (PhoneNumberDetails pnd : allNumberDetails)
        {
            allNumbers.add(pnd.getFormatedPhoneNumber());
        }
        return allNumbers;
    }
    
    public PhoneNumberDetails[] getAllNumberDetails()
    {
        // The zero-length array only fixes the element type, so toArray returns a fresh array; its
        // elements are still the live entries.
        PhoneNumberDetails [] array = new PhoneNumberDetails[]{};
        return allNumberDetails.toArray(array);
    }
    
    /**
     * Returns ONLINE as soon as any number is online, otherwise the state with the highest code.
     * For example, OFFLINE (0) and BUSY (4) give BUSY, and IDLE (1) with INVISIBLE (3) gives
     * INVISIBLE. Each number goes through getOnlineState(String), so the ipOnly rules apply; an
     * empty list or disabled IP support yields UNKNOWN (-1).
     */
    public OnlineState getOnlineState()
    {
        // This will get the most significant Online State of all the numbers
        OnlineState os = OnlineState.UNKNOWN;
        if(AppConfig.ipEnabled)
        {
            for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
            {

                if(getOnlineState(phoneNumberDetails.getPhoneNumber()).equals(OnlineState.ONLINE))
                {
                    return OnlineState.ONLINE;
                }
                if(getOnlineState(phoneNumberDetails.getPhoneNumber()).getValue() > os.getValue())
                {
                    os = getOnlineState(phoneNumberDetails.getPhoneNumber());
                }

            }
        }
        return os;
    }
    
    /**
     * Answers for the first number equal under MSISDN.compare. Without IP support, or when nothing
     * matches, the answer is UNKNOWN, and the no-match case is also logged.
     */
    public OnlineState getOnlineState(String nrInQuestion)
    {
        if(AppConfig.ipEnabled)
        {
            for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
            {
                if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0
                 )
                {
                    // In ipOnly mode, a number that is missing a capability the configuration
                    // enables reports OFFLINE whatever its stored state. For example, with voice
                    // enabled and only bits 1 and 4 set, the result is OFFLINE.
                    if(AppConfig.ipOnly)
                    {
                        // if the number lacks an enabled voice or messaging capability it counts as offline
                        if(((AppConfig.voiceEnabled && ! phoneNumberDetails.getContactCapabilities().canDoVoice())  ||
                            (AppConfig.messagingEnabled && ! phoneNumberDetails.getContactCapabilities().canDoMessaging())))
                        {
                            return OnlineState.OFFLINE;
                        }

                        return phoneNumberDetails.getOnlineState();
                    }
                    else
                    {
                        return phoneNumberDetails.getOnlineState();
                    }

                }
            }
            DBG.write("Hmmmmm, Asked for Online State of number, "+nrInQuestion+" not contained in PND Array");
        }
        return OnlineState.UNKNOWN;
    }
    
    /**
     * Only numbers whose state is already known are updated, so numbers never given a state stay
     * UNKNOWN.
     */
    public boolean setOnlineState(OnlineState newState)
    {
        boolean anyChanges = false;
        
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {

            if(phoneNumberDetails.getOnlineState() != OnlineState.UNKNOWN )
            {
                // The non-short-circuit | still calls setOnlineState on every number; with || the
                // later numbers would be skipped once one change was seen.
                anyChanges = anyChanges | phoneNumberDetails.setOnlineState(newState);
            }

        }
        
        // Only ever raises the flag, so a pass with no changes leaves an earlier pending change in
        // place.
        changed = (anyChanges == true ? true : changed);
        
        return anyChanges;
    }

    public boolean setOnlineState(String nrInQuestion, OnlineState newState)
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {

            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
            {
                boolean anyChanges = phoneNumberDetails.setOnlineState(newState);
                changed = (anyChanges == true ? true : changed);
                return anyChanges;
            }
        }
        
        DBG.write("Hmmmmm, Asked to set Online State of number, "+nrInQuestion+" not contained in PND Array");
        return false;
    }
    
    /**
     * ORs the bits of every number into a new object; for example, 1 and 6 give 7. An empty list
     * gives 0, and changes to the result don't reach the numbers.
     */
    public ContactCapabilities getCapabilities()
    {
        int cb = 0;
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            cb = cb | phoneNumberDetails.getContactCapabilities().getCapabilitiesValue();
        }
        return new ContactCapabilities(cb);
    }
    
    /**
     * Unlike the no-argument form, this returns the matching number's own object, so enabling a
     * bit on it changes that number. With no match it returns the fallback field.
     */
    public ContactCapabilities getCapabilities( String nrInQuestion )
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                return phoneNumberDetails.getContactCapabilities();
        }
        
        return capabilities;
    }
    
    /**
     * Delegates to the first matching number and returns its change result; the changed flag is
     * left as it is here.
     */
    public boolean setCapabilities(String nrInQuestion, int value )
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                return phoneNumberDetails.setContactCapabilitiesValue(value);
        }

        DBG.write("Hmmmmm, Asked to set Capabilities for number, "+nrInQuestion+" not contained in PND Array");
        return false;
    }
    
    public boolean getIsTyping()
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if(phoneNumberDetails.getIsTyping())
                return true;
        }
        return false;
    }


    public boolean getIsTyping( String nrInQuestion )
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                return phoneNumberDetails.getIsTyping();
        }         

        DBG.write("Hmmmmm, Asked to get IsTyping state for number, "+nrInQuestion+" not contained in PND Array");
        return false;
    }
    
    public boolean setIsTyping(String number, boolean value)
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(number, phoneNumberDetails.getPhoneNumber()) == 0 )
            {
                boolean anyChanges = phoneNumberDetails.setIsTyping(value);
                changed = (anyChanges == true ? true : changed);
                return anyChanges;
            }
        }
        
        
        DBG.write("Hmmmmm, Asked to set typing status for number, "+number+" not contained in PND Array");
        return false;
    }
    
    public String getTextPreview( String nrInQuestion )
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                return phoneNumberDetails.getTextPreview();
        }

        DBG.write("Hmmmmm, Asked to get TextPreview for number, "+nrInQuestion+" not contained in PND Array");
        return null;
    }
    
    public boolean setTextPreview(String nrInQuestion, String value )
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                return phoneNumberDetails.setTextPreview(value);
        }

        DBG.write("Hmmmmm, Asked to set text preview for number, "+nrInQuestion+" not contained in PND Array");
        return false;
    }
    
    /**
     * There is no early exit, so every entry equal to the number is marked if the list holds it
     * more than once.
     */
    public void markAllNumbersRegisteredForPresence(String nrInQuestion)
    {
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {

            if( MSISDN.compare(nrInQuestion, phoneNumberDetails.getPhoneNumber()) == 0 )
                phoneNumberDetails.setRegisteredForPresence(true);
        }
    }
    
    
    public String getMSISDN()
    {
        return msisdn;
    }
    
    
    public long getId()
    {
        return id;
    }


    public void setName(String contactName)
    {
        if (contactName.compareTo("0") == 0)
            this.name = "Anonymous";
        else
            this.name = contactName;
    }
    
    public void setId(long id)
    {
        this.id = id;
    }

    /**
     * Carries over known online states before swapping the list: each incoming number gets the
     * state its match had in the old list, or UNKNOWN if it is new or IP support is off. Doing
     * this after the assignment would read the new list and lose those states. The contact is
     * marked changed even when nothing differs.
     */
    public void refresh(String thisContactNum, long id, long photoId, String contactName, PhoneNumberDetails[] numbersArray)
    {
        setName(contactName);
        setId(id);

        for(int i = 0 ; i < numbersArray.length ; i++)
            numbersArray[i].setOnlineState(getOnlineState(numbersArray[i].getPhoneNumber()));

        // The array is copied into a growable ArrayList, so addPhoneNumberDetails can append to it
        // and later additions don't write through to the caller's array.
        allNumberDetails = new ArrayList<PhoneNumberDetails>(Arrays.asList(numbersArray));
        msisdn = MSISDN.cleanupNumber(thisContactNum);
        this.photoId = photoId;
        changed = true;
    }

    /**
     * Counts numbers whose state isn't UNKNOWN, which are the only ones ipOnly mode counts.
     */
    private int getNumOfIPEnabledNums()
    {
        int numOfIPEnabledNums = 0;
        for(PhoneNumberDetails pnd : allNumberDetails)
        {
            if(pnd.getOnlineState() != OnlineState.UNKNOWN)
                numOfIPEnabledNums++;
        }
        return numOfIPEnabledNums;
    }

    /**
     * Shows the first eligible number and appends ", ..." when more exist. For example, with three
     * numbers of which only one has a known state, ipOnly mode shows just that number, while other
     * modes show the first number plus ", ...".
     */
    public String getDisplayNumber()
    {
        PhoneNumberDetails phoneNumber = getFirstNumber();
		String number;
        if(phoneNumber == null)
        {
            number = "";
        }
        else
        {
            number = phoneNumber.getFormatedPhoneNumber();
            if (AppConfig.ipOnly)
            {
                if (getNumOfIPEnabledNums() > 1)
                    number += ", ...";
            }
            else
            {
                if (allNumberDetails.size() > 1)
                    number += ", ...";
            }
        }

		return number;
    }

    /**
     * In ipOnly mode, numbers with an UNKNOWN state are skipped; null means none qualifies or the
     * list is empty.
     */
    public PhoneNumberDetails getFirstNumber()
    {
        for( PhoneNumberDetails phoneNumberDetails : allNumberDetails )
        {
            if(!AppConfig.ipOnly || phoneNumberDetails.getOnlineState() != OnlineState.UNKNOWN)
            {
                return phoneNumberDetails;
            }
        }
        return null;
    }

    public PhoneNumberDetails getPhoneNumberDetails(String msisdn)
    {
        if(allNumberDetails == null || allNumberDetails.isEmpty())
            return null;
        for (PhoneNumberDetails phoneNumberDetails : allNumberDetails)
        {
            if(MSISDN.compare(msisdn, phoneNumberDetails.getPhoneNumber()) == 0)
                return phoneNumberDetails;
        }
        return null;    //Number not found in the allNumberDetails list
    }

    public void addPhoneNumberDetails(PhoneNumberDetails pnd)
    {
        if(allNumberDetails != null)
            allNumberDetails.add(pnd);
    }

    /**
     * Counts the same way getDisplayNumber decides on its suffix, so the two agree in both modes.
     */
    public int getSizeNumber()
    {
         int sizeNumber = 0;
        if(AppConfig.ipOnly)
        {
            if (allNumberDetails != null)
                sizeNumber = getNumOfIPEnabledNums();
        }
        else
        {
            if (allNumberDetails != null)
                sizeNumber = allNumberDetails.size();
        }
        return sizeNumber;
    }

    /**
     * Reading consumes the flag: the first call after a change returns true and clears it, so only
     * one caller sees each change.
     */
    public boolean isChanged()
    {
        if(changed)
        {
            changed = false;
            return true;
        }
        else
            return false;
    }
    
    @Override
    public String toString()
    {
        String result = name;
        for (String number : getAllNumbers())
        {
            result += " "+number;
        }

        return result;
    }


    public long getPhotoId()
    {
        return photoId;
    }


    /**
     * Depends only on the stored photo id; the bitmap itself may be absent or reclaimed.
     */
    public boolean hasPhoto()
    {
        if (photoId != 0)
            return true;
        else
            return false;
    }


    public Bitmap getPhoto()
    {
        
        if (photo == null)
            return null;
        else
            return photo.get();
    }


    public void setPhoto(Bitmap photo)
    {
        this.photo = new SoftReference<Bitmap>(photo);
    }

    public void setPhotoId(long photoId)
    {
        this.photoId = photoId;
    }

    /**
     * Uses the numbers, id and name, the same fields equals compares, so equal contacts hash
     * alike; msisdn, the photo and the changed flag play no part.
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((allNumberDetails == null) ? 0 : allNumberDetails.hashCode());
        // Folds the 64-bit id into an int by XOR-ing its high and low halves.
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        return result;
    }


    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ContactDetails other = (ContactDetails) obj;
        if (allNumberDetails == null)
        {
            if (other.allNumberDetails != null)
                return false;
        }
        else if (!allNumberDetails.equals(other.allNumberDetails))
            return false;
        if (id != other.id)
            return false;
        if (name == null)
        {
            if (other.name != null)
                return false;
        }
        else if (!name.equals(other.name))
            return false;
        return true;
    }
}
