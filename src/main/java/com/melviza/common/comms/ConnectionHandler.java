/*
 * Callbacks through which a connection reports its creation, close, banner code and incoming
 * requests to its owner, and obtains an Android context.
 */
package com.melviza.common.comms;

import android.content.Context;

public interface ConnectionHandler {
    Context getContext();
    void newConnection(Connection conn);
    void closed();
    void failedToConnect();
    void gotBanner(int rc, String rcStr);
    void gotReqPayload(String tag, String cmd, NTLPayload payload);
    void log(String str);
}
