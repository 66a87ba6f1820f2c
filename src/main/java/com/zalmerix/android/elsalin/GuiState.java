/*
 * Adds a setter for the UI state machine to the common GUI state.
 */
package com.zalmerix.android.elsalin;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.ui.CommonGuiState;

public interface GuiState extends CommonGuiState
{
    void setUIStateMachine(UIStateMachine uism);
}
