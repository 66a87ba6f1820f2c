/*
 * Callback pair that GPlusService calls when its Plus client signs in or out.
 */
package com.elsalin.core.common;

import com.google.android.gms.plus.PlusClient;

public interface GPlusStatusWatcher {
	public void gPlusSignedIn(PlusClient cli);
	public void gPlusSignedOut();
}
