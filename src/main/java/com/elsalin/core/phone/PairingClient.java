package com.elsalin.core.phone;

import android.content.Context;

import com.elsalin.core.common.DinamoCoreActivity;
import com.melviza.common.DBG;
import com.melviza.common.comms.CloudAppChannel;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.TcpClient;

/**
 * Client Side of Device to Device Channel used for transmitting pairing requests
 */
public class PairingClient {

    private Object     syncObj = new Object();
    PairingConnHandler pairingConnHandler = new PairingConnHandler();

    private PhoneController ctrlr;
    private TcpClient tcpClient;
    private boolean   complete;

    private String    pairingKey;
    private String    pairingPasswd;

    private String    candidateKey;
    private String    candidatePasswd;
    private String    candidateCryptoBlock;


    /**
     * Construct and start a new pairing client
     */
      /* default */ PairingClient(PhoneController ctrlr, String pairingKey, String pairingPasswd) {
        this.ctrlr = ctrlr;
        this.pairingKey = pairingKey;
        this.pairingPasswd = pairingPasswd;

        tcpClient = new TcpClient(ctrlr.socketManager, CloudAppChannel.getDevice2DeviceChannel(), pairingKey, pairingConnHandler) ;
        tcpClient.connect();
        // result is returned by calling pairingSuccess() or pairingFailure();
    }

    private static void DBG(String s)
    {
        DBG.write("pCSM", s);
    }

    private void complete(boolean success)
    {
        synchronized (syncObj) {
            if (!complete) {
                complete = true;
                if (success) {
                    ctrlr.pcsm.pairingSuccess();
                } else {
                    ctrlr.pcsm.pairingFailure();
                }
            }
        }
    }

    public void pairingSuccess()
    {
        complete(true);
    }

    public void pairingFailure()
    {
        complete(false);
    }



    /**
     * =========================================
     * Connection Handler for Pairing Connection
     * =========================================
     */
    class PairingConnHandler implements ConnectionHandler {

        Connection conn;

        @Override
        public Context getContext() {
            return ctrlr.context;
        }

        @Override
        public void failedToConnect() {
            DBG("Failed to connect to Server");
            pairingFailure();
        }

        @Override
        public void newConnection(Connection conn ) {
            DBG("Yay Connected");
            // connection is established
            this.conn =  conn;
        }

        @Override
        public void gotBanner(int rc, String bannerStr) {
            DBG("Banner: " + rc + " " + bannerStr);

            if ((rc < 200) || (rc > 399)) {
                return;
            }

            // Send pair command with the pairing password
            conn.sendCommand("pair", pairingPasswd, new ResponseHandler() {
                @Override
                public void result(int rc, String rcStr, NTLPayload payload) {
                    DBG("Response: " + rc + " rcStr");

                    if ((rc < 300) ||  (rc > 399) || (payload.getNumLines() < 3)) {
                        conn.shutdown("Pairing Failure", false);
                        pairingFailure();
                        return;
                    }
                    candidateKey         = payload.nextLine();
                    candidatePasswd      = payload.nextLine();
                    candidateCryptoBlock = payload.nextLine();

                    conn.sendCommand("hua", new ResponseHandler() { // called when the response arrives
                        @Override
                        public void result(int rc, String rcStr, NTLPayload payload) {
                            //========================================================== <<
                            //                       PAIRING COMPLETE
                            //========================================================== <<

                            DBG("HUA: " + rc);
                            if ((rc < 200) || (rc > 399)) {
                                conn.shutdown("Pairing Failure", false);
                                pairingFailure();
                                return;
                            }
                            DinamoCoreActivity.savePairingInfo(ctrlr.context, candidateKey, candidatePasswd, candidateCryptoBlock);
                            String hostname = DinamoCoreActivity.generateHostName(candidateKey);
                            DBG("PairingClient: SocketManager updated with new host name='" + hostname + "'");
                            ctrlr.socketManager.setRendezvousHost(hostname);
                            pairingSuccess();
                            conn.shutdown("Pairing Success");
                        }
                    });
                }
            });
        }

        @Override
        public void gotReqPayload(String tag, String cmd, NTLPayload payload) {
            // Unexpected - ignore
            DBG("Huh uxpected: " + cmd);
        }

        @Override
        public void closed() {
            DBG("Boo, closed");
            pairingFailure();
        }

        @Override
        public void log(String s) {
            // ignore
        }
    }
}
