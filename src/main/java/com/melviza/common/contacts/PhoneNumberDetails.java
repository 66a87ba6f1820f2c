/*
 * Per-number state for a contact: the number and its type text plus presence data (online state,
 * capabilities, typing flag, text preview, presence registration). The boolean setters mostly
 * return false when the new value matches the stored one, so callers can react to changes only.
 * getOnlineState masks the stored state with AppConfig.ipEnabled, and the copy constructor gives
 * the copy its own ContactCapabilities object.
 */
package com.melviza.common.contacts;

import com.melviza.common.AppConfig;
import com.melviza.common.MSISDN;

public class PhoneNumberDetails {
    private String phoneNumber;
    private String phoneType;
    private OnlineState onlineState;
    private ContactCapabilities contactCapabilities;
    private boolean isTyping;
    private String textPreview;

    private boolean registeredForPresenceUpdates;

    public PhoneNumberDetails(String number, String phoneType) {
	    phoneNumber = number;
        this.phoneType = phoneType;
        onlineState = OnlineState.UNKNOWN;
        isTyping = false;
        contactCapabilities = new ContactCapabilities();
        registeredForPresenceUpdates = false;
        textPreview = null;
    }

    /**
     * Goes through the setters, so the given ContactCapabilities object is stored as is and shared
     * with the caller, even if null; textPreview stays null.
     */
    public PhoneNumberDetails(String number, String phoneType, OnlineState onlineState,
            ContactCapabilities contactCapabilities) {
        setPhoneNumber(number);
        setPhoneType(phoneType);
        setOnlineState(onlineState);
        setContactCapabilities(contactCapabilities);
        setIsTyping(false);
        setRegisteredForPresence(false);
    }

    /**
     * The capabilities object is new and receives only the source's value, so changing one copy's
     * capabilities leaves the other alone; textPreview is not copied and starts null.
     */
    public PhoneNumberDetails(PhoneNumberDetails pnd) {
        setPhoneNumber(new String(pnd.getPhoneNumber()));
        setPhoneType(new String(pnd.getPhoneType()));
        setOnlineState(pnd.getOnlineState());
        contactCapabilities = new ContactCapabilities();
        setContactCapabilitiesValue(pnd.getContactCapabilities().getCapabilitiesValue());
        setIsTyping(pnd.getIsTyping());
        setRegisteredForPresence(pnd.registeredForPresenceUpdates);
    }

    public void setPhoneNumber(String ph) {
        phoneNumber = ph;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneType(String ph) {
        phoneType = ph;
    }

    public String getPhoneType() {
        return phoneType;
    }

    public boolean setOnlineState(OnlineState ols) {
        if(onlineState == ols) return false;
        onlineState = ols;
        return true;
    }

    public OnlineState getOnlineState() {
        // Reports UNKNOWN whenever AppConfig.ipEnabled is false, whatever is stored;
        // setOnlineState compares against the stored field, not this result.
        return AppConfig.ipEnabled?onlineState:OnlineState.UNKNOWN;
    }

    /**
     * While no object is held, cc is stored without being read; after that, a cc with the same
     * value is not adopted and the old object stays.
     */
    public boolean setContactCapabilities(ContactCapabilities cc) {
        if(contactCapabilities == null ||
                cc.getCapabilitiesValue() != contactCapabilities.getCapabilitiesValue()) {
            contactCapabilities = cc;
            return true;
        }
        return false;
    }

    /**
     * Changes the held object in place; returns false and does nothing when none is held.
     */
    public boolean setContactCapabilitiesValue(int ccv)  {
        if(contactCapabilities != null && ccv != contactCapabilities.getCapabilitiesValue()) {
            contactCapabilities.setCapabilities(ccv);
            return true;
        }
        return false;
    }

    public ContactCapabilities getContactCapabilities() {
        return contactCapabilities;
    }

    public boolean setIsTyping(boolean it) {
        if(isTyping == it) return false;
        isTyping = it;
        return true;
    }

    public boolean getIsTyping() {
        return isTyping;
    }

    public boolean setTextPreview(String tp) {
        // Returns false only when old and new are both non-null and equal; setting null always
        // returns true, even over null.
        if(textPreview != null && tp != null && textPreview.compareTo(tp)==0) return false;
        textPreview = tp;
        return true;
    }

    public String getTextPreview() {
        return textPreview;
    }

    public void setRegisteredForPresence(boolean rfpu) {
        registeredForPresenceUpdates = rfpu;
    }

    public boolean isRegisteredForPresenceUpdates() {
        return registeredForPresenceUpdates;
    }

    public String getFormatedPhoneNumber() {
        // Computed on each call; the stored number stays as given.
        return MSISDN.cleanupNumber(phoneNumber);
    }
}
