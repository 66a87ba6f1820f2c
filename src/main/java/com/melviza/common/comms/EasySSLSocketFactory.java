package com.melviza.common.comms;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Makes TLS client sockets with the platform's trust store, connected and handshaken before they
 * are handed back.
 */
public class EasySSLSocketFactory {
	private final SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

	/**
	 * A localPort of 0 lets the system choose the local port.
	 */
	public Socket createSocket(int localPort, String host, int port) throws IOException {
		SSLSocket s = localPort == 0
				? (SSLSocket) factory.createSocket(host, port)
				: (SSLSocket) factory.createSocket(host, port, InetAddress.getByName("0.0.0.0"), localPort);
		try {
			// A host name is checked against the certificate; the web link also dials bare addresses.
			if (!host.matches("[0-9.]+")) {
				SSLParameters params = s.getSSLParameters();
				params.setEndpointIdentificationAlgorithm("HTTPS");
				s.setSSLParameters(params);
			}
			s.startHandshake();
		} catch (IOException e) {
			s.close();
			throw e;
		}
		return s;
	}
}
