/*
 * Joins a TCP socket to a Bluetooth socket by passing the TCP streams to setupStreams as the left
 * side and the Bluetooth streams as the right side, and tracks under a lock whether the pair is
 * broken.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class BluetoothShufflePair extends StreamShufflePair {
	private Socket tcpSock;
	private BluetoothSocket btSock;
	/**
	 * True once any stream lookup in the constructor fails or close() has run.
	 */
	private boolean busted;
	private Object syncObj;
	
	public BluetoothShufflePair(String dbgPfx, Socket tcpSock, BluetoothSocket btSock) {
		super(dbgPfx);
		syncObj = new Object();
		this.tcpSock = tcpSock;
		this.btSock = btSock;
		try {
			InputStream iLeft = tcpSock.getInputStream();
			OutputStream oLeft = tcpSock.getOutputStream();
			InputStream iRight = btSock.getInputStream();
			OutputStream oRight = btSock.getOutputStream();
			setupStreams(iLeft, oLeft, iRight, oRight);
		} catch (IOException ioe) {
			busted = true;
		}
	}
	
	@Override
	public void close() {
		synchronized (syncObj) {
			// The sockets are set to null after the first close(), so any later call returns here
			// and does nothing.
			if (tcpSock == null || btSock == null)
				return;
			try {
				tcpSock.close();
			} catch (IOException ioe) {}
			try {
				btSock.close();
			} catch (IOException ioe) {}
			tcpSock = null;
			btSock = null;
			busted = true;			
		}
	}

	public boolean isBroken() {
		boolean retBusted;
		synchronized (syncObj) {
			retBusted = busted;
		}
		return retBusted;
	}
	
}
