/*
 * Holds the app's feature switches and uses them to set the visibility of call and SMS buttons.
 * SMS and call enabling live on one shared instance that init overwrites. The other flags are
 * public statics that any code may change. Both visibility methods read these together with facts
 * about the contact and the click, and skip null buttons.
 */
package com.melviza.common;

import android.view.View;
import android.widget.Button;

public class AppConfig {

	/**
	 * Created eagerly; init writes into this one object, and the protected constructor leaves room
	 * for subclasses.
	 */
	public static final AppConfig instance = new AppConfig();
	protected AppConfig() {};

	private boolean smsEnabled = true;
	private boolean callEnabled = true;
	public static boolean messagingEnabled = true;
	public static boolean voiceEnabled = true;
	public static boolean videoEnabled = false;
	public static boolean contactView = true;
	public static boolean callLogView = true;
	public static boolean displayPorticoContactsOnly = false;
	public static boolean ipEnabled = true;
	public static boolean ipOnly = false;
	public static boolean csEnabled = false;
	public static boolean dtmfEnabled = true;
	public static boolean dialpadView = true;

	
	public static void init(boolean smsEnabled, boolean callEnabled) {
		instance.smsEnabled = smsEnabled;
		instance.callEnabled = callEnabled;
	}

	public boolean isSmsEnabled() {
		return smsEnabled;
	}

	public boolean isCallEnabled() {
		return callEnabled;
	} 

	/**
	 * True only when calls are enabled and SMS is not.
	 */
	private static boolean isOnlyVoiceAvailable() {
		return (instance.isCallEnabled() && !instance.isSmsEnabled());
	}

	private static boolean isOnlySmsEnabled() {
		return (instance.isSmsEnabled() && !instance.isCallEnabled());
	}

	/**
	 * The inner test reduces to: from a bubble, calls enabled, (ipEnabled or not IP-to-IP) and
	 * (csEnabled or IP-to-IP). It gives VISIBLE when isIp2Ip equals isContactIp, GONE when they
	 * differ, and INVISIBLE when the test fails. In voice-only mode that path is taken for
	 * messages, and non-messages are GONE. Otherwise it is taken for non-messages, and messages
	 * are GONE. Example with the defaults: not a message, from a bubble, IP-to-IP on both sides
	 * gives VISIBLE. The same case not from a bubble gives INVISIBLE.
	 */
	public static void setCallVisibility(Button phoneButton, 
			boolean isIp2Ip, boolean isContactIp, boolean isClickedFromBubble, boolean isMsg)	{
		if (phoneButton != null)
			phoneButton.setVisibility
			((isOnlyVoiceAvailable())? 
				(isMsg? 
					((isClickedFromBubble && instance.isCallEnabled() && (ipEnabled && isIp2Ip || !isIp2Ip) && (csEnabled || isIp2Ip))? 
						((isIp2Ip == isContactIp)? View.VISIBLE : View.GONE) 
						: View.INVISIBLE) 
				: View.GONE)  
			: (!isMsg? 
				((isClickedFromBubble && instance.isCallEnabled() && (ipEnabled && isIp2Ip || !isIp2Ip) && (csEnabled || isIp2Ip))? 
					((isIp2Ip == isContactIp)? View.VISIBLE : View.GONE) 
					: View.INVISIBLE) 
				: View.GONE)
		);
	}

	/**
	 * In SMS-only mode the button needs a bubble click; otherwise it needs a non-bubble click, and
	 * the other case is GONE. It then needs SMS enabled and (ipEnabled or not IP-to-IP), showing
	 * VISIBLE when isIp2Ip equals isContactIp and GONE when they differ, and INVISIBLE when that
	 * check fails.
	 */
	public static void setSMSVisibility(Button smsButton, 
			boolean isIp2Ip, boolean isContactIp, boolean isClickedFromBubble) 
	{
		if (smsButton != null)
		smsButton.setVisibility(
				(isOnlySmsEnabled())? 
					( isClickedFromBubble? 
						((instance.isSmsEnabled() && (ipEnabled && isIp2Ip || !isIp2Ip)) ? 
							((isIp2Ip == isContactIp)? View.VISIBLE : View.GONE) 
							: View.INVISIBLE) 
						: View.GONE) 
					: (!isClickedFromBubble? ((instance.isSmsEnabled() && (ipEnabled &&  isIp2Ip || ! isIp2Ip)) ? 
							((isIp2Ip == isContactIp)? View.VISIBLE : View.GONE) 
							: View.INVISIBLE) 
							: View.GONE)
				);
	}
}
