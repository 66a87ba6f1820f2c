/*
 * Wraps a DatagramChannel that is driven by SocketManager's selector. write() queues packets and
 * asks for write readiness, writePossible() drains the queue when the selector reports it, and
 * readPossible() hands each received datagram to the UdpDataHandler. setSelKey() must be called
 * before write() or shutdown(), since both pass selKey to SocketManager.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.util.Vector;

public class UdpSocket
{
	private class Pkt4Writing {
		String host;
		int port;
		String data;
		
		Pkt4Writing(String host, int port, String data) {
    		this.host = host;
    		this.port = port;
    		this.data = data;
    	}
	}
	
	private static void DBG(String string) {
		DBG.write("COMMS", string);
	}
	
	private SocketManager socketManager;
	private UdpDataHandler dataHandler;
	private DatagramChannel dch;
	private boolean writePending;
	private SelectionKey selKey;
	private Object syncObj = new Object();
	private boolean busted;
	private int port;
	private ByteBuffer buf = ByteBuffer.allocate(1024);
	private Vector<Pkt4Writing> pkts = new Vector<Pkt4Writing>();
	
	public UdpSocket(SocketManager socketManager, UdpDataHandler dataHandler, int port, DatagramChannel dch) {
		this.socketManager = socketManager;
		this.dataHandler = dataHandler;
		this.port = port;
		this.dch = dch;
	}
	
	public DatagramChannel getDatagramChannel() {
		return dch;
	}
	
	public void setSelKey(SelectionKey selKey) {
		this.selKey = selKey;
	}
	
	/**
	 * syncObj guards both the queue and writePending. Only the first write since the last drain
	 * re-registers the key with its second flag on, and later writes just join the queue.
	 */
	public void write(String host, int port, String data) {
    	Pkt4Writing pkt = new Pkt4Writing(host, port, data);
		synchronized (syncObj) {
			pkts.add(pkt);
			if (!writePending) {
				writePending = true;
				socketManager.modifySelectionKey(selKey, true, true, false);
			}
		}
	}

	public void readPossible()
	{
		ByteBuffer buf = ByteBuffer.allocate(256);
		try
		{
			SocketAddress addr = dch.receive(buf);
			dataHandler.incomingDatagram(addr, buf.array());
		} catch (IOException ioe)
		{
			DBG("readPossible() UdpSocket - failed with exception: "+ioe.getMessage());
		}
	}
	
	public void writePossible() {
		if (dch != null) {
			synchronized (syncObj) {
				// Packets leave in queue order, and a failed send is logged and that packet is
				// dropped. Each payload is followed by a zero byte, so the data plus this
				// terminator must fit the 1024-byte buffer.
				while (pkts.size() > 0) {
					Pkt4Writing pkt = pkts.remove(0);
					try {
						dch.socket().setBroadcast(true);
						((Buffer)buf).clear();
						buf.put(pkt.data.getBytes());
						buf.put((byte)0);
						((Buffer)buf).flip();
						dch.send(buf, new InetSocketAddress(pkt.host, pkt.port));
					} catch (IOException ioe) {
						DBG("Cannot sebd UDP packet: "+ioe.getMessage());
					}
				}
				writePending = false;
				socketManager.modifySelectionKey(selKey, true, false, false);
			}
		}
	}

	public void shutdown(String reason) {
		// busted makes a repeated shutdown do nothing.
		if (!busted) {
			busted = true;
			dch.socket().close();
			socketManager.modifySelectionKey(selKey, false, false, true);
		}
	}
}
