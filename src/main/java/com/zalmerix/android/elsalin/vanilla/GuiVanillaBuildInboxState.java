/*
 * Vanilla-themed inbox-building state that supplies its own layout and paper drawable to the
 * generic state and forwards inbox readiness to the vanilla tablet state machine.
 */
package com.zalmerix.android.elsalin.vanilla;

import com.elsalin.core.ui.UIStateMachine;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiGenericBuildInboxState;
import com.zalmerix.android.elsalin.R;

public class GuiVanillaBuildInboxState extends GuiGenericBuildInboxState {
    /**
     * Null until setUIStateMachine is called, so inboxReady depends on that call happening first.
     */
    private VanillaTabletUIStateMachine uism;

    @Override
    public void inboxReady() {
        uism.vsmInboxReady.inject();
    }

    @Override
    public void setUIStateMachine(UIStateMachine uism) {
        super.setUIStateMachine(uism);
        // The cast throws if the machine passed in is not a VanillaTabletUIStateMachine.
        this.uism = (VanillaTabletUIStateMachine)uism;
    }

    public GuiVanillaBuildInboxState(AppState appState, String name)
    {
        super(appState, name, R.layout.vanilla_build_inbox, 0, R.drawable.vanilla_paper);
    }
}
