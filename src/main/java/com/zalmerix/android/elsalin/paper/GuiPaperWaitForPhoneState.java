/*
 * Paper wait-for-phone state that passes false as the generic state's third constructor argument.
 */
package com.zalmerix.android.elsalin.paper;

import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericWaitForPhoneState;

public class GuiPaperWaitForPhoneState extends GenericWaitForPhoneState {
    public GuiPaperWaitForPhoneState(AppState appState, String name) {
        super(appState, name, false);
    }
}
