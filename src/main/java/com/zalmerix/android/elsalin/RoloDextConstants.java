/*
 * Holds one preference key name and a message count limit of three.
 */
package com.zalmerix.android.elsalin;

public class RoloDextConstants {
	
	public static final String NUM_MSGS_SENT_FROM_TAB = "NUM_MSGS_SENT_FROM_TAB";
	public static int MAX_SMS = 3;

}
