package com.melviza.common.imap;

/**
 * One message's UID with the header literals fetched for it.
 */
public class ImapHeaderBundle {
    public final int uid;
    public final String[] literals;

    public ImapHeaderBundle(int uid, String[] literals) {
        this.uid = uid;
        this.literals = literals;
    }
}
