/*
 * Keeps a connection from the tablet server's web variant to a relay, retrying with exponential
 * backoff. A Reconnector's one-shot timer posts to reconnectHandler, which calls prepareTcpClient.
 * There a WaitTask waits in the background on a lock shared with LookupHost, then creates and
 * connects a TcpClient. WebConnectionHandler sends howdy after a 2xx banner and routes closes back
 * through closeHandler to restartConnect until shutdown is set.
 */
package com.elsalin.core.phone;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.TcpClient;

import java.util.Timer;
import java.util.TimerTask;

public class SmsInfoServerForWeb extends SmsInfoServer {
	private PhoneController ctrlr;
	private Connection conn;
	private String ident;
	private TcpClient tcpClient;
	private SocketManager socketManager;
	String host;
	boolean isReady;
	private SmsHashtable msgs;
	private long reconnectDelay;
	private Reconnector reconnector;
	private boolean shutdown;
	private Object syncObj = new Object();
	
	private static void DBG(String context){
		DBG.write("WEB", context);
	}

	public SmsInfoServerForWeb(PhoneController ctrlr, SocketManager socketManager, String ident){
		super(ctrlr, socketManager, 0, "forWeb");
		super.setForWeb(true);
		this.ctrlr = ctrlr;
		this.socketManager = socketManager;
		this.ident = ident;
		generateHostDNS();
	}
	
	/**
	 * Allows at most one pending attempt: nothing happens while a Reconnector or TcpClient exists
	 * or after shutdown. Starting from 0, the delays run 1000, 2000, 4000 and so on up to 32000,
	 * then 64000 is capped to 60000.
	 */
	private void restartConnect(){
		if(reconnector == null && tcpClient == null && !shutdown){
			if(reconnectDelay<1000){
				reconnectDelay = 1000;
			}else{
				reconnectDelay *= 2;
			}
			if(reconnectDelay > 60000){
				reconnectDelay = 60000;
			}
			DBG("Will reconnect in "+reconnectDelay+" milliseconds");
			reconnector = new Reconnector(reconnectDelay);
		}
	}
	
    Handler closeHandler = new Handler(){
        @Override public void handleMessage(Message m) {
            DBG("Connection Closed");
    		tcpClient = null;
    		restartConnect();
        }
    };
    
    Handler reconnectHandler = new Handler(){
        @Override public void handleMessage(Message m) {
    		if(!shutdown){
				DBG("Attempt Reconnect");
    			prepareTcpClient();
    		}
        }
    };
    
    /**
     * Fires once, cancels its timer so the timer thread ends, and hands the reconnect to
     * reconnectHandler instead of running it on the timer thread.
     */
    private class Reconnector{
    	private Timer timer;
    	
    	Reconnector(long delay){
    		timer = new Timer();
    		timer.schedule(new TimerTask(){
    			@Override public void run(){
    				if(!shutdown){
    					reconnectHandler.sendEmptyMessage(0);
    				}
        			timer.cancel();
    			}
    		}, delay);
    	}
    }

    private class WebConnectionHandler implements ConnectionHandler, DeltaSink {
    	private Connection conn;
		public void notifyDeltas() {
			if(conn != null)
				conn.sendCommand("deltas", deltasResponseHandler);
		}
		public Context getContext(){
			return ctrlr;
		}
		public void failedToConnect(){
			DBG("Failed to connect to Web Intermediary");
			closeHandler.sendEmptyMessage(0);
		}
		/**
		 * Each connection gets a fresh message table; the shutdown check shares syncObj with
		 * shutdown(), so a connection arriving after shutdown is closed.
		 */
		public void newConnection(Connection conn) {
			DBG("New Connection to Web Intermediary");
			msgs = new SmsHashtable();
			SmsInfoServerForWeb.this.conn = conn;
			synchronized(syncObj){
				this.conn = conn;
				if (shutdown)
					conn.shutdown("Asked to shutdown");
				else
					addDeltaSink(this);
			}
		}
		public void gotBanner(int rc, String bannerStr) {
			DBG("Received banner from Web Intermediary: "+rc+" '"+bannerStr+"'");
			// Only a 2xx banner resets the backoff to 0, so the next restart waits 1000 ms.
			if (rc >= 200 && rc <= 299) {
				reconnectDelay = 0;
				if (shutdown)
					conn.shutdown("Asked to shutdown");
				else
					conn.sendCommand("howdy", ident, howdyResponseHandler);
			}
		}
		public void closed() {
			DBG("Closed connection with Web Intermediary");
			closeHandler.sendEmptyMessage(0);
			removeDeltaSink(this);
			conn = null;
			SmsInfoServerForWeb.this.conn = null;
		}
		public void log(String msg) {
			DBG("LOG: '"+msg+"'");
		}
		public void gotReqPayload(String tag, String cmd, NTLPayload payload) {
			msgs = handleReqPayload(conn, msgs, tag, cmd, payload);
		}
    }

