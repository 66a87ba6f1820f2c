/*
 * Opens one outgoing stream connection through SocketManager, and picks the route only when
 * connect() is called. The route is a Bluetooth bridge exposed on a loopback port, a cloud client
 * proxy reached on a loopback port, or a direct TCP connection to host and port. Constructors only
 * store settings, and nothing is opened until connect(). The cloud route wraps the caller's
 * handler so the proxy learns when its loopback connection closes. The other routes give the
 * caller's handler straight to SocketManager.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.melviza.common.DBG;

import java.nio.channels.SelectionKey;

public class TcpClient
{
	private SocketManager socketManager;
	private CloudClientProxy ccp;
	private BluetoothDevice btDev;
	
	private String host;
	private String serviceKey;
	private int localPort;
	private int port;
	private ConnectionHandler connHandler;
	private boolean ssl;
	private String uuid;

	public TcpClient(SocketManager socketManager, int localPort, String serviceKey, String host, int port, ConnectionHandler connHandler, boolean ssl) {
		this.socketManager = socketManager;
		this.serviceKey = serviceKey;
		this.host = host;
		this.localPort = localPort;
		this.port = port;
		this.connHandler = connHandler;
		this.ssl = ssl;
	}

	public TcpClient(SocketManager socketManager, BluetoothDevice btDev, String uuid, ConnectionHandler connHandler) {
		this.socketManager = socketManager;
		this.btDev = btDev;
		this.uuid = uuid;
		this.connHandler = connHandler;
	}

	/**
	 * Forwards every callback to connHandler and reads that field at call time, so it is harmless
	 * that this is initialised before the constructor body runs. closed() first tells the proxy,
	 * if one was created, that its local side has gone, and then tells the caller.
	 */
	private ConnectionHandler localConnHandler = new ConnectionHandler(){
		public Context getContext() {
			return connHandler.getContext();
		}
		public void failedToConnect() {
			connHandler.failedToConnect();
		}
		public void newConnection(Connection conn) {
			connHandler.newConnection(conn);
		}
		public void gotBanner(int status, String string) {
			connHandler.gotBanner(status, string);
		}
		public void closed() {
			if (ccp != null)
				ccp.localConnClosed();
			connHandler.closed();
		}
		public void gotReqPayload(String tag, String cmd, NTLPayload payload) {
			connHandler.gotReqPayload(tag, cmd, payload);
		}
		public void log(String string) {
			connHandler.log(string);
		}
		
	};

	public TcpClient(SocketManager socketManager, int localPort, String host, int port, ConnectionHandler connHandler, boolean ssl) {
		this(socketManager, localPort, null, host, port, connHandler, ssl);
	}

	public TcpClient(SocketManager socketManager, String host, int port, ConnectionHandler connHandler, boolean ssl) {
		this(socketManager, 0, host, port, connHandler, ssl);
	}

	public TcpClient(SocketManager socketManager, String host, int port, ConnectionHandler connHandler) {
		this(socketManager, host, port, connHandler, false);
	}

	public TcpClient(SocketManager socketManager, int localPort, String host, int port, ConnectionHandler connHandler) {
		this(socketManager, localPort, host, port, connHandler, false);
	}

	/**
	 * Cloud-route constructor: host stays null, port and localPort are 0 and ssl is true, so
	 * connect() takes the serviceKey branch. channel is not stored.
	 */
	public TcpClient(SocketManager socketManager, int channel, String serviceKey, ConnectionHandler connHandler) {
		this(socketManager, 0, serviceKey, null, 0, connHandler, true);
	}

	/**
	 * Routes are tried in a fixed order: Bluetooth first, then service key, then direct. If either
	 * helper returns a port of zero or less, failedToConnect is reported instead of connecting.
	 * Loopback hops use no SSL, and on the cloud route the ssl flag goes to the proxy instead.
	 */
	public void connect() {
		if (btDev != null) {
			int localPort = BluetoothClient.create(btDev, uuid);
			if (localPort <= 0)
				connHandler.failedToConnect();
			else
				socketManager.connect(connHandler, 0, "127.0.0.1", localPort, false);
		} else if (serviceKey != null) {
			ccp = CloudClientProxy.create(socketManager, localPort, serviceKey, ssl);
			int ccpPort = ccp.getPort();
			if (ccpPort <= 0)
				connHandler.failedToConnect();
			else {
				SelectionKey selKey = socketManager.connect(localConnHandler, 0, "127.0.0.1", ccpPort, false);
				DBG.write("Selection Key for CCP: "+selKey);
			}
		} else
			socketManager.connect(connHandler, localPort, host, port, ssl);
	}
}
