/*
 * Holds a contact's abilities as bit flags in one int: bit 1 is tested by the messaging methods,
 * bit 2 by voice and bit 4 by video. The enable and disable methods change the stored int. The
 * getValueTo variants compute the same result but leave this object untouched, so a caller can get
 * the new value before applying it.
 */
package com.melviza.common.contacts;

public class ContactCapabilities
{
    
    /**
     * Starts at 0 when the int constructor is used; the no-argument constructor sets all three
     * bits, giving 7.
     */
    private int capabilities;

    
    public  ContactCapabilities()
    {
        capabilities = 1 | 2 | 4;
    }
    
    
    
    public  ContactCapabilities(int capabilities)
    {
        setCapabilities(capabilities);
    }
    
    
    //PUBLIC OPERATIONS
    
    public boolean setCapabilities(int capabilities)
    {
        // Reports whether the value actually changed, so callers can skip work on repeated values;
        // for example, setting 7 over 7 returns false.
        if( this.capabilities == capabilities )
        {
            return false;
        }
        else
        {
            this.capabilities = capabilities;
            return true;
        }
    }
    
    public int getCapabilitiesValue()
    {
        return this.capabilities;
    }
    
    public boolean canDoMessaging()
    {
        return (capabilities&1) > 0;
    }
    
    public int getValueToEnableMessagingCapability()
    {
        return (capabilities | 1);
    }
    
    
    public void enableMessagingCapability()
    {
        capabilities = (capabilities | 1);
    }
    
    public int getValueToDisableMessagingCapability()
    {
        // Clears only bit 1 by using the inverted mask: 7 becomes 6, and 6 stays 6.
        return (capabilities & (~1));
    }
    
    
    public void disableMessagingCapability()
    {
        capabilities = (capabilities & (~1));
    }
    
    public boolean canDoVoice()
    {
        return (capabilities&2) > 0 ;
    }
    
    public int getValueToEnableVoiceCapability()
    {
        return (capabilities | 2);
    }
    
    public void enableVoiceCapability()
    {
        capabilities = (capabilities | 2);
    }
    
    public int getValueToDisableVoiceCapability()
    {
        return (capabilities & (~2));
    }
    
    
    public void disableVoiceCapability()
    {
        capabilities = (capabilities & (~2));
    }
    
    public boolean canDoVideo()
    {
        return (capabilities&4) > 0;
    }
    
    public int getValueToEnableVideoCapability()
    {
        return (capabilities | 4);
    }
    
    public void enableVideoCapability()
    {
        capabilities = (capabilities | 4);
    }
    
    public int getValueToDisableVideoCapability()
    {
        return (capabilities & (~4));
    }
    
    
    public void disableVideoCapability()
    {
        capabilities = (capabilities & (~4));
    }
}
