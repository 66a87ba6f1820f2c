/*
 * Factory giving the ConnectionHandler for a newly accepted connection.
 */
package com.melviza.common.comms;

public interface IncomingConnectHandler {
    public ConnectionHandler incomingConnect();
}
