package com.melviza.common.ui;

import android.app.Activity;

/**
 * Holds an activity so that classes other than activities can reach a shared
 * context.
 */

public class ActivityHolder {

	/**
	 * This is static and null until something assigns it, so readers must check for null.
	 */
	public static Activity activity = null;

}
