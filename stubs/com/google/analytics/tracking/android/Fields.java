/*
 * Stand-in for Google Analytics v3's Fields: hit parameter names.
 */
package com.google.analytics.tracking.android;

public class Fields {
	public static final String HIT_TYPE = "&t";

	public static String customDimension(int index) {
		return "&cd" + index;
	}
}
