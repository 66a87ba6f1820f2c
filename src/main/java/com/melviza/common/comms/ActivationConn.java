/*
 * Fetches an activation string for a code over TLS. getActivationString opens and verifies the
 * socket, sends the code as one line, then starts this object as a reader thread. It waits on this
 * object's monitor until the reader has collected everything up to end of stream or an I/O error.
 * The caller and the reader share activationString and ready under that lock, and because a Thread
 * can be started only once, each instance serves one request.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ActivationConn extends Thread {

    private String host;
    private int port;
    private Socket sock;
    private OutputStreamWriter out;
    private InputStream in;
    private String activationString = "";
    private boolean ready = false;

    private static void DBG(String str) {
        DBG.write("ACTIV8", str);
    }
    
    private static void DBG(String subHdr, String str){
    	DBG.write1(subHdr, str);
    }

    public ActivationConn(String _host, int _port) {
        host = _host;
        port = _port;
    }

    /**
     * Returns true until createSocket has set all three fields, which it assigns only after
     * connection and verification succeed.
     */
    public boolean busted() {
        return (sock == null || out == null || in == null);
    }

    public void run() {
        StringBuffer sb = new StringBuffer();
        try {
            byte rdBuf[] = new byte[128];
            int rc = 0;

            while (true) {
                DBG("Drop into read:");
                if (in == null) {
                    break;
                }
                rc = in.read(rdBuf);
                if (rc < 0) {
                    break;
                }
                // Each byte becomes one char, with no charset decoding.
                for (int i = 0; i < rc; i++) {
                    sb.append((char) rdBuf[i]);
                }
            }
            DBG("read() failed, exit reader thread");
        } catch (IOException x) {
            DBG("Reader thread IO-Exception: " + x);
        }
        DBG("Read complete");
        synchronized (this) {
            activationString = sb.toString();
            ready = true;
            notifyAll();
        }
    }

    private void createSocket() throws IOException {
        DBG("Create socket");
        if (host.length() == 0) throw new IOException("No host specified");
        if (port <= 0) throw new IOException("No port specified");

        SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault();

        // Connecting a plain socket first lets the 10-second connect timeout apply; the TLS layer
        // wraps it with autoClose true, so closing it also closes the plain socket.
        Socket plain = new Socket();
        SSLSocket ssl;
        try {
            plain.connect(new InetSocketAddress(host, port), 10 * 1000);
            ssl = (SSLSocket) factory.createSocket(plain, host, port, true);
        } catch (IOException x) {
            plain.close();
            throw x;
        }
        try {
            // Forces the handshake up front so the default hostname verifier can check the session
            // before any data is written.
            ssl.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, ssl.getSession())) {
                throw new IOException("Host name verification failed for " + host);
            }
        } catch (IOException x) {
            ssl.close();
            throw x;
        }
        sock = ssl;
        out = new OutputStreamWriter(sock.getOutputStream());
        in = sock.getInputStream();
    }

    public String getActivationString(String code) {
        try {
            synchronized (this) {
                createSocket();
                out.write("?" + code + "\n");
                out.flush();
                DBG("Start Thread");
                start(); // Start read thread.
                // wait() releases the lock so the reader's synchronized block can set ready; if
                // createSocket or the write throws, the reader never starts and the current string
                // is returned.
                while (ready == false) {
                    try {
                        wait();
                    } catch (InterruptedException x) {
                    }
                }
            }
        } catch (IOException x) {
            // Don't care, the string keeps its current value.
        }
        return activationString;
    }
}
