/*
 * Keeps the tablet's local store of text messages and contacts in step with a paired phone over a
 * single command connection. A connection is opened through a cloud channel, a direct host and
 * port, or Bluetooth, and a PhoneConnHandler drives the steps that follow: banner check, login, an
 * optional probe for a local listener, then goodToGo. goodToGo loads the contact database, which
 * starts a "list" exchange, which in turn fetches message text and contact details in batches
 * through "megaget". Every outstanding exchange is counted in cmdsInFlight under syncObj. When the
 * count falls to zero, the first complete sync is recorded, any refresh deferred meanwhile is run,
 * and queued store updates are flushed. Progress goes to RawMsgDb as a readiness percentage: up to
 * 67 points for the message list and up to 33 for contacts.
 */
package com.elsalin.core.tablet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.phone.SmsInfoServer;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.TBX;
import com.melviza.common.appstate.PrefsManager;
import com.melviza.common.comms.CloudAppChannel;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.LocalConnProbe;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.NopSender;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.TcpClient;
import com.melviza.common.contacts.PhoneDb;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.Vector;

        /**
         * One instance serves one phone link, identified by id in its log lines. Reads and writes
         * of conn and the in-flight count are guarded by syncObj, except where the code touches
         * conn directly from handlers and public calls.
         */
        public class SmsSyncer
        {
         /**
          * Writes the preference flags set when the phone reports a purchase command in
          * gotReqPayload.
          */
         private PrefsManager prefsMgr;

                        /**
                         * Owner that supplies the Android context, the service handler, the phone
                         * contact database and checksum, and receives the connect, disconnect and
                         * failure events.
                         */
                        private TabletController ctrlr;
                        /**
                         * Passed to every TcpClient built in connect, whichever transport is
                         * chosen.
                         */
                        SocketManager socketManager;
                        /**
                         * When non-null, a non-Bluetooth connect goes through the cloud
                         * device-to-device channel with this key instead of host and port.
                         */
                        String serviceKey;
                        /**
                         * Direct target used only when serviceKey is null; the cloud constructor
                         * sets it to null.
                         */
                        String host;
                        /**
                         * Paired with host for direct connects; it stays 0 for cloud-keyed
                         * syncers.
                         */
                        int port;
                        private int id;
                        /**
                         * Local store that receives every message and contact update and is given
                         * the readiness percentage; it is fetched once from TabletController at
                         * construction.
                         */
                        private RawMsgDb rawMsgDb;
                        /**
                         * Live connection to the phone. It is set in newConnection and cleared in
                         * closed; isConnected and most commands test it for null.
                         */
                        Connection conn;
                        /**
                         * True from the start of connect until newConnection or failedToConnect,
                         * so a second connect call cannot open a parallel attempt.
                         */
                        boolean connectInFlight;
                        /**
                         * Set when a local probe succeeds and the owner reconnects over the local
                         * address. closed then stays quiet, so dropping the old link is not
                         * reported as a lost phone.
                         */
                        boolean reconnLocally;
                        /**
                         * Set only after a 200 or 300 login reply. decCmdsInFlight needs it before
                         * it declares the initial sync complete, so a failed login never marks the
                         * store ready.
                         */
                        private boolean verified;
                        /**
                         * Stamped in newConnection unless detached; 0 means no connection has been
                         * timed, and getConnectionAge then reports 0.
                         */
                        private long connectTime;
                        /**
                         * Once set by detach, connection events stop reaching the owner and
                         * connectTime is no longer stamped, though the link itself is not closed
                         * here.
                         */
                        boolean detached;

                        /* This contains messages awaiting completion of the MegaGet op */
                        private Hashtable<String, RawShortMessage> w4TxtHash
                                        = new Hashtable<String, RawShortMessage>();

                        /* This contains names awaiting completion of the MegaGet op */
                        private Hashtable<String, RawContact> w4ContactHash
                                        = new Hashtable<String, RawContact>();

                        /**
                         * Records a refresh request that arrived while commands were outstanding;
                         * decCmdsInFlight runs it once the count reaches zero.
                         */
                        private boolean needRefresh;
                        /**
                         * Lock for cmdsInFlight, connection checks in the command methods and the
                         * startRefresh decision. It is distinct from the same-named field inside
                         * PhoneConnHandler.
                         */
                        Object syncObj = new Object();
                        /**
                         * Gates refreshContact, so single-contact lookups are only sent after a
                         * full sync has finished.
                         */
                        private boolean initialSyncComplete;
                        int cmdCount = 0;
                        /**
                         * Number of exchanges started but not yet answered, counting connect
                         * attempts, login, contact load, list and each get, megaget or
                         * getcontacts. Each increment is paired with one decCmdsInFlight on every
                         * reply path of that exchange.
                         */
                        int cmdsInFlight;

                        /**
                         * listActual counts progress units earned while listing; contactsActual
                         * does the same for contacts. overallPc is the sum of the two scaled
                         * shares.
                         */
                        private int listActual, contactsActual, overallPc;

                        /**
                         * Denominators for the two shares. resetProgress sets both to 100, and a
                         * list reply sets listTarget to twice its line count.
                         */
                        private int listTarget, contactsTarget;

                        /**
                         * Last scaled values sent, kept so RawMsgDb is updated only when an
                         * integer percentage actually changes.
                         */
                        private int listPc, contactsPc;

                        /**
                         * Android handler of the owner's service thread, used for the banner
                         * timeout and delayed disconnects.
                         */
                        Handler svcHandler;

                        /**
                         * Created in goodToGo for the live connection and stopped in closed, so
                         * one exists only while a logged-in link is up.
                         */
                        NopSender nopSender;
                        /**
                         * Client of the most recent connect attempt; connect resets it to null
                         * before picking a transport.
                         */
                        TcpClient tcpClient;

                        /**
                         * Builds a syncer that reaches the phone through the cloud channel
                         * identified by serviceKey; host and port are left unset.
                         */
                        public SmsSyncer(TabletController ctrlr,
                                        SocketManager socketManager, String serviceKey, int id)
                        {
                                this.ctrlr = ctrlr;
                                this.socketManager = socketManager;
                                this.serviceKey = serviceKey;
                                host = null;
                                port = 0;
                                this.id = id;
                                rawMsgDb = TabletController.getRawMsgDb();
              svcHandler = ctrlr.svcHandler;
              prefsMgr = new PrefsManager( this.ctrlr.context);
                        }

                        /**
                         * Builds a syncer for a direct TCP target; a null serviceKey is what later
                         * steers connect to host and port.
                         */
                        public SmsSyncer(TabletController ctrlr,
                                        SocketManager socketManager, String host, int port, int id)
                        {
                                this.ctrlr = ctrlr;
                                this.socketManager = socketManager;
                                serviceKey = null;
                                this.host = host;
                                this.port = port;
                                this.id = id;
                                rawMsgDb = TabletController.getRawMsgDb();
              svcHandler = ctrlr.svcHandler;
              prefsMgr = new PrefsManager( this.ctrlr.context);
                        }

                        /**
                         * Prefixes every log line with the syncer id in brackets, so output from
                         * several syncers running at once can be told apart.
                         */
                        private void DBG(String str)
                        {
                                DBG.write("SYNCER-TAB", "[" + id + "] " + str);
                        }

                        /**
                         * Returns null before goodToGo has run on the current link and after the
                         * link has closed.
                         */
                        public NopSender getNopSender()
                        {
                                return (nopSender);
        }

                        public boolean isConnected()
                        {
                                return (conn != null);
        }

                        public String getHost()
                        {
                                return (host);
        }

                        public int getPort()
                        {
                                return (port);
        }

                        /**
                         * Milliseconds since newConnection stamped connectTime, or 0 if it never
                         * did.
                         */
                        public long getConnectionAge()
                        {
      return (connectTime != 0 ?
        (System.currentTimeMillis() - connectTime) : 0);
                        }

                        /**
                         * A connection counts as mature once it has lasted at least 60000 ms, one
                         * minute; an untimed connection has age 0 and is never mature.
                         */
                        public boolean connectionIsMature()
                        {
      return (getConnectionAge() >= 60000);
                        }

                        /**
                         * After this, closed, failedToConnect and gotBanner stop notifying the
                         * owner, but commands already in flight still finish.
                         */
                        protected void detach()
                        {
                                detached = true;
                        }

                        public int getId()
                        {
                                return (id);
      }

                        /**
                         * Adds to the list progress and rescales it to a 0 to 67 share with
                         * integer division. For example, with listTarget 100 and listActual rising
                         * from 49 to 50, pc goes from 32 to 33, and only then is readiness
                         * re-sent.
                         */
                        private void adjustListActual(int adj)
                        {
                                listActual += adj;
                                // Multiplying before dividing keeps precision in integer maths; 67
                                // is the list's share of the 100-point total.
                                int pc = (listActual * 67 / listTarget);
                                if (pc != listPc)
                                {
                                                listPc = pc;
                                                // The overall figure is always rebuilt from both
                                                // current shares, so list and contact updates can
                                                // arrive in any order.
                                                overallPc = listPc + contactsPc;
                                                rawMsgDb.setReadiness(overallPc);
      }
                        }

                        /**
                         * Same scheme as adjustListActual with a 33-point share. loadContacts adds
                         * 100 against a target of 100, giving 100 * 33 / 100 = 33.
                         */
                        private void adjustContactsActual(int adj)
                        {
                                contactsActual += adj;
                                int pc = (contactsActual * 33 / contactsTarget);
                                if (pc != contactsPc)
                                {
                                                contactsPc = pc;
                                                overallPc = listPc + contactsPc;
                                                rawMsgDb.setReadiness(overallPc);
      }
                        }

                        /**
                         * Called from goodToGo at the start of each logged-in session so readiness
                         * restarts at 0 and both targets are non-zero before any adjust call
                         * divides by them.
                         */
                        private void resetProgress()
                        {
                                listTarget = 100;
                                listActual = 0;

                                contactsTarget = 100;
                                contactsActual = 0;

                                contactsPc = 0;
                                listPc = 0;

                                overallPc = 0;
                                rawMsgDb.setReadiness(overallPc);
      }

                        /**
                         * Decrements under syncObj; the zero crossing is where all end-of-batch
                         * work happens, because only then is no reply still able to alter the
                         * store.
                         */
                        private void decCmdsInFlight()
                        {
                                synchronized (syncObj)
                                {
                                                --cmdsInFlight;
                                                // Zero means every started exchange has answered.
                                                // notifyAll wakes any thread waiting on syncObj for
                                                // that state.
                                                if (cmdsInFlight == 0)
                                                {
                                                                syncObj.notifyAll();

                    // Only the first idle moment after a verified login marks the store as
                    // initially synced; later idle moments skip this block because of the flag.
                    if (!initialSyncComplete && verified)
                    {
                      DBG("Setting initialSyncComplete");
                      rawMsgDb.setInitialSyncComplete();
                      initialSyncComplete = true;
                    }

                    // A refresh deferred by startRefresh runs here. Because the count is now zero,
                    // startRefresh(false) sends the list instead of deferring again; it is
                    // re-entered while the same lock is held, which Java allows.
                    if (needRefresh)
                                                                {
                                                                                needRefresh = false;
                                                                                startRefresh(false);
                                                                }

                    // Store updates from the finished batch are pushed once here, rather than
                    // after every message.
                    rawMsgDb.flushUpdates();
                                                }
                                }
                        }
                        /**
                         * Must be called before the matching command is sent, so a fast reply's
                         * decrement cannot drive the count below its true value.
                         */
                        private void incCmdsInFlight()
                        {
                                synchronized (syncObj)
                                {
                                                ++cmdsInFlight;
                                }
                        }

                        /**
                         * True when no exchange is outstanding, read under the same lock that
                         * guards the counter.
                         */
                        public boolean idle()
                        {
                                synchronized (syncObj)
                                {
                                                return (cmdsInFlight == 0);
                                }
      }

                        /**
                         * Receives connection life-cycle events for one transport kind.
                         * forLocalConn and viaBt decide whether a successful login goes straight
                         * to goodToGo or first asks the phone for a local listener.
                         */
                        class PhoneConnHandler implements ConnectionHandler
                        {
                                /**
                                 * This private lock shadows the outer syncObj inside the handler
                                 * and only guards bannerTimer between gotBanner and the timeout
                                 * runnable.
                                 */
                                private Object syncObj = new Object();
                                /**
                                 * Both false for the cloud handler; forLocalConn for direct host
                                 * and port; viaBt for Bluetooth.
                                 */
                                private boolean forLocalConn, viaBt;
                                /**
                                 * Set on an accepted banner. closed only reports a disconnect for
                                 * links that got that far.
                                 */
                                private boolean wasConnected;
                                /**
                                 * Non-null while a banner is awaited; gotBanner and the timeout
                                 * runnable each clear it under the lock, so whichever runs first
                                 * wins.
                                 */
                                private Object bannerTimer;
                                /**
                                 * Set when the timeout won. gotBanner then skips login and its own
                                 * decrement, because the timeout already balanced the connect
                                 * count.
                                 */
                                private boolean bannerTimerPop;

                                PhoneConnHandler(boolean forLocalConn, boolean viaBt)
                                {
                                                this.forLocalConn = forLocalConn;
                                                this.viaBt = viaBt;
        }

                                public Context getContext()
                                {
                                                return (ctrlr.context);
        }

                                /**
                                 * Balances the increment made in connect, so a failed attempt does
                                 * not leave the syncer looking busy forever.
                                 */
                                public void failedToConnect()
                                {
                                                DBG("Failed to connect to handset");
                                                connectInFlight = false;
                                                decCmdsInFlight();
                                                if (!detached)
                                                                ctrlr.failedToConnectToPhone();
        }

                                /**
                                 * Stores the new link and arms a 10-second banner timeout. The
                                 * counter raised in connect stays raised until the banner arrives
                                 * or the timeout fires.
                                 */
                                public void newConnection(Connection conn)
                                {
                                                DBG("Connected to handset");
                                                SmsSyncer.this.conn = conn;
                                                connectInFlight = false;

                                                // A fresh marker object per connection; only its
                                                // null or non-null state matters.
                                                bannerTimer = new Object();
                                                // After 10000 ms, if no banner has cleared
                                                // bannerTimer, the link is shut down and the connect
                                                // count is released. The decision is taken under the
                                                // lock, and the shutdown and callbacks run outside
                                                // it.
                                                svcHandler.postDelayed(new Runnable()
                                                {
                                                                public void run()
                                                                {
                                                                                DBG("Banner timer fires");
                                                                                boolean flagIt = false;
                                                                                Connection connToClose = null;

                                                                                synchronized (syncObj)
                                                                                {
                                                                                                // Still non-null means gotBanner never ran for this
                                                                                                // connection.
                                                                                                if (bannerTimer != null)
                                                                                                {
                                                                                                                DBG("Banner never arrived");
                                                                                                                bannerTimer = null;
                                                                                                                bannerTimerPop = true;

                                                                                                                flagIt = true;
                                                                                                                // The outer conn is captured under the lock so the
                                                                                                                // shutdown acts on the connection current at
                                                                                                                // timeout.
                                                                                                                connToClose = SmsSyncer.this.conn;
          }
                                                                                }

                                                                                // Stays null when the banner arrived in time or the
                                                                                // link had already been cleared by closed.
                                                                                if (connToClose != null)
                                                                                {
                        DBG("Closing: " + connToClose);
                                                                                                connToClose.shutdown("Banner Timeout", false);
                                                                                }

                                                                                // Only the timeout path that claimed the banner
                                                                                // marker releases the connect count, keeping exactly
                                                                                // one decrement per connect.
                                                                                if (flagIt)
                                                                                {
                                                                                                decCmdsInFlight();
                                                                                                ctrlr.failedToConnectToPhone();
                                                                                }
                        }
                                                }, 10000);

                                                // Detached syncers keep connecting but no longer
                                                // report connection age.
                                                if (!detached)
                                                                connectTime = System.currentTimeMillis();
        }

       /**
        * Runs when the link drops for any reason, including banner timeout and local reconnection.
        * It clears conn and the keep-alive so later commands see no connection.
        */
       public void closed()
        {
        DBG("Disconnected from handset");
        conn = null;

        if (nopSender != null)
        {
           nopSender.stop();
           nopSender = null;
        }

        // Nothing is reported for a detached syncer or for a link dropped on purpose to reconnect
        // locally.
        if (detached || reconnLocally)
           {}
        else
        {
           // A link that failed before its banner was accepted has already been reported through
           // failedToConnectToPhone, so no disconnect event is sent for it.
           if (wasConnected )
           {
              DBG("Send event");
              ctrlr.disconnectedFromPhone();
           }
        }
        }

                        /**
                         * Handles requests the phone sends on its own. Each branch answers on the
                         * same tag; the "deltas" match ignores case and the others must match
                         * exactly.
                         */
                        @Override
                        public void gotReqPayload(String tag, String cmd, NTLPayload payload)
                        {
                                        // The phone reports a changed message store. The reply is
                                        // sent first, and the refresh is deferred if other
                                        // exchanges are still outstanding.
                                        if (cmd.compareToIgnoreCase("deltas") == 0)
                                        {
                                                        conn.writeResponse(tag, 200, "Ok");
                                                        DBG("SMS Database has changed on handset");
                                                        startRefresh(false);
                                        }
                                        else if (cmd.compareTo("deletepairing") == 0)
                                        {
                                                        // The reply goes out before the owner drops the
                                                        // pairing, while the link is still usable.
                                                        conn.writeResponse(tag, 200, "Ok");
                                                        ctrlr.pairingDiscardedFromComms();
                                        }
                                        else if(cmd.compareTo("purchasedadfree299")==0)
                                        {
                                           DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_2_99");
                                          // Each purchase command sets the shared
                                          // popup-suppression flag and its own tier flag, then
                                          // echoes the tier name back as the reply text.
                                          prefsMgr.setPrefBoolean( "dontshowadvpopup", true);
                                          prefsMgr.setPrefBoolean( "ADV_FREE_PURCHASED_2_99", true);
                                          conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_2_99" );
                                        }
                                        else if(cmd.compareTo("purchasedadfree399")==0)
                                        {
                                           DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_3_99");
                                          prefsMgr.setPrefBoolean( "dontshowadvpopup", true);
                                          prefsMgr.setPrefBoolean( "ADV_FREE_PURCHASED_3_99", true);
                                          conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_3_99" );
                                        }
                                        else if(cmd.compareTo("purchasedadfree499")==0)
                                        {
                                           DBG.write("Set SharedPreference: ADV_FREE_PURCHASED_4_99");
                                          prefsMgr.setPrefBoolean( "dontshowadvpopup", true);
                                          prefsMgr.setPrefBoolean( "ADV_FREE_PURCHASED_4_99", true);
                                          conn.writeResponse(tag, 200, "ADV_FREE_PURCHASED_4_99");
                                        }
                                        else
                                        {
                                                        // Any other command gets a 400 reply, so the phone
                                                        // is never left waiting for an answer.
                                                        DBG("Unexpected request '" + cmd + "' in SmsSyncer");
                                                        conn.writeResponse(tag, 400, "Huh?");
        }
                        }

                                /**
                                 * Final step of a session that stays on this link: progress is
                                 * reset, the keep-alive starts on the current conn, and the
                                 * contact load begins the sync chain.
                                 */
                                private void goodToGo()
                                {
                                                DBG.write("Good to go");
                                                resetProgress();
                                       nopSender = new NopSender( "SYNCER-TAB", ctrlr.svcHandler, conn );
                                                // Calls to here must hold a live conn, since
                                                // NopSender is built on it and loadContacts only
                                                // proceeds when it is non-null.
                                                loadContacts();
        }

                                /**
                                 * Tries the phone's advertised local address. Success hands it to
                                 * the owner for a local reconnect; failure keeps the current link
                                 * and continues with goodToGo.
                                 */
                                private void probeLocalConnect(String host, int port)
                                {
        LocalConnProbe lcp = new LocalConnProbe(host, port,
          new LocalConnProbe.ProbeResultHandler()
          {
             public void probeSuccess(String host, int port)
          {
          DBG("Local Probe Succeeded");
          // Set before asking for the reconnect, so closing the current link is not reported as a
          // disconnect.
          reconnLocally = true;
          ctrlr.tcsm.reconnectLocally(host, port);
          }

       public void probeFailure(String host, int port)
       {
          DBG("Local Probe Failed");
          // The probe runs asynchronously, and the link may have closed meanwhile; goodToGo needs
          // a live conn.
          if (conn != null)
          {
            goodToGo();
        }
        else
        DBG("Connection disappeared during local probe");

                                                                // Balances the increment from maybeLocalConnect on
                                                                // the failure path.
                                                                decCmdsInFlight();
                                                }
                                });
        lcp.probe();
    }

                                /**
                                 * Asks the phone for a local listener address so a cloud link can
                                 * be upgraded to a direct one. The increment here stays held until
                                 * goodToGo has been started or the probe has been handed off.
                                 */
                                private void maybeLocalConnect()
                                {
        // Held across the reply and, on the probe path, until probeFailure runs.
        incCmdsInFlight();
        conn.sendCommand("getlocallsnr",
                   new ResponseHandler()
           {
              public void result(int rc, String rcStr, NTLPayload payload)
              {
                 DBG("getlocallsnr returned: " + rc);
                 String ip = null;
                 int port = -1;
                 StringTokenizer stk;
                 String str;

                 // A usable reply is one line of exactly two whitespace-separated tokens: address
                 // then port. For example, a line holding an address and "5555" gives that address
                 // with port 5555.
                 if ((payload != null) && (payload.getNumLines() > 0))
                 {
                    str = payload.nextLine();
                    stk = new StringTokenizer(str);
                    // Any other token count leaves ip null, which falls back to goodToGo below.
                    if (stk.countTokens() != 2)
                    {
                    DBG("Expected 2 tokens in response, actually "
                      + stk.countTokens());
                    }
                    else
                    {
                    ip = stk.nextToken();
                    str = stk.nextToken();
                    DBG("  IP: " + ip);
                    DBG("Port: " + str);
                    try
                    {
                    // A non-numeric port leaves port at -1, which the check below treats as no
                    // listener.
                    port = Integer.parseInt(str);
                 }
                         catch (NumberFormatException exc)
                         {
                         }
                       }
                }

                 // No listener, or an unusable one: keep the current link and start syncing on it.
                 if ((ip == null) || (port <= 0))
                 {
                        goodToGo();
                                    decCmdsInFlight();
                        }
                        else
                        {
                        // The decrement is left to probeLocalConnect's failure branch in this
                        // case.
                        DBG("Would do local connect to " + ip + "/" + port);
                                    probeLocalConnect(ip, port);
                        }
           }
        });
            }

                                /**
                                 * Banner reply to a new connection. It checks the phone's software
                                 * version, disarms the timeout, and on a 2xx or 3xx code sends the
                                 * login.
                                 */
                                public void gotBanner(int rc, String bannerStr)
                                {
                                                DBG("Got Banner: " + rc + " '" + bannerStr + "'");

                    String swVer;

                    // The version is everything after the first colon; a banner without one gets a
                    // fixed placeholder, which will normally differ from the app version.
                    int idx = bannerStr.indexOf(':');
                    if (idx >= 0)
                      swVer = bannerStr.substring(idx + 1);
                                                else
                      swVer = "XX.XX.XX";

                    DBG("Software Version: '" + swVer + "'");
                    String myAppVersion = TBX.getApplicationVersion(ctrlr);
                    // Exact string comparison, so any difference at all, in either direction,
                    // flags the phone as needing an update.
                    if (swVer.compareTo(myAppVersion) != 0)
                    {
                      DinamoCoreActivity.phoneNeedsUpdate();
                    }

                                                // Cleared for every new banner, so a previous
                                                // session's login cannot count toward this one.
                                                verified = false;

            // Clearing the marker here is what stops the pending timeout from shutting this link
            // down.
            synchronized (syncObj)
            {
              if (bannerTimer != null)
              {
                bannerTimer = null;
                }
            }

                                // If the timeout already fired, the link is being closed and the
                                // connect count has been released, so nothing more is done.
                                if (!bannerTimerPop)
                                {
                                                // Only 200 to 399 banners are accepted; anything
                                                // else is reported as a failed connection.
                                                if (rc >= 200 && rc <= 399)
                                                {
                                                                wasConnected = true;

                                                                if (!detached)
                                                                                ctrlr.connectedToPhone();

                      StringBuffer sb = new StringBuffer();
                      String token;
                      // A stored plain password is preferred. An empty one falls back to an access
                      // token, and the token kind is named by its prefix.
                      String plainPassword = DinamoCoreActivity.getStoredPlainPassword(ctrlr.context);
                      if( plainPassword.length() > 0 )
                        token =  "PLAIN:" + plainPassword;
                                                else
                        token =  "GPLUS:"
                          + DinamoCoreActivity.getGPlusAccessToken(ctrlr.context);
                      sb.append(token);

                                // Copied to a final local so the reply handler can invalidate
                                // exactly the token that was sent.
                                final String sentToken = token;

                      // Held until the login reply arrives, so the zero-count end-of-batch work
                      // cannot run before the login outcome is known.
                      incCmdsInFlight();

                      DBG("Sending login credentials");
                      conn.sendCommand("login", sb.toString(),
                          new ResponseHandler()
                                                                {
                                                                                public void result(int rc,
                                                                                                                String rcStr, NTLPayload payload)
                                                                                {
                        // tell DCA to invalidate the token
                        DinamoCoreActivity.invalidateGPlusAccessToken(ctrlr.context,
                          sentToken);

        // 200 and 300 are accepted as success; 300 also carries a replacement password on its
        // first payload line.
        if (rc == 200 || rc == 300)
        {
          if (rc == 300)
          {
            /* Save new plain password */
            String pp = payload.nextLine();
            DBG("New plain password received");
            DinamoCoreActivity.setStoredPlainPassword(ctrlr.context,pp);
                                                    }

                        // Must be set before this handler's decrement below, so that when the
                        // count later reaches zero the sync is recorded as complete.
                        verified = true;

                                // Links that are already local or over Bluetooth skip the
                                // local-listener probe.
                                if (forLocalConn || viaBt)
          {
            goodToGo();
                                }
                                        else
          {
maybeLocalConnect();
                            }
        }
        else
        {
          DBG("Login failed with " + rc);
          // Only this failure code clears the stored plain password, so the next login falls back
          // to the token.
          if( rc == SmsInfoServer.PLAIN_PASSWORD_FAILURE )
          {
            DinamoCoreActivity.setStoredPlainPassword(ctrlr.context,"");
          }
        }

        // Runs on every login outcome and balances the increment made before the login command.
        decCmdsInFlight();
                                                                                }
                                                                });
                                                }
                                                else
                                                {
                                                                // Rejected banner; the connect count is still
                                                                // released by the decrement below.
                                                                if (!detached)
                                                                                ctrlr.failedToConnectToPhone();
        }
    }

                                                // Releases the count raised in connect, unless the
                                                // banner timeout has already done so.
                                                if (!bannerTimerPop)
                                                                decCmdsInFlight();
                                }

                                public void log(String str)
                                {
                                                ctrlr.tcsm.log(str);
      }
                        }

                        /**
                         * Fills in text for messages queued in w4TxtHash from a plain "get". The
                         * reply must have exactly one line per requested key, in request order.
                         */
                        class GetResponseHandler implements ResponseHandler
                        {
                                Vector<String> keys;

                                GetResponseHandler(Vector<String> keys)
                                {
                                                this.keys = keys;
        }

                                /**
                                 * A count mismatch discards the whole reply, since lines can no
                                 * longer be matched to keys. The counter is decremented on every
                                 * path.
                                 */
                                public void result(int rc, String rcStr, NTLPayload payload)
                                {
                                                DBG("GET: " + rc + " " + payload.getNumLines()
                                                                                + " lines and " + keys.size() + " keys");
                                                if (rc >= 200 && rc <= 399)
                                                {
                                                                if (payload.getNumLines() == keys.size())
                                                                {
                                                                                while (true)
                                                                                {
                                                                                                String line = payload.nextLine();

                                                                                                if (line == null)
                                                                                                                break;

                                                                                                // The key is taken for every line, including failed
                                                                                                // ones, so later lines stay aligned with their keys.
                                                                                                String key = keys.remove(0);

                                                                                                // Lines are a status code, a space, then Base64
                                                                                                // text; only "200 " lines are applied, and others
                                                                                                // leave the message unfilled.
                                                                                                if (line.startsWith("200 "))
                                                                                                {
                                                                                                                String text = Base64.decodeToString(line
                                                                                                                                                .substring(4));

                                                                                                                // Removing the entry means each pending message is
                                                                                                                // filled once at most; a second reply for the same
                                                                                                                // key finds nothing.
                                                                                                                RawShortMessage msg = w4TxtHash.remove(key);

                                                                                                                if (msg != null)
                                                                                                                {
                                                                                                                                msg.text = text;
                                                                                                                                rawMsgDb.addMessage(msg);
                                                                                                                } else
                                                                                                                                DBG("Zoikes, retrieved message text not in hash");
          }
                                                                                }
                                                                }
                                                                else
                                                                {
                                                                                DBG("Zoikes, different number of keys and results");
                                                                                DBG("" + payload.toString());
                                                                }
                                                }

                                                decCmdsInFlight();
        }
                        }

                        /**
                         * Sends all keys as one space-separated "get". keys must be non-empty,
                         * since element 0 is read unconditionally.
                         */
                        void retrieveMessages(Vector<String> keys)
                        {
                                int i;
                                StringBuffer sb = new StringBuffer();

                                sb.append(keys.elementAt(0));
                                for (i = 1; i < keys.size(); i++)
                                                sb.append(" " + keys.elementAt(i));
                                incCmdsInFlight();
                                conn.sendCommand("get", sb.toString(), new GetResponseHandler(
                                                                keys));
        }

                        /**
                         * Decodes a combined reply: two lines per contact key (name, then image),
                         * followed by one line per message key. For example, 3 contacts and 5
                         * messages need exactly 2 * 3 + 5 = 11 lines.
                         */
                        class MegaGetResponseHandler implements ResponseHandler
                        {
                                Vector<String> contactKeys;
                                Vector<String> msgKeys;

                                MegaGetResponseHandler(Vector<String> contactKeys,
                                                                Vector<String> msgKeys)
                                {
                                                this.contactKeys = contactKeys;
                                                this.msgKeys = msgKeys;
        }

                                /**
                                 * Contacts are consumed before messages, matching the order
                                 * retrieveContactsAndMessages writes them in the request.
                                 */
                                public void result(int rc, String rcStr, NTLPayload payload)
                                {
                                                DBG("GET: " + rc + " " + payload.getNumLines()
                                                                                + " lines and " + contactKeys.size() + "/"
                                                                                + msgKeys.size() + " keys");
                                                if (rc >= 200 && rc <= 399)
                                                {
                                                                // Any other line count drops the whole reply,
                                                                // because the fixed layout is the only way to tell
                                                                // which line belongs to which key.
                                                                if (payload.getNumLines() == 2
                                                                                                * contactKeys.size() + msgKeys.size())
                                                                {
                                                                                // Both lines of a pair are read before either is
                                                                                // checked, so a failed name or image line still
                                                                                // keeps the pair alignment.
                                                                                while (contactKeys.size() > 0)
                                                                                {
                                                                                                String nameLine = payload.nextLine();
                                                                                                String imageLine = payload.nextLine();

                                                                                                // Contact keys travel as Base64 addresses, while
                                                                                                // w4ContactHash is keyed by the decoded address, so
                                                                                                // the key is decoded before lookup.
                                                                                                String key = Base64
                                                                                                                                .decodeToString(contactKeys.remove(0));
                                                                                                String name;
                                                                                                boolean notOnPhone;

                                                                                                // A failed name lookup marks the contact as not on
                                                                                                // the phone and uses the address itself as its
                                                                                                // display name.
                                                                                                if (nameLine.startsWith("200 "))
                                                                                                {
                                                                                                                name = Base64.decodeToString(nameLine
                                                                                                                                                .substring(4));
                                                                                                                notOnPhone = false;
                                                                                                } else
                                                                                                {
                                                                                                                notOnPhone = true;
                                                                                                                name = key;
          }

                                                                                                byte[] imgData;

                                                                                                // A failed image line leaves the contact's existing
                                                                                                // image field untouched.
                                                                                                if (imageLine.startsWith("200 "))
                                                                                                {
                                                                                                                imgData = Base64.decode(imageLine.substring(4));
                                                                                                } else
                                                                                                                imgData = null;

                                                                                                // Pending contacts are removed as they are filled; a
                                                                                                // key with no pending entry is ignored.
                                                                                                RawContact rawContact = w4ContactHash.remove(key);
                                                                                                if (rawContact != null)
                                                                                                {
                                                                                                                rawContact.notOnPhone = notOnPhone;
                                                                                                                rawContact.lookedUp = true;
                                                                                                                rawContact.name = name;
                                                                                                                // BitmapFactory decodes the raw image bytes; if
                                                                                                                // decoding fails it yields null, which is stored as
                                                                                                                // is.
                                                                                                                if (imgData != null)
                                                                                                                {
                                                rawContact.image = BitmapFactory
                                                                                                                                                .decodeByteArray(imgData, 0,
                                                                                                                                                                                imgData.length);
                                                                                                                }
                                                                                                                rawMsgDb.addContact(rawContact);
                                                                                                }
                                                                                }

                                                                                // Message lines follow the contact pairs one per
                                                                                // key, with the same "200 " plus Base64 text format
                                                                                // as a plain get.
                                                                                while (msgKeys.size() > 0)
                                                                                {
                                                                                                String line = payload.nextLine();
                                                                                                String key = msgKeys.remove(0);

                                                                                                if (line.startsWith("200 "))
                                                                                                {
                                                                                                                String text = Base64.decodeToString(line
                                                                                                                                                .substring(4));

                                                                                                                RawShortMessage msg = w4TxtHash.remove(key);

                                                                                                                if (msg != null)
                                                                                                                {
                                                                                                                                msg.text = text;
                                                                                                                                rawMsgDb.addMessage(msg);
                                                                                                                                // Each filled message earns the second of its two
                                                                                                                                // progress units; the first was added when it was
                                                                                                                                // listed.
                                                                                                                                adjustListActual(1);
                                                                                                                } else
                                                                                                                                DBG("Zoikes, retrieved message text not in hash");
          }
                                                                                }
                                                                }
                                                                else
                                                                {
                                                                                DBG("Zoikes, different number of keys and results");
                                                                                DBG("" + payload.toString());
        }
      }

                                                // Runs for every reply code, including mismatched or
                                                // failed ones, so a batch always finishes.
                                                decCmdsInFlight();
        }
      }

                        /**
                         * Builds a "megaget" with contact keys tagged "C" and message keys tagged
                         * "M", all space-separated. Two empty lists would send an empty argument.
                         */
                        void retrieveContactsAndMessages(Vector<String> contactKeys,
                                        Vector<String> msgKeys)
                        {
                                int i;
                                StringBuffer sb = new StringBuffer();
                                String space = "";
                                // The separator starts empty and becomes a space after the first
                                // token, so no space leads the string whichever list is non-empty.
                                for (i = 0; i < contactKeys.size(); i++)
                                {
                                                sb.append(space + "C" + contactKeys.elementAt(i));
                                                space = " ";
        }

                                for (i = 0; i < msgKeys.size(); i++)
                                {
                                                sb.append(space + "M" + msgKeys.elementAt(i));
                                                space = " ";
        }

                                // The same vectors are handed to the reply handler, which empties
                                // them as it consumes lines; callers must not reuse them.
                                incCmdsInFlight();
                                conn.sendCommand("megaget", sb.toString(),
                                                                new MegaGetResponseHandler(contactKeys, msgKeys));
        }

                        /**
                         * Looks up contacts by number outside the list flow. rawContacts runs
                         * parallel to keys and holds one fresh RawContact per requested key.
                         */
                        class GetContactsResponseHandler implements ResponseHandler
                        {
                                Vector<String> keys;
                                Vector<RawContact> rawContacts;

                                GetContactsResponseHandler(Vector<String> keys,
                                                                Vector<RawContact> rawContacts)
                                {
                                                this.keys = keys;
                                                this.rawContacts = rawContacts;
        }

                                /**
                                 * Expects one name line and one image line per key. Each pair
                                 * consumes one key and one RawContact from the front of the
                                 * parallel vectors.
                                 */
                                public void result(int rc, String rcStr, NTLPayload payload)
                                {
                                                DBG("GETCONTACTS: " + rc + " "
                                                                                + payload.getNumLines() + " lines and " + keys.size()
                                                                                + " keys");
                                                if (rc >= 200 && rc <= 399)
                                                {
                                                                // The reply must carry exactly two lines per key;
                                                                // otherwise nothing is applied.
                                                                if (payload.getNumLines() == keys.size() * 2)
                                                                {
                                                                                int loops = 0;
                                                                                while (true)
                                                                                {
                                                                                                // A missing line ends the loop early rather than
                                                                                                // applying half a pair.
                                                                                                String nameLine = payload.nextLine();
                                                                                                if (nameLine == null)
                                                                                                                break;
                                                                                                String imageLine = payload.nextLine();
                                                                                                if (imageLine == null)
                                                                                                                break;

                                                                                                ++loops;
                                                                                                String key = keys.remove(0);
                                                                                                DBG("Key: '" + key + "'");
                                                                                                // Keys are Base64 addresses; the decoded form is
                                                                                                // used as the fallback name when the lookup fails.
                                                                                                key = Base64.decodeToString(key);
                                                                                                DBG("Key: '" + key + "'");

                                                                                                String name;
                                                                                                boolean notOnPhone;

                                                                                                if (nameLine.startsWith("200 "))
                                                                                                {
                                                                                                                name = Base64.decodeToString(nameLine
                                                                                                                                                .substring(4));
                                                                                                                notOnPhone = false;
                                                                                                } else
                                                                                                {
                                                                                                                DBG("Fail on name");

                                                                                                                // Same fallback as in the megaget path: the address
                                                                                                                // stands in for the name and the contact is flagged
                                                                                                                // as not on the phone.
                                                                                                                name = key;
                                                                                                                notOnPhone = true;
          }

                                                                                                byte[] imgData;

                                                                                                if (imageLine.startsWith("200 "))
                                                                                                {
                                                                                                                imgData = Base64.decode(imageLine.substring(4));
                                                                                                } else
                            {
                                                                                                                DBG("Fail on image");
                                                                                                                imgData = null;
                            }

                        DBG("Get rawContact " + rawContacts.size());
                                                                                                // Contacts come from the parallel vector rather than
                                                                                                // w4ContactHash, so this path does not depend on any
                                                                                                // pending list state.
                                                                                                RawContact rawContact = rawContacts.remove(0);
                                                                                                rawContact.lookedUp = true;
                                                                                                rawContact.notOnPhone = notOnPhone;
                                                                                                rawContact.name = name;
                                                                                                if (imgData != null)
                                                                                                {
                              rawContact.image = BitmapFactory.decodeByteArray(imgData,
                                                                                                                                                0,
                                                                                                                                                imgData.length);
          }

                                                                                                DBG("Add to rawMsgDb");
                                                                                                // Added whether or not the phone knew the number, so
                                                                                                // a failed lookup is still recorded as looked up.
                                                                                                rawMsgDb.addContact(rawContact);

                                                                                                DBG("(was) NOT-ON-PHONE: '"
                                                                                                                                + key + "' : '" + name + "'");
        }

                                                                                DBG("LOOPS: " + loops);

        }
                                                                else
                                                                {
                                                                                DBG("Zoikes, different number of keys and results");
        }
      }

                                                // Decrements for every outcome, balancing
                                                // retrieveContacts.
                                                decCmdsInFlight();
        }
      }

                        /**
                         * Sends one "getcontacts" for the given Base64 keys and prepares a
                         * RawContact for each, built from the decoded address. keys must be
                         * non-empty.
                         */
                        void retrieveContacts(Vector<String> keys)
                        {
                                Vector<RawContact> rawContacts = new Vector<RawContact>();
                                StringBuffer sb = new StringBuffer();

                                // The first key is handled outside the loop so keys end up
                                // separated by single spaces with none leading.
                                sb.append(keys.elementAt(0));
                                rawContacts.add(new RawContact(Base64.decodeToString(keys.elementAt(0))));

                                for (int i = 1; i < keys.size(); i++)
                                {
                                                sb.append(" " + keys.elementAt(i));
                                                rawContacts.add( new RawContact(
                                                                                Base64.decodeToString(keys.elementAt(i))));
        }

                                incCmdsInFlight();
                                DBG("Retrieving " + keys.size() + "/" + rawContacts.size()
                                                                + " contacts");
                                conn.sendCommand("getcontacts", sb.toString(),
                                                                new GetContactsResponseHandler(keys, rawContacts));
        }

                        /**
                         * Wraps one number as a Base64 key, because retrieveContacts and its reply
                         * both expect encoded keys.
                         */
                        void retrieveContact(String number)
                        {
                                Vector<String> keys = new Vector<String>();
                                keys.add(Base64.encode(number));
                                retrieveContacts(keys);
        }

                        /**
                         * Re-fetches one contact on demand, but only on a live link after the
                         * initial sync.
                         */
                        public void refreshContact(String number)
                        {
                                if (conn == null || !initialSyncComplete)
                                                return;

                                // Unknown contacts are fetched, and known ones only when their
                                // timestamp is more than 60 * 1000 ms, one minute, old.
                                RawContact rawContact = rawMsgDb.getContactForNumber(number);
                                if (rawContact == null
                                                                || System.currentTimeMillis() - rawContact.timestamp > 60 * 1000)
                                                retrieveContact(number);
        }
                        /**
                         * Turns a "list" reply into store updates. Known messages get fresh flags,
                         * and unknown ones are queued with their contacts for megaget in batches
                         * of 100.
                         */
                        class ListResponseHandler implements ResponseHandler
                        {
                                Vector<String> msgKeys;
                                Vector<String> numKeys;

                                public void result(int rc, String rcStr, NTLPayload payload)
                                {
                                                DBG("LIST Result: " + rc);
                                                // 200 means the store checksum sent with the list
                                                // matched the phone, so nothing changes.
                                                if (rc == 200)
                                                {
                                                                DBG("We are in sync with phone, do nothing...");
                                                } else if (rc > 200 && rc <= 399)
                                                {
                                                                boolean isDelta;

                                                                // 301 is a delta listing that names only changed
                                                                // entries, so nothing is marked or deleted. Any
                                                                // other 2xx or 3xx code is a full listing.
                                                                if (rc == 301)
                                                                                isDelta = true;
                                                                else
                                                                                isDelta = false;

                                                                msgKeys = new Vector<String>();
                                                                numKeys = new Vector<String>();
                                                                int count = 0;

                                                                // Each line can earn two units: one when listed and
                                                                // one when its text arrives, or both at once for a
                                                                // message already stored. 50 lines give a target of
                                                                // 100.
                                                                listTarget = 2 * payload.getNumLines();
                                                                listActual = 0;


                                                                // A full listing marks every stored message first.
                                                                // The deleteAllMarked call after the loop then works
                                                                // on whatever marks remain.
                                                                if (!isDelta)
                                                                                rawMsgDb.markAll();
                                                                rawMsgDb.setReadiness(0);

                                                                DBG("List result: " + rc + " lines: "
                                                                                                                + payload.getNumLines());
                                                                while (true)
                                                                {
                                                                                String str = payload.nextLine();
                                                                                if (str == null)
                                                                                                break;
                                                                                ++count;
                                                                                // Lines of two characters or fewer are counted but
                                                                                // carry no key.
                                                                                if (str.length() <= 2)
                                                                                                continue;

                                                                                boolean deleted, sent, read, delivered;

                                                                                // Each line starts with flag characters: '1' at
                                                                                // position 0 for deleted, at 1 for read and at 2 for
                                                                                // delivered, and 'T' at position 3 for sent.
                                                                                deleted = (str.charAt(0) == '1');
                                                                                read = (str.charAt(1) == '1');
                                                                                delivered = (str.charAt(2) == '1');
                                                                                sent = (str.charAt(3) == 'T');

                                                                                // The key starts at position 3, so the sent-flag
                                                                                // character is also the key's first character.
                                                                                String key = str.substring(3);

                                                                                RawShortMessage msg = rawMsgDb
                                                                                                                                .getMessageForKey(key);
                                                                                // Known messages are copied before their flags
                                                                                // change and are re-added, rather than edited in
                                                                                // place.
                                                                                if (msg != null)
                                                                                {
                                                                                                msg = msg.dupe();

                                                                                                msg.deleted = deleted;
                                                                                                msg.delivered = delivered;
                                                                                                msg.read = read;
                                                                                                rawMsgDb.addMessage(msg);
                                                                                                // A known message needs no fetch, so it earns both
                                                                                                // of its progress units at once.
                                                                                                adjustListActual(2);
                                                                                                continue;
          }
                                                                                else
                                                                                {
                                                                                                // The timestamp sits between the first and second
                                                                                                // colons of the key. For a key "T:500:..." the first
                                                                                                // colon is at 1, so firstColon is 2, secondColon is
                                                                                                // 5 and timestampStr is "500".
                                                                                                int firstColon = key.indexOf(':') + 1;
                                                                                                int secondColon = key.indexOf(':',
                                                                                                                                firstColon);
                                                                                                String timestampStr = key.substring(
                                                                                                                                firstColon, secondColon);
                                                                                                long timestamp = -1;
                                                                                                try
                                                                                                {
                                                                                                                timestamp = Long.valueOf(timestampStr);
                                                                                                } catch (NumberFormatException nfe)
                                                                                                {
                                                                                                                DBG("Failed to parse timestamp: '" + timestampStr
                                                                                                                                                + "'");
          }

                                                                                                // A timestamp that fails to parse or is not positive
                                                                                                // drops the entry without queuing a fetch.
                                                                                                if (timestamp > 0)
                                                                                                {
                                                                                                                String addr = key.substring(secondColon + 1);
                            String b64Addr = addr;
                                                                                                                // After the second colon is the Base64 address. The
                                                                                                                // encoded form is kept for the request and the
                                                                                                                // decoded form is used as the hash key.
                                                                                                                addr = Base64.decodeToString( addr );

                                                                                                                boolean alreadyFound = rawMsgDb
                                                                                                                                                .alreadyLookedUp(addr);

              // A contact is queued once per address across the whole batch, and not at all if the
              // store has already looked it up.
              if (!alreadyFound && !w4ContactHash.containsKey(addr))
              {
                RawContact rawContact = new RawContact(addr);
                w4ContactHash.put(addr, rawContact);
                numKeys.add(b64Addr);
              }

                                                                                                                // The new message holds placeholder text until
                                                                                                                // megaget fills it from w4TxtHash.
                                                                                                                RawShortMessage newMsg = new RawShortMessage(
                                                                                                                                                key, addr, "XXX", sent,
                                                                                                                                                delivered, read, timestamp);
              w4TxtHash.put(key, newMsg);
              msgKeys.add(key);

                                                                                                                // First of the message's two progress units; the
                                                                                                                // second comes when megaget fills it.
                                                                                                                adjustListActual(1);

                                                                                                                // Every 100 new messages a megaget is sent, and
                                                                                                                // fresh vectors are started, because the handler
                                                                                                                // consumes the ones it was given.
                                                                                                                if (msgKeys.size() >= 100)
                                                                                                                {
                                                                                                                                retrieveContactsAndMessages(
                                                                                                                                                                numKeys, msgKeys);
                                                                                                                                // New vectors are needed here because the old ones
                                                                                                                                // now belong to the pending megaget handler.
                                                                                                                                numKeys = new Vector<String>();
                                                                                                                                msgKeys = new Vector<String>();
          }
                                                                                                }
        }
      }

                                                                // Runs only after a full listing, once every listed
                                                                // message has been handled.
                                                                if (!isDelta)
                                                                                rawMsgDb.deleteAllMarked();


                                                                // Sends the final partial batch; contacts queued
                                                                // alongside it go in the same request.
                                                                if (msgKeys.size() > 0)
                                                                {
                      retrieveContactsAndMessages(numKeys, msgKeys);
                    }

                                                                DBG("There were " + count + " entries");

        }

                                                // Balances the increment from startRefresh or
                                                // refresh, after any megaget sent above has raised
                                                // the count, so the count cannot reach zero before
                                                // those batches answer.
                                                decCmdsInFlight();
        }
      }

                        /**
                         * First data step of a session. It fetches the phone's contact database
                         * unless the stored checksum shows it unchanged, then forces the message
                         * list.
                         */
                        private void loadContacts()
                        {
                                synchronized (syncObj)
                                {
                                                // Checked under syncObj so the command is only sent
                                                // on a live link.
                                                if (conn != null)
                                                {
                                                                incCmdsInFlight();
                                                                // The owner's current database checksum goes with
                                                                // the request so the phone can reply 200 when
                                                                // nothing changed.
                                                                conn.sendCommand("getallcontacts",
                                                                                                ctrlr.phoneDbSum,
                                                                                                new ResponseHandler()
                                                                {
                                                                                public void result(int rc, String rcStr,
                                                                                                                NTLPayload payload)
                                                                                {
                                                                                                // On a failed fetch, contacts earn no progress but
                                                                                                // the message list is still started.
                                                                                                if (rc < 200 || rc > 399)
                                                                                                {
                                                                                                                DBG("getallcontacts returned: " + rc);
                                                                                                                startRefresh(true);
                                                                                                }
                                                                                                else
                                                                                                {
                                                                                                                // Any success other than 200 carries a fresh
                                                                                                                // serialised database; a 200 leaves the current copy
                                                                                                                // in place.
                                                                                                                if (rc != 200)
                                                                                                                {
                                                                                                                                // The checksum of the received text is saved for the
                                                                                                                                // next request's comparison; a fixed fallback is
                                                                                                                                // stored if MD5 cannot be computed.
                                                                                                                                String md5 = TBX
                                                                                                                                                                .MD5Sum(payload.toString());
                                                                                                                                if (md5 != null)
                                                                                                                                                ctrlr.phoneDbSum = md5;
                                                                                                                                else
                                                                                                                                                ctrlr.phoneDbSum = "XXX";
                                                                                                                                ctrlr.phoneDb = PhoneDb.deserialise(payload.
                                                                                                                                  toString());
                                                                                                                                ctrlr.phoneDbTimestamp = System.currentTimeMillis();
          }


                                                                                                // Contacts count as done once the phone has
                                                                                                // answered, whether or not new data arrived.
                                                                                                adjustContactsActual(100);
                                                                                                // The refresh is forced because this exchange still
                                                                                                // holds its own count, so a non-forced call would
                                                                                                // always defer.
                                                                                                startRefresh(true);
        }

                                                                                decCmdsInFlight();
                                                                                }
                                                                });


      }
    }
  }

    /**
     * Sends "list" with the store's checksum when idle or forced. Otherwise it only sets
     * needRefresh, and decCmdsInFlight runs the list once every outstanding reply is in.
     */
    private void startRefresh(boolean force)
    {
                synchronized (syncObj)
                {
                                // force is needed from reply handlers, whose own exchange keeps
                                // the count above zero until they return.
                                if (cmdsInFlight == 0 || force)
                                {
                    incCmdsInFlight();
                                                // The checksum lets the phone answer 200 when both
                                                // sides already match, skipping the transfer.
                                                conn.sendCommand("list", rawMsgDb.getMD5Sum(),
                                                                                new ListResponseHandler());
                                } else
                needRefresh = true;
                }
    }

                        /**
                         * Marks a message read at once in the store, then tells the phone. Returns
                         * false with no change when there is no connection.
                         */
                        public boolean markAsRead(final String key)
                        {
                                boolean res = false;

                                synchronized (syncObj)
                                {

                                                // The optimistic update only happens on a live link,
                                                // so it is always followed by the command that can
                                                // undo it.
                                                if (conn != null)
                                                {
                                                                res = true;

                                                                // A copy is changed and re-added; a key not in the
                                                                // store still sends the command but updates nothing
                                                                // locally.
                                                                RawShortMessage preCmdMsg = rawMsgDb
                                                                                                .					getMessageForKey(key);
                    if (preCmdMsg != null)
                    {
                                                                preCmdMsg = preCmdMsg.dupe();
                                                                preCmdMsg.read = true;
                                                                rawMsgDb.addMessage(preCmdMsg);
                                                                rawMsgDb.flushUpdates();
                                                }

                                                                DBG("Sending: 'markasread " + key + "'");
                                                                // This command is not counted in cmdsInFlight, so it
                                                                // neither delays nor triggers end-of-batch work.
                                                                conn.sendCommand("markasread", key,
                                                                                                new ResponseHandler()
                                                                {
                                                                                public void result(int rc,
                                                                                                                String rcStr,
                                                                                                                NTLPayload payload)
                                                                                {
                                                                                                DBG("markasread returned: " + rc);
                                                                                                // On failure the message is looked up again and its
                                                                                                // read flag reset, so any other change made
                                                                                                // meanwhile is kept.
                                                                                                if (rc < 200 || rc > 399)
                            {
                              RawShortMessage postCmdMsg = rawMsgDb
                                .getMessageForKey(key);
                              if (postCmdMsg != null)
                              {
                                postCmdMsg = postCmdMsg.dupe();
                                postCmdMsg.read = false;
                                rawMsgDb.addMessage(postCmdMsg);
                                rawMsgDb.flushUpdates();
                            }
                                                                                                }
        }
      });
        }
      }
                                // true only means the command was sent, not that the phone
                                // accepted it.
                                return (res);
    }

                        /**
                         * Shows a message as deleted at once, sends "delete", and restores it if
                         * the phone refuses. Returns false with no change when there is no
                         * connection.
                         */
                        public boolean delete(final String key)
                        {
                                boolean res = false;

                                synchronized (syncObj)
                                {

                                                if (conn != null)
                                                {
                                                                res = true;

                                                                DBG("Sending: 'delete " + key + "'");

                                                                final RawShortMessage message;
                    {
                                                                // A copy is taken before any change, so the reply
                                                                // handler can restore the message's pre-delete
                                                                // state.
                                                                RawShortMessage storedMsg = rawMsgDb
                                                                                                .getMessageForKey(key);
                                                                message = storedMsg != null ? storedMsg.dupe() : null;
                                                }

                                                                // Unknown keys are still sent to the phone but get
                                                                // no local update or rollback.
                                                                if (message != null)
                    {
                      RawShortMessage delMsg = message.dupe();
                                                                delMsg.deleted = true;
                      rawMsgDb.addMessage(delMsg);
                                                                rawMsgDb.flushUpdates();
                                                }

                                                // Like markasread, this command is not counted in
                                                // cmdsInFlight.
                                                conn.sendCommand("delete", key, new ResponseHandler()
                                                {
                                                public void result(int rc, String rcStr, NTLPayload payload)
                                                {
                                                                DBG("delete returned: " + rc);
                                                                // On failure the restore copy is derived from the
                                                                // copy taken before the delete, not from whatever
                                                                // the store holds at reply time.
                                                                if (rc < 200 || rc > 399)
                                                                if (message != null)
                                                                {
                                                                RawShortMessage undelMsg = message.dupe();
                                                                undelMsg.deleted = false;
                            rawMsgDb.addMessage(undelMsg);
                                                                rawMsgDb.flushUpdates();
                                                }
                                                }
                        });
        }
      }
                                return (res);
    }

                        /**
                         * Reports a send outcome to the caller's handler as an Android Message,
                         * with the destination under "DA" in its data bundle.
                         */
                        private class SendResponder implements ResponseHandler
                        {
                                private Handler resultHandler;
                                private String da;

                                SendResponder(Handler resultHandler, String da)
                                {
                                                this.resultHandler = resultHandler;
                                                this.da = da;

                }

                                /**
                                 * what is 0 for a 2xx or 3xx reply and -1 otherwise. A null
                                 * resultHandler just logs.
                                 */
                                public void result(int rc, String rcStr, NTLPayload payload)
                                {
                                                DBG("sendto returned: " + rc);
                                                if (resultHandler != null)
                                                {
                                                                Bundle bundle = new Bundle();
                                                                bundle.putString("DA", da);

                                                                // The Message is built with its constructor rather
                                                                // than taken from the handler's pool.
                                                                Message msg = new Message();
                                                                msg.setData(bundle);

                                                                if (rc >= 200 && rc <= 399)
                                                                {
                                                                                msg.what = 0;
                                                                } else
                                                                {
                                                                                msg.what = -1;
          }

                                                                resultHandler.sendMessage(msg);
      }
                                }
    }

                        /**
                         * Sends one text to destination da. Returns true only when a connection
                         * was present and the command was queued; the real outcome reaches
                         * resultHandler later.
                         */
                        public boolean sendMessage(String da, String txt,
                                        long earliestTimestamp, Handler resultHandler)
                        {
                                boolean res = false;
              // The delivery-report choice comes from the default shared preferences under "RDP"
              // and is on unless turned off.
              boolean requestDeliveryReport= PreferenceManager.getDefaultSharedPreferences(ctrlr.context).getBoolean(
                              "RDP", true);

              DBG.write("***************************************");
              DBG.write("***************************************");
              DBG.write("********* SEND RDP: "+requestDeliveryReport);
              DBG.write("***************************************");
              DBG.write("***************************************");

              // Logs the send and its text length before the connection check, so attempts made
              // without a link are logged too.
              DataLogger.log("TAB-SEND", "1 "+txt.length());
              // The two checks look for a fixed signature phrase and a fixed short link. The
              // logged code's first digit says whether the phrase appears and the second whether
              // the link appears, for example "10" for phrase only.
              boolean containTag= txt.contains("Sent from my Tablet using Elsalin");
              boolean containURL= txt.contains("goo.gl/UdHVP");

              if(containTag && containURL){
                DataLogger.log("TAB-TAG", "11");
              }else if(containTag && !containURL){
                DataLogger.log("TAB-TAG", "10");
              }else if(!containTag && containURL){
                DataLogger.log("TAB-TAG", "01");
              }else{
                DataLogger.log("TAB-TAG", "00");
              }

                                // The connection check and the send happen under one lock, so conn
                                // cannot be seen as present and then used after another locked
                                // section clears it.
                                synchronized (syncObj)
                                {

                                                if (conn != null)
                                                {
                                                                res = true;

                                                                // The argument is a multi-line block: a line holding
                                                                // a backslash, the Base64 destination, the Base64
                                                                // text, "1" or "0" for the report flag, the earliest
                                                                // timestamp and a lone "." terminator.
                                                                StringBuffer sb = new StringBuffer();
                                                                sb.append("\\\n");
                                                                sb.append(Base64.encode(da) + "\n");
                                                                sb.append(Base64.encode(txt) + "\n");
                                                                sb.append((requestDeliveryReport ? "1\n"
                                                                                                : "0\n"));
                                                                sb.append(earliestTimestamp + "\n");
                                                                sb.append(".\n");

                                                                // The reply timeout grows with text length; see
                                                                // resultHandlerTimeout.
                                                                conn.sendCommand("sendto", sb.toString(),
                                                                                                new SendResponder(resultHandler, da),
                                  resultHandlerTimeout( txt ));
        }
      }
                                return (res);
    }

                        /**
                         * Starts at 20000 ms and adds 15000 ms for each further 160 characters,
                         * stopping once the wait reaches 75000 ms. For 161 characters the result
                         * is 35000; for 400 it is 50000; any text over 640 characters gets the
                         * maximum of 80000.
                         */
                        private int resultHandlerTimeout( String text )
                        {
                                int wait = 20000;
                                int increments = 160;
                                int textLength = text.length();
    // Each pass removes one 160-character block and extends the wait. The test runs before each
    // pass, so texts of 160 characters or fewer keep the base 20000.
    for( ;
      textLength > 160 && wait < 75000;
      textLength -= increments,
        wait += 15000 );
    return (wait);
  }


                        /**
                         * Sends a list immediately, unlike startRefresh it never defers. It needs
                         * a live conn.
                         */
                        public void refresh()
                        {
                                incCmdsInFlight();
                                conn.sendCommand("list", rawMsgDb.getMD5Sum(),
                                                                new ListResponseHandler());
    }

                        /**
                         * Looks among bonded devices for the one whose address equals the stored
                         * Bluetooth device id. If found, it builds a client on it with
                         * btConnHandler; otherwise tcpClient stays null.
                         */
                        private void maybeConnectViaBluetooth()
                        {
                          DinamoCoreActivity.getPairedData(ctrlr.context);

        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                          BluetoothDevice targetDev = null;
                          String currentDevice=null;

                          // The stored id is compared with device addresses using an exact string
                          // compare.
                          currentDevice=DinamoCoreActivity.getBtDevId(ctrlr);

        if (btAdapter != null)
        {
          // getBondedDevices only lists already-paired devices; no discovery scan is started.
          Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();

          DBG("There are " + pairedDevices.size() + " paired devices");

          if( pairedDevices.size() > 0 )
          {
                          Iterator<BluetoothDevice> deviceIterator = pairedDevices.iterator();
                          while( deviceIterator.hasNext() )
                            {
                                BluetoothDevice device = deviceIterator.next();
                                DBG("DEVICE: " + device.getName() + " "
                            + device.getAddress());
                                          // The first exact address match wins and ends the
                                          // search.
                                          if( device.getAddress().compareTo(currentDevice)== 0)
                                          {
                                            targetDev = device;
                                          break;
                                        }
          }
          }
        }

            // Discovery is cancelled before connecting, since an ongoing Bluetooth scan can slow a
            // new connection.
            if (targetDev != null)
          {
            if (btAdapter != null)
              btAdapter.cancelDiscovery();

            // The service UUID comes from the owner's id provider, and btConnHandler routes the
            // session without the local-listener probe.
            tcpClient = new TcpClient(ctrlr.socketManager, targetDev,
              ctrlr.btIdProvider.getServiceUUID(), btConnHandler);
          }
    }

                /**
                 * Starts one connection attempt when no link exists and none is pending. Bluetooth
                 * is tried first when asked for, then direct host and port, then the cloud
                 * channel.
                 */
                private void connect(boolean useBluetooth)
                {
                                DBG("Attempting to connect");
                                // Calls while a link is up or an attempt is pending do nothing, so
                                // the connect count is raised once per real attempt.
                                if (conn == null && !connectInFlight)
                                {
                                                incCmdsInFlight();
                                                connectInFlight = true;

                                                // Cleared so the checks below can tell whether the
                                                // Bluetooth step produced a client.
                                                tcpClient = null;
                              if (useBluetooth)
         {
           maybeConnectViaBluetooth();
                                                }
          // A Bluetooth client already exists here, so only the log line runs.
          if (tcpClient != null)
                                                {
                                                DBG("Connecting via Bluetooth");

        }
                                                else if (serviceKey == null)
                                                                tcpClient = new TcpClient(socketManager, host, port,
                                                                                                localConnHandler);
                                                else
          tcpClient = new TcpClient(socketManager,
            CloudAppChannel.getDevice2DeviceChannel(), serviceKey, cloudConnHandler);

                                                // The count raised above is released later by
                                                // failedToConnect, the banner timeout or gotBanner.
                                                tcpClient.connect();
        }
      }

                /**
                 * Same as connectUsingIP: no Bluetooth attempt is made.
                 */
                public void connect()
                {
                                connect(false);
      }

                public void connectUsingIP()
                {
                                connect(false);
      }

                public void connectUsingBluetooth()
                {
                                connect(true);
      }

                        /**
                         * Closes the current link through its own shutdown; closed then clears
                         * conn and decides whether to report it.
                         */
                        void disconnect()
                        {
                                if (conn != null)
                                                conn.shutdown("disconnected");
    }

                        /**
                         * Schedules a shutdown on the service handler. conn is read when the timer
                         * runs, so whichever link is current at that time is closed.
                         */
                        void disconnectSoon(long millis)
                        {
                                svcHandler.postDelayed(new Runnable()
                                {
                                                public void run()
                                                {
                                                                // A link already gone by then is simply skipped.
                                                                if (conn != null)
                                                                                conn.shutdown("disconnected-soon");
        }

                                }, millis);
      }

                        /**
                         * Handler for cloud links; after login it asks the phone for a local
                         * listener before syncing.
                         */
                        ConnectionHandler cloudConnHandler
                                        = new PhoneConnHandler(false, false);
                        /**
                         * Handler for direct host and port links, which sync straight after login.
                         */
                        ConnectionHandler localConnHandler
                                        = new PhoneConnHandler(true, false);
                        /**
                         * Handler for Bluetooth links, which also sync straight after login
                         * without probing for a local listener.
                         */
                        ConnectionHandler btConnHandler = new PhoneConnHandler(false, true);
    }
