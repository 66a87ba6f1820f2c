/*
 * Vanilla wait-for-phone state, which passes true as the extra constructor flag to
 * GenericWaitForPhoneState.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericWaitForPhoneState;

public class GuiVanillaWaitForPhoneState
	extends
		GenericWaitForPhoneState
{
	public GuiVanillaWaitForPhoneState(AppState appState, String name)
	{
		super(appState, name, true);
	}
}
