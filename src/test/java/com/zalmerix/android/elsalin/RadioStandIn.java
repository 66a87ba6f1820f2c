package com.zalmerix.android.elsalin;

import android.telephony.SmsManager;

import java.util.ArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSmsManager;

/**
 * The host's stand-in for the phone's radio, which Robolectric doesn't have: it splits texts into
 * parts as a GSM radio does (160 characters in one part, 153 in each part of a longer text).
 * Robolectric's ShadowSmsManager records what is sent; Launcher reports the results.
 */
@Implements(SmsManager.class)
public class RadioStandIn extends ShadowSmsManager {
	@Implementation
	protected ArrayList<String> divideMessage(String text) {
		ArrayList<String> parts = new ArrayList<String>();
		int size = text.length() <= 160 ? 160 : 153;
		for (int i = 0; i == 0 || i < text.length(); i += size)
			parts.add(text.substring(i, Math.min(text.length(), i + size)));
		return parts;
	}
}
