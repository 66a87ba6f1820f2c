/*
 * Opens a listener on a free local port and, on its own thread, accepts one local connection and
 * joins it to an SSL socket opened to the given host and port. create returns the listener port,
 * or -1 if the listener could not be opened, so a client can connect in plain text to that port.
 * The listener is closed after one accept, or after ten seconds with none.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

public class SSLProxy extends Thread {
	private int localPort;
	private String host;
	private int port;
	private Object syncObj = new Object();
	private ServerSocket lsnrSock;
	private Socket localSock;
	private Socket dstntSock;
	private SocketShufflePair shufflePair;
	private boolean shutdown;
	private boolean running;
	
	private static void DBG(String str) {
		DBG.write("SSL", str);
	}
	
	public void run() {
		synchronized (syncObj) {
			running = true;
			syncObj.notifyAll();
		}

		try {
			lsnrSock.setSoTimeout(10*1000);
			localSock = lsnrSock.accept();
			
			DBG("Connect to '"+host+"'/"+port+" from port "+localPort);
			
			EasySSLSocketFactory factory = new EasySSLSocketFactory();
			DBG("Create the socket");
					
			dstntSock = factory.createSocket(localPort, host, port);
			DBG("dstntSock: " + dstntSock);
			DBG("localSock: " + localSock);
			shufflePair = new SocketShufflePair("SSL", localSock, dstntSock);
		} catch (IOException ioe) {
			DBG("Failed to do SSLProxy thing: "+ioe.getMessage());
			ioe.printStackTrace();
		}

		// Closing here means only one local connection is ever accepted.
		try { lsnrSock.close(); } catch (IOException ioe) { }

		// Without a pair, nothing else owns the accepted socket, so it is closed here.
		if (shufflePair == null && localSock != null) {
			DBG("Tearing down local socket");
			try { localSock.close(); } catch (IOException ioe) { }
        }
	}

	public int getPort() {
		return (lsnrSock == null)? -1 : lsnrSock.getLocalPort();
	}

	/**
	 * Waits until run has started before returning, so the listener is already being served when
	 * create hands out its port. If the ServerSocket cannot be opened, no thread starts.
	 */
	private SSLProxy(int localPort, String host, int port) {
		this.localPort = localPort;
		this.host = host;
		this.port = port;

		try {
			lsnrSock = new ServerSocket(0);
			start();

			synchronized(syncObj) {
				while (!running) {
					try {
						syncObj.wait();
					} catch (InterruptedException ie) { }
				}
			}
		} catch (IOException ioe) {
			lsnrSock = null;
		}
	}

	public static int create(int localPort, String host, int port) {
		SSLProxy proxy = new SSLProxy(localPort, host, port);
		DBG("Proxy port on: "+proxy.getPort());
		return proxy.getPort();
	}
	
	/**
	 * Passes 0 as the localPort given to the socket factory.
	 */
	public static int create(String host, int port) {
		return create(0, host, port);
	}
	
}
