/*
 * Sets up the wait-for-phone state, passing true to GenericWaitForPhoneState for this screen set.
 */
package com.zalmerix.android.elsalin.cheese;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericWaitForPhoneState;

public class GuiCheeseWaitForPhoneState extends GenericWaitForPhoneState
{

	public GuiCheeseWaitForPhoneState(AppState appState, String name)
	{
		super(appState, name, true);
	}
}
