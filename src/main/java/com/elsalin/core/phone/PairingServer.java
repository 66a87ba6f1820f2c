package com.elsalin.core.phone;

import android.content.Context;

import com.elsalin.core.common.DinamoCoreActivity;
import com.melviza.common.DBG;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.IncomingConnectHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.TcpListener;

/**
 * Server Side of Device to Device Channel used for receiving pairing requests
 */
public class PairingServer {

    IncomingConnectHandler iConnectHandler = new IncomingConnectHandler() {
        @Override
        public ConnectionHandler incomingConnect() {
            return new InfoServerConnHandler();
        }
    };

    private Object syncObj = new Object();
    private PhoneController ctrlr;
    private TcpListener lsnr;
    private boolean enabled;
    private boolean connected;




    protected PairingServer(PhoneController ctrlr) {
        this.ctrlr = ctrlr;
    }

    private void DBG(String s) {
        DBG.write("PAIRING", s);
    }


    protected boolean isConnected() {
        return connected;
    }

    public TcpListener getLsnr() {
        return this.lsnr;
    }

    protected int getPort() {
        synchronized (syncObj) {
            if (enabled) {
                return lsnr.getPort();
            }
        }
        return -1;
    }







    /**
     * =====================================
     * Listener for incoming pairing connections
     * =====================================
     */

    protected void enable() {
        DBG("Enabling Pairing Server");
        synchronized (syncObj) {
            enabled = true;
            lsnr = new TcpListener(ctrlr.socketManager, 0, iConnectHandler);
            lsnr.enable();
            int port = lsnr.getPort();
            DBG("Enabled on port: " + port);
        }
    }


    protected void disable() {
        DBG("Disabling Pairing Server");
        synchronized (syncObj) {
            enabled = false;
            lsnr.disable();
            lsnr = null;
        }
    }



    private class InfoServerConnHandler implements ConnectionHandler {

        Connection conn;

        @Override
        public Context getContext() {
            return ctrlr.context;
        }

        @Override
        public void failedToConnect() {

        }

        @Override
        public void newConnection(Connection conn) {
            DBG("New connection for Pairing Server");
            this.conn = conn;
            connected = true;
            conn.writeResponse(200, "Give it a whirl");
            synchronized (syncObj) {
                if (lsnr != null) {
                    lsnr.disable();                 // We only expect a single connection
                }
            }
        }

        @Override
        public void gotBanner(int rc, String bannerStr) {
            // Ignore
        }

        @Override
        public void gotReqPayload(String tag, String cmd, NTLPayload payload) {

            DBG("Pairing Server Tag: '" + tag + "' Command: '" + cmd + "'  Payload: " + payload.getNumLines() + " lines");

            if (tag.length() != 0) {
                tag += " ";
            }

            if (cmd.compareToIgnoreCase("pair") == 0) {

                if (DinamoCoreActivity.isPaired(ctrlr.context)) {
                    conn.writeResponse(tag, 401, "Already Paired");
                    return;
                }

                if (payload.getNumLines() < 3) {
                    conn.writeResponse(tag, 499, "Huh?");
                    ctrlr.pcsm.pairingFailure();
                    return;
                }

                String pairingKey         = payload.nextLine().trim();
                String pairingPassword    = payload.nextLine().trim();
                String cryptoBlock        = payload.nextLine().trim();

                conn.writeResponse(tag, 200, "Thanks");

                DBG("Saving Proposed Key: '" + pairingKey + "'");
                DBG("Saving Proposed Passwd (" + pairingPassword.length() + " chars)");

                DinamoCoreActivity.savePairingInfo(ctrlr.context, pairingKey, pairingPassword, cryptoBlock);
                String hostname = DinamoCoreActivity.generateHostName(pairingKey);
                DBG("PairingServer: SocketManager updated with new host name='" + hostname + "'");
                ctrlr.socketManager.setRendezvousHost(hostname);

                ctrlr.pcsm.pairingSuccess();
                return;

            } else {
                // Illegal Command
                conn.writeResponse(tag, 400, "Huh?");
                conn.shutdown("Garbled pairing attempt");
                ctrlr.pcsm.pairingFailure();
                return;
            }
        }




        @Override
        public void closed() {
            DBG("Pairing Server connection closed");
            conn = null;
            connected = false;
            synchronized (syncObj) {
                if (enabled) {
                    lsnr.enable();
                    int port = lsnr.getPort();
                    DBG("Re-enabled listener on port: " + port);
                }
            }


        }
        @Override
        public void log(String s) {
            ctrlr.pcsm.log(s);
        }
    }
}
