/*
 * Callback that receives each newly obtained Socket.
 */
package com.melviza.common.comms;

import java.net.Socket;

public interface SocketListener {
    void newSocket(Socket sock);
}
