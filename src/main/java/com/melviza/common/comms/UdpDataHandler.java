package com.melviza.common.comms;

import java.net.SocketAddress;

/**
 * Interface used to process incoming datagrams.
 */
public interface UdpDataHandler
{
	/**
	 * UdpSocket passes its whole 256-byte receive buffer, so data can run past the datagram.
	 */
	public void incomingDatagram(SocketAddress host, byte[] data);
}
