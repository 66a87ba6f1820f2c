/*
 * Registers this device's local host and port with a rendezvous server and returns the peers that
 * the server lists back. registerPhone or registerTablet stores the details and calls connect;
 * connHandler then receives the banner, sends a reg_phone or reg_tab command and parses a 3xx
 * reply into HostAndPort entries. Success, failure, a closed connection and the 20 second idle
 * timeout all pass through maybeSuccess or maybeError, which hold syncObj, cancel the timer and
 * clear resultHandler, so the caller hears at most one outcome.
 */
package com.melviza.common.comms;

import android.content.Context;

import com.melviza.common.DBG;

import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class RendezvousClient {
	private Object syncObj = new Object();
	private SocketManager socketManager;
	private Context context;
	private String localHost;
	private int localPort;
	private boolean forPhone;
	private TcpClient tcpClient;
	private Connection conn;
	private ResultHandler resultHandler;
	private int connAttempts;
	private Timer idleTimer;
	/**
	 * Set once the idle timer fires, so a later connection failure does not start another attempt.
	 */
	private boolean idlePop;

	private static void DBG(String str) {
		DBG.write("RDV", str);
	}
	
	private void clearTimer() {
		synchronized (syncObj) {
			if (idleTimer != null) {
				idleTimer.cancel();
				idleTimer = null;
			}
		}
	}
	
	/**
	 * One-shot: after the first report resultHandler is null, and any further errors are ignored.
	 */
	private void maybeError(String err) {
		synchronized (syncObj) {
			clearTimer();
			if (resultHandler != null) {
				resultHandler.error(err);
				resultHandler = null;
			}
		}
	}

	private void maybeSuccess(HostAndPort[] results) {
		synchronized (syncObj) {
			clearTimer();
			if (resultHandler != null) {
				resultHandler.results(results);
				resultHandler = null;
			}
		}
	}

	ConnectionHandler connHandler = new ConnectionHandler() {
			public Context getContext() {
				return context;
			}

			// Retries while fewer than eight attempts have been made. connAttempts is only ever
			// incremented, so the limit covers the whole lifetime of this client.
			public void failedToConnect() {
				synchronized (syncObj) {
					clearTimer();
					if (! idlePop) {
						if (connAttempts < 8)
							connect();
						else {
							DBG("Exhausted all attempts to connect to Rendezvous");
							maybeError("Failed to connect");
						}
					}
				}
			}

			public void newConnection(Connection conn) {
				DBG("Connected to Rendezvous");
				RendezvousClient.this.conn = conn;
			}
			
			public void closed() {
				DBG("Disconnected from Rendezvous");
				conn = null;
				maybeError("Connection Closed");
			}

			public void log(String str) { }

			public void gotReqPayload(String tag, String verb, NTLPayload payload) {
				DBG("Unexpected request '"+verb+"' in RendezvousClient");
				conn.writeResponse(tag, 400, "Huh?");
			}

			public void gotBanner(int rc, String text) {
				DBG("Got Banner: "+rc+" '"+text+"' from Rendezvous");
				// The body sent is a backslash line, an ip line and a port line, then a
				// terminating dot line, for example ip: "h" and port: 5000.
				if (rc >= 200 && rc <= 299) {
					StringBuffer sb = new StringBuffer();
					sb.append("\\\n");
					sb.append("ip: \""+localHost+"\"\n");
					sb.append("port: "+localPort+"\n");
					sb.append(".\n");
					DBG("Sending: "+sb.toString());
					conn.sendCommand((forPhone? "reg_phone" : "reg_tab"),
									 sb.toString(), new ResponseHandler() {
											 public void result(int rc, String text, NTLPayload payload) {
												 DBG("Result: "+rc+" "+text);
												 // Only a 3xx code counts as success here; any other
												 // code reports Unexpected Results.
												 if (rc >= 300 && rc <= 399) {
													 DBG("Result: "+payload.toString());
													 ArrayList<HostAndPort> al = new ArrayList<HostAndPort>();
													 String num = "";
													 DBG("---------------");
													 String ip = null;
													 int port = -1;

													 // Lines look like "<prefix>.<num>.ip:" / "<prefix>.<num>.port:"; a new num starts a new entry
													 for (;;) {
														 String line = payload.nextLine();
														 if (line == null)
															 break;
														 DBG("LINE: '"+line+"'");
														 int idx = line.indexOf(':');
														 if (idx >= 0) {
															 String field = line.substring(0,idx+1);
															 String value = line.substring(idx+1).trim();
															 // Only the text up to the colon is tokenized, so
															 // dots inside an IP value do not affect the
															 // three-token check. Lines of any other shape are
															 // ignored.
															 StringTokenizer stk = new StringTokenizer(field, ".");
															 if (stk.countTokens() == 3) {
																 stk.nextToken();
																 String newNum = stk.nextToken();
																 field = stk.nextToken();
																 // Trace: with lines x.1.ip: "h1", x.1.port: 80,
																 // x.2.ip: "h2" and x.2.port: 81, seeing num 2
																 // flushes (h1, 80), and the check after the loop
																 // adds (h2, 81). An entry lacking an ip or a valid
																 // port is dropped.
																 if (newNum.compareTo(num) != 0) {
																	 if (ip != null && port >= 0)
																		 al.add(new HostAndPort(ip, port));
																	 ip = null;
																	 port = -1;
																	 num = newNum;
																 }
																 if (field.compareToIgnoreCase("ip:") == 0) {
																	 ip = value;
																	 // Strips one leading and one trailing quote if
																	 // present.
																	 if (ip.charAt(0) == '"')
																		 ip = ip.substring(1);
																	 if (ip.charAt(ip.length()-1) == '"')
																		 ip = ip.substring(0, ip.length()-1);
																 } else if (field.compareToIgnoreCase("port:") == 0) {
																	 String vs = value;
																	 port = -1;
																	 try {
																		 port = Integer.valueOf(vs);
																	 } catch (NumberFormatException nfe) {}
																 }
															 }
														 }
													 }
													 DBG("---------------");
													 if (ip != null && port >= 0)
														 al.add(new HostAndPort(ip, port));

													 maybeSuccess(al.toArray(new HostAndPort[0]));
												 } else maybeError("Unexpected Results");
											 }
										} );
				} else maybeError("Unexpected Banner: '"+rc+" "+text+"'");
			}
		};
	
	/**
	 * Each attempt arms a fresh 20 second timer; failedToConnect clears it before retrying.
	 */
	private void connect() {
		connAttempts++;
		idleTimer = new Timer();
		idleTimer.schedule(new TimerTask() {
				public void run() {
					maybeError("No Response");
					idlePop = true;
				}
			}, 20*1000);
		DBG("Attempt # "+connAttempts);
		tcpClient = new TcpClient(socketManager, CloudAppChannel.getRendezvousChannel(),
				                  "r0.rendezvous.example", 443, connHandler, true);
		tcpClient.connect();
	}

	/**
	 * Stores the registration details that gotBanner reads later, then starts the first attempt.
	 */
	private void register(String localHost, int localPort, ResultHandler resultHandler, boolean forPhone) {
		this.localHost = localHost;
		this.localPort = localPort;
		this.resultHandler = resultHandler;
		this.forPhone = forPhone;
		connect();
	}
	
	public void registerTablet(String localHost, int localPort, ResultHandler resultHandler) {
		register(localHost, localPort, resultHandler, false);
	}

	public void registerPhone(String localHost, int localPort, ResultHandler resultHandler) {
		register(localHost, localPort, resultHandler, true);
	}

	public interface ResultHandler {
		public void results(HostAndPort[] hostAndPorts);
		public void error(String err);
	}
	
	public RendezvousClient(Context context, SocketManager socketManager) {
		this.context = context;
		this.socketManager = socketManager;
		this.connAttempts = 0;
	}


}
