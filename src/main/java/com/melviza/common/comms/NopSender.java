/*
 * Sends a numbered "nop" command over a Connection and logs the round-trip time and the first line
 * of the reply. The Handler runs it as a Runnable, either ten seconds after start or at once via
 * runFromHousekeep. stop sets a flag under syncObj, so later runs and late replies do nothing.
 */
package com.melviza.common.comms;

import android.os.Handler;

import com.melviza.common.DBG;

public class NopSender implements Runnable {
	private Object syncObj = new Object();
	private boolean stopped = false;
	
	private int    nextId       = 1;
	private int    nopPeriod    = 45;
	private long   lastPop      = 0;
	private long   lastEnqueue  = 0;
	private long   ts;
	private String dbgPfx;
	private Handler handler;
	private Connection conn;
	
	private void DBG(String str) {
		DBG.write(dbgPfx, str);
	}
	
	public NopSender(String dbgPfx, Handler handler, Connection conn) {
		this.dbgPfx = dbgPfx;
		this.handler = handler;
		this.conn = conn;
	}
	
	/**
	 * Logs the seconds since the previous run, or -1 on the first run, then sends a NOP whose id
	 * is zero-padded to three digits, as in NTLPayload.listIndex.
	 */
	public void runWorker() {
		long now = System.currentTimeMillis();
		long d1 = now - lastPop;
		long d2 = now - lastEnqueue;
		if (lastPop == 0)
			d1 = d2 = -1;
		else {
			d1 /= 1000;
			d2 /= 1000;
		}
		lastPop = now;
		DBG("NOP pop "+d1+" ("+d2+")");

		ts = System.currentTimeMillis();

		String id;
		int aId = nextId++;

		if (aId < 10)
			id = "00"+aId;
		else if (aId < 100)
			id = "0"+aId;
		else id = ""+aId;
		DBG("Sending NOP '"+id+"'");
		
		// Replies with codes 200 to 399 log the first payload line, or YYY if there is none; any
		// other code logs ZZZ.
		conn.sendCommand("nop", id, new ResponseHandler() {
				public void result(int rc, String text, NTLPayload response) {
					synchronized (syncObj) {
						if (! stopped) {
							long elapsedt = System.currentTimeMillis() - ts;

							String extra;
							if (rc >= 200 && rc <= 399) {
								extra = response.nextLine();
								if (extra == null)
									extra = "YYY";
							} else {
								extra = "ZZZ";
							}

							DBG("NOP returned: "+rc+" in "+elapsedt+" milliseconds for '"+extra+"'");
						}
					}
				}
			} );
	}

	public void run() {
		synchronized (syncObj) {
			if (! stopped) {
				runWorker();
			}
		}
	}

	public void runFromHousekeep() {
		handler.post(this);
	}
	
	public void start() {
		synchronized (syncObj) {
			if (! stopped)
				handler.postDelayed(this, 10*1000);
		}
	}
	
	public Connection getConn() {
		return conn;
	}
	
	public void stop() {
		synchronized (syncObj) {
			stopped = true;
		}
	}
	
}
