/*
 * Checks on a background thread whether a server at host and port answers with a positive banner.
 * run connects with a 2-second timeout, reads exactly four bytes under a 2-second read timeout,
 * trims them and parses an integer. Codes 200 to 399 count as success; short reads, unparsable
 * text, other codes or any I/O error count as failure. probe() starts the thread, so each instance
 * can probe only once.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class LocalConnProbe extends Thread {
    private String host;
    private int port;
    private ProbeResultHandler handler;
    private void DBG(String str) {
        DBG.write("COMMS", str);
    }
    /**
     * Clearing handler after the first report allows at most one callback, even when closing the
     * socket throws after success.
     */
    private void failure() {
        if (handler != null) {
            DBG("LocalProbe failed " + host + "/" + port);
            handler.probeFailure(host, port);
            handler = null;
        }
    }
    private void success() {
        if (handler != null) {
            DBG("LocalProbe succeeded " + host + "/" + port);
            handler.probeSuccess(host, port);
            handler = null;
        }
    }
    public void run() {
        Socket sock = new Socket();
        try {
            sock.connect(new InetSocketAddress(host, port), 2000);
            sock.setSoTimeout(2000);
            InputStream iS = sock.getInputStream();
            byte[] buf = new byte[4];
            int rem = buf.length;
            int rc = 0;
            // Read the 4-byte banner code
            while ((rc >= 0) && (rem > 0)) {
                // read returns -1 at end of stream, which stops the loop with rem still above
                // zero.
                rc = iS.read(buf, buf.length - rem, rem);
                if (rc > 0)
                    rem -= rc;
            }
            if (rem > 0) {
                failure();
            } else {
                // E.g. the bytes "220 " trim to "220" and parse to 220, a success.
                String str = new String(buf, "UTF-8").trim();
                try {
                    int bannerCode = Integer.parseInt(str);
                    if ((bannerCode >= 200) && (bannerCode <= 399)) {
                        success();
                    } else {
                        failure();
                    }
                } catch (NumberFormatException e) {
                    failure();
                }
            }
            sock.close();
        } catch (IOException e) {
            try {
                sock.close();
            } catch (IOException ce) {
            }
            failure();
        }
    }
    
    public interface ProbeResultHandler {
        void probeSuccess(String host, int port);
        void probeFailure(String host, int port);
    }
    public void probe() {
        DBG("LocalProbe for " + host + "/" + port);
        start();
    }
    public LocalConnProbe(String host, int port, ProbeResultHandler handler) {
        this.host = host;
        this.port = port;
        this.handler = handler;
    }
}
