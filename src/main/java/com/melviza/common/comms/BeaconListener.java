/*
 * Watches one UDP port through SocketManager for beacon datagrams. enable registers this object as
 * the port's handler and disable removes it. Each datagram is cut at its first zero byte and
 * decoded as UTF-8, and if the text starts with triggerData, the rest goes to BeaconUser with the
 * sender's address.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.UnsupportedEncodingException;
import java.net.SocketAddress;

public class BeaconListener implements UdpDataHandler
{
    private static void DBG(String str)
    {
        DBG.write("COMMS", str);
    }

	private int port;
	private String triggerData;
	private BeaconUser beaconUser;
	private SocketManager socketManager;
	private UdpSocket udpSocket;
	
	public BeaconListener(SocketManager socketManager, int port, String triggerData, BeaconUser beaconUser)
	{
		this.port = port;
		this.triggerData = triggerData;
		this.beaconUser = beaconUser;
		this.socketManager = socketManager;
	}
	
    public void incomingDatagram(SocketAddress addr, byte[] data)
    {
        String str;
        DBG("Incoming Data with " + data.length + " bytes on port " + this.port + " from " + addr.toString());
        try
        {
            // Get the string
            int i;
            // Bytes after the first zero are ignored; with trigger "T", the bytes "Tabc\0\0" give
            // the argument "abc".
            for (i = 0; i < data.length; i++)
                if (data[i] == 0) break;
            str = new String(data, 0, i, "UTF-8");
            if (str.startsWith(triggerData))
            {
                str = str.substring(triggerData.length());
                DBG("Received Beacon: '" + triggerData + "' with arg: '" + str + "'");
                beaconUser.beaconReceived(addr, str);
            }
            else
                DBG("Ignoring possible Beacon: '" + str + "' doesn't start with '" + triggerData + "'");
        }
        catch (UnsupportedEncodingException e)
        {
        }
    }

    public void enable()
    {
        // The null check stops a second enable from registering the port twice.
        if (udpSocket == null)
            udpSocket = socketManager.addUdpSocket(this, port);
    }
    
    public void disable()
    {
        if (udpSocket != null)
        {
            socketManager.removeUdpSocket(udpSocket);
            udpSocket = null;
        }
    }
}
