/*
 * Accepts incoming connections on a TCP port and, when configured, through a cloud server proxy
 * and a Bluetooth listener, and each hands new sockets back through newSocket(). enable() starts
 * each source, and disable() stops them in reverse order. The status that enable() returns and the
 * value of getPort() reflect only the TCP listener.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.net.Socket;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;

public class TcpListener implements SocketListener
{
    private SocketManager socketManager;
    private IncomingConnectHandler iConnectHandler;
    private SelectionKey selKey;
    private String serviceKey;
    private CloudServerProxy csp;
	private int requestedPort = 0;  //let system assign it
	private int actualPort;
	private BluetoothListener btLsnr;

	private static void DBG(String string) {
		DBG.write("COMMS", string);
	}

	/**
	 * Each accepted socket gets a fresh handler from incomingConnect(), wrapped in a new
	 * Connection.
	 */
	public void newSocket(Socket socket) {
        new Connection(socketManager, socket, iConnectHandler.incomingConnect());
    }

	public int getPort() {
		return actualPort;
	}

	public int enable() {
		selKey = socketManager.addListener(this, requestedPort);
		if (selKey != null) {
			ServerSocketChannel sockChan = (ServerSocketChannel)selKey.channel();
			// requestedPort may be 0, so the real port is only known after binding.
			actualPort = sockChan.socket().getLocalPort();
		} else {
			// After a failed bind, getPort() returns -1.
			actualPort = -1;
		}
		if (serviceKey != null) {
			csp = CloudServerProxy.create(this, socketManager, CloudAppChannel.getDevice2DeviceChannel(), serviceKey, true);
		} else {
			csp = null;
		}
		if (btLsnr != null)
			btLsnr.enable(this);
		return (selKey != null) ? 0 : -1;
	}

	public void disable() {
		if (btLsnr != null)
			btLsnr.disable();
		if (csp != null)
			csp.shutdown();
		if (selKey != null) {
			ServerSocketChannel sockChan = (ServerSocketChannel)selKey.channel();
			try {
				sockChan.socket().close();
			} catch (IOException e){
			}
			selKey.cancel();
			selKey = null;
		}
	}

	public void addBluetoothListener(BluetoothListener btLsnr) {
		this.btLsnr = btLsnr;
	}

	public TcpListener(SocketManager socketManager, int port, IncomingConnectHandler iConnectHandler) {
		this(socketManager, port, iConnectHandler, null);
		// The delegated constructor leaves requestedPort at 0, so it is set here. The
		// four-argument form therefore always listens on a system-assigned port.
		this.requestedPort = port;
	}

	public TcpListener(SocketManager socketManager, int channel, IncomingConnectHandler iConnectHandler, String serviceKey) {
		this.socketManager = socketManager;
		this.iConnectHandler = iConnectHandler;
		this.serviceKey = serviceKey;
	}
}
