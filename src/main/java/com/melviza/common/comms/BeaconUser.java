/*
 * Callback that gets the sender address and the text after the trigger for each matching beacon.
 */
package com.melviza.common.comms;

import java.net.SocketAddress;

public interface BeaconUser
{
    void beaconReceived(SocketAddress addr, String arg);
}