    /**
     * Derives a digit from the last character of ident: its code minus '0', made non-negative,
     * modulo 10. For example '7' gives 7, 'a' gives 49 and so 9, and an empty ident gives 0.
     */
    private void generateHostDNS(){
    	int tmp = 0;

    	if(ident.length() > 0){
    		tmp = ((int)ident.charAt(ident.length()-1)-'0');
    		if(tmp < 0){
    			tmp = -tmp;
    		}
    	}
    	host = "dwg-m0"+(tmp%10)+".relay.example";
    }

    /**
     * doInBackground waits until isReady is true. Nothing in this class sets it true, so the wait
     * ends only when other code holding the lock does so and notifies.
     */
    private class WaitTask extends AsyncTask<Object, String, Boolean>{
    	TcpClient cli;
    	SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(ctrlr.context);
        int port = 443;

		protected Boolean doInBackground(Object... params){
			Object lock = params[0];
			
			DataLogger.log("BACKGROUND_TASK", "POSSIBLE");
			cli = null;
			synchronized(lock){
				while(!isReady){
					try{
						lock.wait();
					} catch (InterruptedException e){
						e.printStackTrace();
					}
				}
			}
			
			return true;
		}
		
		protected void onPostExecute(Boolean dummy){
			DBG("Ident: '"+ident+"', Host: '"+host+"', Port: '"+port+"'");

			// Needs a non-empty host and a port of 1 to 65535. Clearing reconnector first lets
			// restartConnect schedule another try when no client was made.
			if(host != null && host.length() > 0 && port > 0 && port < 65536){
				cli = specifyTcpClient(sharedPrefs, port);
			}else{
				DBG("Crappy host/port values, no connect");
			}
			reconnector = null;
			if(cli != null){
				tcpClient = cli;
				cli.connect();
			}else{
				DBG("Failed to create TcpClient");
				restartConnect();
			}
		}
    }

    public void prepareTcpClient(){
		final Object lock = new Object();
		isReady = false;

		generateHostDNS();

		WaitTask waitTask = new WaitTask();
		waitTask.execute(lock);
		LookupHost lookupHost = new LookupHost(this, ctrlr.context, socketManager, host, lock);
		lookupHost.start();
    }

    private TcpClient specifyTcpClient(SharedPreferences sharedPrefs, int port){
    	TcpClient cli = null;

        // The isTestLab preference replaces the relay host and port with the test lab's address
        // (the testLabAddress preference) and a fixed port.
        if (sharedPrefs.getBoolean("isTestLab", false)) { //connect to the test lab server
            DBG("TEST_LAB_ENABLED");
            cli = new TcpClient(socketManager, sharedPrefs.getString("testLabAddress", "203.0.113.10"), 15000, new WebConnectionHandler(), false);
        } else { //production mode
            DBG("Connecting to " + host + "/" + port);
            cli = new TcpClient(socketManager, host, port, new WebConnectionHandler(), true);
        }
    	
    	return cli;
    }
    
    public void shutdown(){
    	synchronized(syncObj){
    		shutdown = true;
    		if (conn != null)
    			conn.shutdown("Asked to shutdown");
    	}
    }

    public void startConnecting() {
    	restartConnect();
    }

    public boolean connectedToDWI() {
    	return conn != null;
    }

    public void killBrowsers() {
    	synchronized(syncObj){
    		if(conn != null)
    			conn.sendCommand("kill", killResponseHandler);
    	}
    }
    
    /**
     * A non-2xx reply closes the connection and sets the delay to 30, which restartConnect raises
     * to 1000 ms on the next attempt.
     */
    private ResponseHandler howdyResponseHandler = new ResponseHandler() {
    	public void result(int rc, String rcStr, NTLPayload payload) {
			DBG("howdy returned "+rc+" '"+rcStr+"'");
    		if (rc >= 200 && rc <= 299)
    			verifiedByWeb();
    		else{
				conn.shutdown("WebRegistrationFailed");
				reconnectDelay = 30;
    		}
		}
	};

	ResponseHandler killResponseHandler = new ResponseHandler() {
		public void result(int rc, String rcStr, NTLPayload payload) {
			DBG("kill returned: "+rc);
		}
	};
}
