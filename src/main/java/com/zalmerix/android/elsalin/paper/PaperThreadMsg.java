/*
 * Subclass of GenericThreadMsg with no state of its own; its constructor passes the app state and
 * message to the parent.
 */
package com.zalmerix.android.elsalin.paper;

import com.elsalin.core.inbox.ShortMessage;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GenericThreadMsg;

public class PaperThreadMsg extends GenericThreadMsg {
    public PaperThreadMsg(AppState appState, ShortMessage msg) {
        super(appState, msg);
    }
}
