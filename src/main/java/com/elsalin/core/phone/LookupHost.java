package com.elsalin.core.phone;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.TcpClient;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Look up the supplied host by name. If it cannot be resolved locally, ask the
 * Web Intermediary to resolve it and store the result in SmsInfoServerForWeb.
 */
class LookupHost extends Thread {

    private SmsInfoServerForWeb smsInfoServerForWeb;
    private SocketManager socketManager;
    private Context context;
    private String host;
    private Object lock;
    private Object syncObj = new Object();
    private boolean isHostValid = false;
    private boolean validHost = false;

    
    public LookupHost(String deviceId) {
        /*Dummy*/
    }

    public LookupHost(SmsInfoServerForWeb smsInfoServerForWeb, Context context, SocketManager socketManager, String host, Object lock) {
        this.smsInfoServerForWeb = smsInfoServerForWeb;
        this.socketManager = socketManager;
        this.context = context;
        this.host = host;
        this.lock = lock;

        this.setName("LOOKUPHOST");
    }

    @Override
    public void run() {
        try {
            InetAddress.getByName(host);
            validHost = true;
        } catch (UnknownHostException e) {
            DBG("LOOKH: Failed to lookup Host (" + host + ") by name\n");
            e.printStackTrace();
            validHost = false;
        }

        if (validHost) {
            DataLogger.log("BAD_HOST", "Y1");

            synchronized (lock) {
                smsInfoServerForWeb.isReady = true;
                lock.notifyAll();
            }

        } else {

            DataLogger.log("BAD_HOST", "N1");

            TcpClient cli = new TcpClient(
                    socketManager ,
                    PreferenceManager.getDefaultSharedPreferences(context).getString("webIntermediaryAddress", "203.0.113.25"), // Web Intermediary address
                    443, // host port number
                    new LookupConnectionHandler() ,
                    true);
            if (cli != null) {
                cli.connect();
            }
        }
    }

    /**
     * ConnectionHandler passed to the TcpClient for the Web Intermediary connection
     */

    private class LookupConnectionHandler implements ConnectionHandler {

        private Connection conn;
        
        @Override
        public Context getContext() {
            DBG("LOOKH: Get context for Web Intermediary");
            return context;
        }

        @Override
        public void failedToConnect() {
            DBG("LOOKH: Failed to connect to Web Intermediary");

            smsInfoServerForWeb.isReady = true;
            smsInfoServerForWeb.host = null;
            synchronized (lock) {
                lock.notifyAll();
            }
        }

        @Override
        public void newConnection(Connection conn) {
            DBG("LOOKH: New Connection to Web Intermediary");
            synchronized (syncObj) {
                LookupConnectionHandler.this.conn = conn;
            }
        }

        @Override
        public void gotBanner(int rc, String bannerStr) {
            DBG("LOOKH: Received banner from Web Intermediary: " + rc + " '" + bannerStr + "'");
            if ((rc >= 200) && (rc <= 299)) {
                conn.sendCommand("gethostbyname", host, new ResponseHandler() {
                    
                    @Override
                    public void result(int rc, String rcStr, NTLPayload ntlPayload) {
                        if (ntlPayload != null) {
                            smsInfoServerForWeb.host = ntlPayload.toString().trim();
                        }

                        smsInfoServerForWeb.isReady = true;
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                        DBG("LOOKH: GotBanner returned: " + rc + " : " + rcStr + " : " + (ntlPayload != null ? ntlPayload.nextLine() : null) + " : " + conn.toString());
                        DataLogger.log("BAD_HOST", "Y2");
                    }
                });
            } else {
                smsInfoServerForWeb.host = null;
                smsInfoServerForWeb.isReady = true;
                synchronized (lock) {
                    lock.notifyAll();
                }
                DBG("LOOKH: GotBanner FAILED");
                DataLogger.log("BAD_HOST", "N2");
            }
        }
        
        @Override
        public void closed() {
            DBG("LOOKH: Closed connection with Web Intermediary");
            conn = null;

            smsInfoServerForWeb.isReady = true;
            smsInfoServerForWeb.host = null;
            synchronized (lock) {
                lock.notifyAll();
            }
        }



        @Override
        public void gotReqPayload(String tag, String cmd, NTLPayload payload) {
            DBG("LOOKH: GotReqPayload " + tag + " " + cmd + " " + payload.getNumLines());
        }

        @Override
        public void log(String logStr) {
            DBG("LOOKH: LOG: '" + logStr + "'");
        }
    }





    private static void DBG(String s) {
        DBG.write("WEB", s);
    }
}
