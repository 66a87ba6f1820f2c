/*
 * Bridges one local TCP connection to an RFCOMM connection with a Bluetooth device. create opens a
 * server socket on a free port, starts this thread and returns that port, or -1. The thread waits
 * up to 10 seconds for one TCP client, connects to the device's service by UUID, and hands both
 * sockets to BluetoothShufflePair.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import com.melviza.common.DBG;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.UUID;

public class BluetoothClient extends Thread
{
	private static void DBG(String str)
	{
		DBG.write("COMMS-BT", str);
	}

	private BluetoothDevice btDev;
	private UUID uuid;
	private ServerSocket lsnrSock;
	private Socket localSock;
	private BluetoothSocket btSock;
	private BluetoothShufflePair shufflePair;
	
	public void run()
	{
		boolean busted = false;
		try
		{
			DBG("Setting BluetoothListenr timeout");
			// If nobody connects within 10 seconds, accept throws SocketTimeoutException, which is
			// an IOException, so the failure path runs.
			lsnrSock.setSoTimeout(10000);
			localSock = lsnrSock.accept();
			DBG("Bluetooth client received local TCP connect");
			btSock = btDev.createRfcommSocketToServiceRecord(uuid);
			DBG("Bluetooth client created socket");
			btSock.connect();
			DBG("Bluetooth connected");
			shufflePair = new BluetoothShufflePair("COMMS", localSock, btSock);
		}
		catch (IOException ioe)
		{
			DBG("Failed to do BluetoothClient thing: " + ioe.getMessage());
			ioe.printStackTrace();
			busted = true;
		}
		try
		{
			// The listening socket is closed whether or not the bridge was built, so only one
			// client is ever accepted.
			lsnrSock.close();
			// On success the shuffle pair owns localSock and btSock, so they are closed only on failure.
			if (busted && localSock != null)
			{
				localSock.close();
				localSock = null;
				if (btSock != null)
				{
					btSock.close();
					btSock = null;
				}
			}
		}
		catch (IOException ioe)
		{
			DBG.write("Failed to close local sock: " + ioe.getMessage());
		}
	}

	private int getPort()
	{
		// -1 means the server socket could not be opened and the thread was never started.
		return lsnrSock == null ? -1 : lsnrSock.getLocalPort();
	}
	
	public BluetoothClient(BluetoothDevice btDev, UUID uuid)
	{
		this.btDev = btDev;
		this.uuid = uuid;
		try
		{
			// Port 0 lets the system choose any free port.
			lsnrSock = new ServerSocket(0);
			start();
		}
		catch (IOException e)
		{
			lsnrSock = null;
		}
	}
	
	public static int create(BluetoothDevice btDev, String uuidStr)
	{
		UUID uuid = UUID.fromString(uuidStr);
		BluetoothClient btClient = new BluetoothClient(btDev, uuid);
		return btClient.getPort();
	}
}
