/*
 * Exposes a one-shot local TCP port. When a local client connects, it opens a TCP or TLS
 * connection from the given source port to the rendezvous host, sends [C] plus the service key,
 * and waits for the remote side to signal readiness. The constructor opens the listener and blocks
 * until run() has started. On success both sockets go to a SocketShufflePair; on failure run()
 * closes what it opened, and in every case it closes the listener before the thread ends.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CloudClientProxy extends Thread {
	private int srcPort;
	private String serviceKey;
	private boolean ssl;
	private String host;
	private int port;
	private long connectTime;
	private ServerSocket lsnrSock;
	private Socket dstntSock;
	private Socket localSock;
	private SocketShufflePair shufflePair;
	private boolean running;
	private Object syncObj;
	private boolean shutdown;
	private int localPort;
	
	/**
	 * Waiting for running keeps create() from returning before the accept loop is live; if the
	 * listener can't be opened, no thread starts and getPort() reports -1.
	 */
	private CloudClientProxy(SocketManager socketManager, int srcPort, String serviceKey, boolean ssl) {
		syncObj = new Object();
		this.srcPort = srcPort;
		this.serviceKey = serviceKey;
		this.ssl = ssl;
		host = socketManager.getRendezvousHost();
		port = ssl ? 443 : 80;
		try {
			lsnrSock = new ServerSocket(0);
			localPort = lsnrSock.getLocalPort();
			start();
			synchronized (syncObj) {
				while (!running) {
					try {
						syncObj.wait();
					} catch (InterruptedException ie) {}
				}
			}			
		} catch (IOException ioe) {
			lsnrSock = null;
		}
	}

	private void DBG(String msg) {
		DBG.write("CCP", "[" + localPort + "] " + msg);
	}

	/**
	 * The factory's handshake checks the certificate chain but not the host name, so the session
	 * is checked against host explicitly and the socket is closed on a mismatch.
	 */
	private static Socket createSslSocket(String host, int port, int srcPort) throws IOException {
		SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port, null, srcPort);
		sock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
			sock.close();
			throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
		}
		return sock;
	}
	
	public void localConnClosed() {
		DBG("localConnClosed()");

		// Closing on a separate thread lets the caller return without waiting for the close.
		Thread closureThread = new Thread() {
			@Override 
			public void run() {
				if (dstntSock != null) {
					try {
						DBG("CLosing distant socket from thread");
						dstntSock.close();
					} catch (IOException ioe) {}
				}
			}
		};
		closureThread.start();
	}
	
	@Override
	public void run() {
		boolean busted = false;
		synchronized (syncObj) {
			running = true;
			syncObj.notifyAll();
		}
		while (true) {
			try {
				// If no local client connects within 10 seconds, accept throws, which marks the
				// proxy busted and ends the thread.
				lsnrSock.setSoTimeout(10000);
				localSock = lsnrSock.accept();
				DBG("Connect to '" + host + "'/" + port + " from port " + srcPort);
				
				if (ssl) {
					dstntSock = createSslSocket(host, port, srcPort);
				} else {
					dstntSock = new Socket(host, port, null, srcPort);
				}			                    
				DBG("Ok, connected, serviceKey: '" + serviceKey + "'");
				connectTime = System.currentTimeMillis();
				InputStream istr = dstntSock.getInputStream();
				OutputStream ostr = dstntSock.getOutputStream();
				// Each read may wait up to 60 seconds; a longer silence throws and is handled as a
				// failure.
				dstntSock.setSoTimeout(60000);
				ostr.write(("[C]" + serviceKey + "\r\n").getBytes());
				ostr.flush();
				DBG("Wait for response");
				while (true) {
					byte[] rbuf = new byte[5];
					int remLen = rbuf.length;
					int rc = 0;
					// Fills exactly five bytes across partial reads; an rc below zero means the
					// stream ended first.
					while (rc >= 0 && remLen > 0) {
						rc = istr.read(rbuf, rbuf.length-remLen, remLen);
						DBG("Read returned " + rc);
						if (rc > 0) {
							remLen -= rc;
						}
					}
					String readStr;
					if (rc < 0) {
						DBG("Read failed");
						localSock.close();
						localSock = null;
						busted = true;
						break;
					} else { 
						readStr = new String(rbuf, "UTF-8");
						DBG("Read: '" + readStr + "'");
						// [X] is echoed and ends the handshake successfully; [N] is echoed and
						// waiting continues; any other frame is ignored.
						if (readStr.compareTo("[X]\r\n") == 0) {
							ostr.write("[X]\r\n".getBytes());
							ostr.flush();
							break;
						} else if (readStr.compareTo("[N]\r\n") == 0) {
							ostr.write("[N]\r\n".getBytes());
							ostr.flush();
						}
						// This is checked after every frame, including [N], so the remote side has
						// 30 seconds from connect to send [X].
						if (System.currentTimeMillis() - connectTime > 30000) {
							DBG("Pseudo-connect failed");
							localSock.close();
							localSock = null;
							busted = true;
							break;
						}						
					}
				}
				// On success the sockets belong to the shuffle pair and are not closed below; the
				// short wait delays the thread's exit by up to a second.
				if (localSock != null && dstntSock != null) {
					DBG("Lets create the shufflePair");
					shufflePair = new SocketShufflePair("CCP", localSock, dstntSock);
					DBG("shufflePair created");
					synchronized (syncObj) {
						try {
							syncObj.wait(1000);
						} catch (InterruptedException ie) {}
					}
				}
				// Every path leaves the loop after one pass, so only one local connection is ever
				// served.
				break;
			} catch (IOException ioe) {
				DBG("Failed to do CloudProxy thing: " + ioe.getMessage());
				ioe.printStackTrace();
				busted = true;
				break;
			}
		}
		try {
			if (busted) {
				if (localSock != null) {
					DBG("Tear down localSock");
					localSock.close();
					localSock = null;
				}
			}
		} catch (IOException ioe) {
			DBG("Failed to close local sock: " + ioe.getMessage());
		}		
		if (busted && dstntSock != null) {
			try {
				DBG("Tear down dstntSock");
				dstntSock.close();
			} catch (IOException ioe) {
				DBG("Failed to close distant sock: " + ioe.getMessage());
			}
		}
		try {
			lsnrSock.close();
		} catch (IOException ioe) {
			DBG("Failed to close listening sock: " + ioe.getMessage());
		}
		DBG("Thread complete");
	}
	
	public int getPort() {
		// Local listening port, or -1 if listening could not be set up.
		return (lsnrSock == null) ? -1 : lsnrSock.getLocalPort();
	}
	
	public static CloudClientProxy create(SocketManager socketManager, int srcPort, String serviceKey, boolean ssl) {
		return new CloudClientProxy(socketManager, srcPort, serviceKey, ssl);
	}



}
