package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class CloudServerProxy extends Thread {
	private int channel;
	private String serviceKey;
	private boolean ssl;
	private String host;
	private int port;
	private Socket localSock;
	private Socket dstntSock;
	private SocketShufflePair shufflePair;
	private boolean shutdown;
	private TcpListener lsnr;
	private int localPort;
	private Object syncObj;
	
	/**
	 * Starts the worker thread at once, so every field that run() reads is set before start().
	 */
	private CloudServerProxy(TcpListener lsnr, SocketManager socketManager, int channel, String serviceKey, boolean ssl) {
		syncObj = new Object();
		this.lsnr = lsnr;
		this.channel = channel;
		this.serviceKey = serviceKey;
		this.ssl = ssl;
		localPort = lsnr.getPort();
		host = socketManager.getRendezvousHost();
		port = ssl ? 443 : 80;
		DBG("*********************************************************");
		DBG("*********************************************************");
		DBG("################## '" + serviceKey + "' to local port " + lsnr.getPort());
		DBG("*********************************************************");
		DBG("*********************************************************");
		start();
	}
	
	private void DBG(String dbg) {
		DBG.write("CSP", "[" + localPort + "] " + dbg);
	}

	private static Socket createSslSocket(String host, int port, int srcPort) throws IOException {
		SSLSocket sock = (SSLSocket) SSLSocketFactory.getDefault().createSocket(host, port, null, srcPort);
		sock.startHandshake();
		if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
			sock.close();
			throw new SSLPeerUnverifiedException("Host name mismatch: " + host);
		}
		return sock;
	}
	
	@Override
	public void run() {
		long connectBackOff = 0;
		while (!shutdown) {
			try {
				// Source port 0 lets the system pick an ephemeral port.
				int srcPort = 0;
				DBG("Connect to '" + host + "'/" + port + " from port " + srcPort);
				InputStream istr = null;
				OutputStream ostr = null;
				// Connecting under the lock means shutdown() waits for a connect in progress, and
				// once shutdown is set no new socket is opened.
				synchronized (syncObj) {
					dstntSock = null;
					if (!shutdown) {
						if (ssl) {
							dstntSock = createSslSocket(host, port, srcPort);
						} else {
							dstntSock = new Socket(host, port, null, srcPort);
						}			                    
						istr = dstntSock.getInputStream();
						ostr = dstntSock.getOutputStream();
					    dstntSock.setSoTimeout(60000);
					}
				}
				if (dstntSock != null) {
					DBG("Sending ServiceKey '" + serviceKey + "'");
					ostr.write(("[S]" + serviceKey + "\r\n").getBytes());
					ostr.flush();
					while (true) {
						byte[] rbuf = new byte[5];
						int remLen = rbuf.length;
						int rc = 0;
						// Collects exactly five bytes across partial reads; a negative rc means
						// the stream ended.
						while (rc >= 0 && remLen > 0) {
							rc = istr.read(rbuf, rbuf.length-remLen, remLen);
							DBG("read returned " + rc);
							if (rc > 0) {
								remLen -= rc;
							}
						}
						String readStr;
						// End of stream drops the socket and goes straight back to reconnecting,
						// with no backoff.
						if (rc < 0) {
							DBG("Read failed");
							synchronized (syncObj) {
								try {
									if (dstntSock != null) {
										dstntSock.close();
									}
								} catch (IOException ce) {}
								dstntSock = null;
							}
							break;
						} else {
							readStr = new String(rbuf, "UTF-8");
							DBG("Read: '" + readStr + "'");
							// [X] is echoed and leaves the wait loop with dstntSock still set,
							// which triggers the pairing below; [N] is echoed; [K] resets the
							// backoff.
							if (readStr.compareTo("[X]\r\n") == 0) {
								ostr.write("[X]\r\n".getBytes());
								ostr.flush();
								DBG("OutputStream: " + ostr);
								break;
							} else if (readStr.compareTo("[N]\r\n") == 0) {
								ostr.write("[N]\r\n".getBytes());
								ostr.flush();
							} else if (readStr.compareTo("[K]\r\n") == 0) {
								connectBackOff = 0;
							}
						}
					}
				}
			} catch (IOException ioe) {
				DBG("Failed to do CloudProxy thing: " + ioe.getMessage());
				ioe.printStackTrace();
				synchronized (syncObj) {
					try {
						if (dstntSock != null) {
							dstntSock.close();
						}
					} catch (IOException ce) {}
					dstntSock = null;
					// Backoff starts at 1000 ms and doubles after each wait, capped at 60000:
					// waits run 1000, 2000, 4000 and so on up to 32000, then 60000 each time until
					// [K] resets it.
					connectBackOff = (connectBackOff == 0) ? 1000 : connectBackOff;
					try {
						DBG("Connect backoff: " + connectBackOff);
						syncObj.wait(connectBackOff);
					} catch (InterruptedException ie) {}				
					DBG("Connect delay complete");
					connectBackOff *= 2;
					connectBackOff = (connectBackOff > 60000) ? 60000 : connectBackOff;
				}
			}
			if (!shutdown && dstntSock != null) {
				shufflePair = null;
				Socket sock = null;
				try {
					DBG("Connect to localhost on " + lsnr.getPort());
					// Moving the socket to a local variable and clearing dstntSock keeps
					// shutdown() from closing a socket already handed to the pair.
					synchronized (syncObj) { 
						sock = dstntSock;
						dstntSock = null;
					}
					localSock = new Socket("127.0.0.1", lsnr.getPort());
					shufflePair = new SocketShufflePair("CSP", localSock, sock);
				} catch (IOException ioe) {
					localSock = null;
					DBG("Failed to connect to local server: " + ioe.getMessage());
					ioe.printStackTrace();
				}						
				if (shufflePair == null) {
					try {
						// The distant socket was handed off to sock; close it since no pair uses it
						if (sock != null) {
							sock.close();
						}
					} catch (IOException ioe) {}
				}
			}
		}
		// Pauses up to 5 seconds on syncObj before the thread ends.
		DBG("About to shutdown, pause...");
		synchronized (syncObj) {
			try {
				syncObj.wait(5000);
			} catch (InterruptedException ie) {}
		}
		DBG("Shutdown, all done");
	}
	
	public void shutdown() {
		synchronized (syncObj) {
			shutdown = true;
			if (dstntSock != null) {
				// The helper thread needs syncObj, so it closes the socket only after shutdown()
				// returns. Closing makes a blocked read in run() throw, which lets the loop reach
				// its shutdown check.
				Thread thread = new Thread() {
					@Override
					public void run() {
						try {
							synchronized (syncObj) {
								if (dstntSock != null) {
									dstntSock.close();
									dstntSock = null;
								}
							}
						} catch (IOException ioe) {}
					}
				};
				thread.start();
			}
		}
	}
	
	public static CloudServerProxy create(TcpListener lsnr, SocketManager socketManager, int channel, String serviceKey, boolean ssl) {
		return new CloudServerProxy(lsnr, socketManager, channel, serviceKey, ssl);
	}
}
