package com.melviza.common;

/**
 * Represents an MSISDN - a phone number on the planet.
 */
public class MSISDN {
    private String number;
    private String revNumber;

    // Associated label, if applicable.
    private String label;

    // If the number constains any alphabetic letters then this is set to true.
    private boolean isAlphaNumeric;

    /**
     * Clean up a phone number. Cleanup is very rough. Basically strips out any non-numeric characters leaving alone
     * any leading plus signs.
     * <p/>
     * If the string contains alphanumeric characters then the string is unchanged.
     */
    public static String cleanupNumber(String origNumber) {
        // Strings with letters are kept exactly as given, spaces and punctuation included.
        // Otherwise only digits and a '+' at index 0 survive. For example, "+1 (555) 123-4567"
        // gives "+15551234567", but " +1" loses its '+' because it is not at index 0. A null
        // origNumber throws NullPointerException at length().
        StringBuffer sb = new StringBuffer();

        if ( !isAlphaNumeric(origNumber))
            for (int i = 0; i < origNumber.length(); i++) {
                boolean omit = true;
                char ch = origNumber.charAt(i);
                if ((ch >= '0') && (ch <= '9'))
                    omit = false;
                else if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z')))
                    omit = false;
                else if ((i == 0) && (ch == '+'))
                    omit = false;

                if ( !omit)
                    sb.append(ch);
            }
        else
            sb.append(origNumber);

        return sb.toString();
    }

    /**
     * Check if a given number contains any alphabetic characters.
     */
    public static boolean isAlphaNumeric(String number) {
        // Only ASCII a-z and A-Z count as letters; digits, punctuation and non-ASCII letters do
        // not. A null number gives false.
        boolean found = false;
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                char ch = number.charAt(i);
                if (((ch >= 'a') && (ch <= 'z')) || ((ch >= 'A') && (ch <= 'Z'))) {
                    found = true;
                    break;
                }
            }
        }

        return found;
    }

    /**
     * Return true if this MSISDN is alphanumeric.
     */
    public boolean isAlphaNumeric() {
        return isAlphaNumeric(number);
    }

    /**
     * Given a string phone number reverse the string. Note that no cleanup
     * is performed.
     */
    public static String reverseNumber(String number) {
        // Reversing puts the final digit first, so match() compares numbers from their common
        // tail, where differently prefixed forms of a number still agree. A null number throws
        // NullPointerException.
        StringBuffer sb = new StringBuffer();

        for (int i = number.length() - 1; i >= 0; i--) {
            sb.append(number.charAt(i));
        }

        return sb.toString();
    }

    /**
     * Return the phone number associated with this MSISDN.
     */
    public String getNumber() {
        return number;
    }

    /**
     * Return the label associated with this MSISDN
     */
    public String getLabel() {
        return label;
    }

    /**
     * Return the phone number associated with this MSISDN - reversed!
     */
    public String getRevNumber() {
        return revNumber;
    }

    /**
     * Private method to check if two reversed numbers match - we allow for
     * various quirks such as 10-digit vs 11-digit numbers and leading +/0
     * characters as well.
     *
     * @return 0 if numbers match, else -1
     */
    private static int match(String r1, String r2) {
        // Identical strings match. Otherwise at least 6 leading chars (the number's last 6 digits)
        // must agree, and then either one string ends there or one string's remainder is only '0'
        // and '+'. Anything else gives -1.
        int rc = 0;

        int len1 = r1.length();
        int len2 = r2.length();

        int matchLen;
        for (matchLen = 0; (matchLen < len1) && (matchLen < len2); matchLen++) {
            if (r1.charAt(matchLen) != r2.charAt(matchLen))
                break;
        }

        // Example: reversed "+447700900123" and "07700900123" share 10 chars, and r2's remainder
        // "0" is all zeros, so they match. "12345" and "012345" share only 5 chars and fail.
        if ((matchLen != len1) || (matchLen != len2)) {
            // The numbers aren't exactly alike.

            if (matchLen >= 6) {
                // Extra leading digits on the longer number are ignored here, so "7946123456"
                // matches "447946123456".
                if ((matchLen == len1) || (matchLen == len2)) {
                    // We reached the end of one of the numbers so assume match
                } else {
                    // Carry on scanning past any leading 0s or + signs
                    int i;
                    for (i = matchLen; i < len1; i++) {
                        char ch = r1.charAt(i);
                        if ((ch != '0') && (ch != '+'))
                            break;
                    }

                    if (i == len1) {
                        // We reached the end of r1 looking for the +s and 0s
                        // so assume match.
                    } else {
                        for (i = matchLen; i < len2; i++) {
                            char ch = r2.charAt(i);
                            if ((ch != '0') && (ch != '+'))
                                break;
                        }

                        if (i == len2) {
                            // We reached the end of r2 looking for the +s and 0s
                            // so assume match.
                        } else
                            rc = -1;
                    }
                }
            } else
                rc = -1;
        }

        return rc;
    }

    /**
     * Match the number in this instance of the MSISDN class against another
     * one passed in.
     *
     * @return 0 if numbers match, else -1
     */
    public int match(MSISDN m) {
        int rc;

        // Both revNumbers come from cleaned numbers built by the constructor, so no cleanup is
        // repeated here.
        String r1 = revNumber;
        String r2 = m.getRevNumber();

        rc = match(r1, r2);

        return rc;
    }


    /**
     * Match the number of this instance of the MSISDN class against a phone number
     * passed in as a string. You would call this if you were looking for a match with
     * a particular number.
     *
     * @return 0 if numbers match, else -1
     */
    public int match(String n) {
        int rc;
        String r1 = revNumber;
        // The argument gets the same cleanup as the constructor applies, so spaces or dashes in n
        // do not block a match.
        String r2 = reverseNumber(cleanupNumber(n));
        rc = match(r1, r2);
        return rc;
    }

    /**
     * Replace the label associated with this phone number.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Return true if this entry is "labelled" that is, an alphabetic name is associated.
     */
    public boolean hasLabel() {
        return (label != null);
    }

    /**
     * Construct a new MSISDN. The assumption is that the string provided is a
     * phone number - as opposed to an alphanumeric string - although in practice this
     * will still work. A label can be associated optionally.
     */
    public MSISDN(String origNumber, String label) {
        // Order matters: revNumber is derived from the cleaned number. number and revNumber have
        // no setters, so they stay consistent with each other.
        this.number = cleanupNumber(origNumber);
        isAlphaNumeric = isAlphaNumeric(this.number);
        this.revNumber = reverseNumber(this.number);
        setLabel(label);
    }

    /**
     * Construct a new MSISDN from a phone number. The assumption is that the string is a phone number.
     */
    public MSISDN(String number) {
        this(number, null);
    }

    /**
     * Statically compare two phone numbers and return 0 if they match, else -ve.
     */
    public static int compare(String n1, String n2) {
        int rc;
        // Both arguments are cleaned and reversed as in the constructor; the result is only ever 0
        // or -1.
        n1 = reverseNumber(cleanupNumber(n1));
        n2 = reverseNumber(cleanupNumber(n2));
        rc = MSISDN.match(n1, n2);
        return rc;
    }
}
