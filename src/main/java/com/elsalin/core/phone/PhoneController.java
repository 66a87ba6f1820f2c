/*
 * Runs the phone-side Android service as a single process-wide instance. The first of
 * onCreate(BluetoothIdProvider, String), onStart or onStartCommand runs startWorker. startWorker
 * records theInstance, goes foreground, builds the comms state machine, socket manager, tablet
 * server, web connection manager and contact database, then starts the state machine. Static
 * methods query or poke that instance and fall back to false, 0, -1, empty or null while none
 * exists. GUI, Bluetooth and pairing events reach the state machine as injected events. Google+
 * sign-in retargets the rendezvous host, and onDestroy turns the listeners off and clears the
 * singleton.
 */
package com.elsalin.core.phone;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.elsalin.core.common.BluetoothIdProvider;
import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.common.GPlusService;
import com.elsalin.core.common.GPlusStatusWatcher;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.TBX;
import com.melviza.common.comms.BluetoothListenerFactory;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.NopSender;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.UdpBroadcaster;
import com.melviza.common.contacts.PhoneDb;
import com.zalmerix.android.toolbox.vsm.VisualStateTransitionWatcher;

public class PhoneController extends GPlusService implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
    public WebConnectionManager webConnMgr;
    public SmsInfoServer smsInfoServer;
    public PhoneDb phoneDb;
    /**
     * Set by startWorker and cleared by onDestroy; the static helpers below read it, mostly after
     * a null check.
     */
    private static PhoneController theInstance;
    public SocketManager socketManager;
    public Context context;
    public boolean guiInFg;
    /**
     * Keeps startWorker to a single initialization across its three entry points; it is set true
     * before the servers are built and reset to false in onDestroy.
     */
    private boolean started = false;
    private String wifiSSID = "";
    private Object syncObj = new Object();
    public int commsPort = 1966;
    /**
     * Whatever value this holds when startWorker runs is what the SocketManager is built with;
     * later changes are pushed through setRendezvousHost.
     */
    private String rendezvousHost = DinamoCoreActivity.generateHostName("");
    protected PhoneCommsStateMachine pcsm;
    private String uploadDir;
    public BluetoothIdProvider btIdProvider;
    private BluetoothListenerFactory btListenerFactory;
    private UdpBroadcaster udpBroadcaster;
    private DataLogger dataLogger;
    private long startTime;
    private String versionString;
    public static boolean adFree = false;
    
    private static void DBG(String context){
    	DBG.write("SVC", context);
    }

    public static void enableInternetDebug() {
        if (theInstance != null)
            DBG.enableInternetDebug(theInstance, theInstance.uploadDir + "dbg");
    }

    /**
     * Forwards a housekeeping tick to the tablet server's NOP sender, doing nothing if the
     * service, server or sender is absent.
     */
    public static void commsHousekeep() {
		if(theInstance != null && theInstance.smsInfoServer != null){
			NopSender nopSender = theInstance.smsInfoServer.getNopSender();
			if(nopSender != null){
				nopSender.runFromHousekeep();
			}
		}
    }

    public static void killBrowsers() {
        if (theInstance != null && theInstance.webConnMgr != null)
            theInstance.webConnMgr.killBrowsers();
    }

    public static PhoneController getInstance(){
    	return theInstance;
    }

    public static String getCurrentTransportName() {
        return (theInstance != null && theInstance.smsInfoServer != null) ? theInstance.smsInfoServer.getCurrentTransportName() : "";
    }

    public static int getCurrentTransportAge() {
        return (theInstance != null && theInstance.smsInfoServer != null) ? theInstance.smsInfoServer.getCurrentConnAge() : -1;
    }

    /**
     * isReady, isStarted and isRunning make the same check: an instance exists and startWorker has
     * set started.
     */
    public static boolean isReady(){
    	return (theInstance != null && theInstance.started);
    }
    
    public static boolean isStarted(){
    	return (theInstance != null && theInstance.started);
    }

    /**
     * Sets the foreground flag that pairingDiscardedWkr consults, then injects a GUI-resumed event
     * into the state machine.
     */
    public static void guiStarted(int themeInfo){
    	if(theInstance != null){
    		theInstance.guiInFg = true;
    		theInstance.pcsm.vsmGuiResumed.inject();
    	}
    }

    public static void guiStarted(){
    	guiStarted(-1);
    }

    /**
     * The flag is cleared before the state machine is told, so a pairing discard arriving
     * afterwards no longer notifies the GUI.
     */
    public static void guiStopped(){
    	if(theInstance != null){
    		theInstance.guiInFg = false;
    		theInstance.pcsm.guiStopped();
    	}
    }

    public static void bluetoothEnabled(){
    	if(theInstance != null){
    		theInstance.pcsm.vsmBluetoothEnabled.inject();
    	}
    }

    // Service(binder) related
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
		return mBinder;
    };

    /**
     * Returning true makes Android call onRebind rather than onBind when clients bind again after
     * all had unbound.
     */
    public boolean onUnbind(Intent intent) {
    	super.onUnbind(intent);
    	DBG("PhoneController.onUnbind()");
    	return true;
    }

    public void onRebind(Intent intent){
    	super.onRebind(intent);
    	DBG("PhoneController.onRebind()");
    }
 
    public class LocalBinder extends Binder {
    	PhoneController getService() {
			return PhoneController.this;
    	}
    }

    public void setSSID(String newSSID){
    	wifiSSID = newSSID;
    	DBG("SSID Set to: '"+newSSID+"'");
    }
    
    // control flow methods - connection related.
    public void disableListeners(){
    	// These listener toggles dereference smsInfoServer directly, so they only work after
    	// startWorker has built it; the enable methods log the port the listener ended up on.
    	smsInfoServer.disable();
    }
    
    public void enableListeners(){
    	smsInfoServer.enable();
    	DBG("Server now on port: "+smsInfoServer.getListener().getPort());
    }
    
    public void disableLocalListeners(){
    	smsInfoServer.disableLocal();
    }
    
    public void enableLocalListeners(){
    	smsInfoServer.enableLocal();
    	DBG("Server now on port: "+smsInfoServer.getLocalListener().getPort());
    }

    public boolean enableBluetoothListener(){
	boolean res = smsInfoServer.enableBluetooth();
	DBG("smsInfoServer.enableBluetooth(): result - " + (res ? "true" : "false"));
	return res;
    }
    
    public void disableBluetoothListener(){
    	smsInfoServer.disableBluetooth();
    }

    // controller methods - connection related.
    public void addCommsWatcher(VisualStateTransitionWatcher csmWatcher){
    	DBG("addCommsWatcher()");
    	pcsm.addTransitionWatcher(csmWatcher);
    }

    public void removeCommsWatcher(VisualStateTransitionWatcher csmWatcher){
    	DBG("removeCommsWatcher()");
    	pcsm.removeTransitionWatcher(csmWatcher);
    }

    public static boolean isConnectedToTablet(){
    	return (theInstance == null) ? false : theInstance.pcsm.isConnected();
    }
    
    public static boolean isConnectedToCloud(){
    	return (theInstance == null) ? false : theInstance.webConnMgr.isConnected();
    }

    public static int getWebCount() {
    	return (theInstance == null) ? 0 : theInstance.webConnMgr.getWebCount();
    }

    /**
     * Milliseconds since the state machine's recorded connect time, for example a connect at 1000
     * and a current time of 4500 give 3500; -1 when there is no instance or no connection.
     */
    public static long connectionAge(){
    	return (theInstance != null && theInstance.pcsm.isConnected()) ? 
    			(System.currentTimeMillis()-theInstance.pcsm.getConnectTime()):
    				-1;
    }

    /**
     * Milliseconds since startWorker captured startTime, for example 5000 if it ran five seconds
     * ago, otherwise -1; the branches only choose which reason gets logged.
     */
    public static long serviceAge(){
    	long res = -1;
    	if(!isRunning()){
    		DBG("Not Running");
    	}else if(theInstance == null){
    		DBG("No instance");
    	}else if(!theInstance.started){
    		DBG("Not started");
    	}else{
    		res = (System.currentTimeMillis()-theInstance.startTime);
    	}
    	return res;
    }

    /**
     * Returns null when either the instance or its tablet server is missing.
     */
    public static SmsInfoServer.RestoreProgress getRestoreProgress() {
    	if(theInstance != null){
    		SmsInfoServer sis = theInstance.smsInfoServer;
    		if(sis != null){
    			return sis.getRestoreProgress();
			}
    	}

    	return null;
    }

    public static boolean isRunning(){
    	return (theInstance != null && theInstance.started);
    }

    public static void credentialsChanged() {
    	if(theInstance != null && theInstance.webConnMgr != null){
    		theInstance.webConnMgr.credentialsChanged();
    	}
    }

    /**
     * Sends the tablet the command matching one of three recognised product IDs over the current
     * tablet connection, and the reply is only logged. An unrecognised ID, a missing server or no
     * connection sends nothing.
     */
    public void setSharedPrefOnTablet(String sku){
        if (theInstance != null && theInstance.smsInfoServer != null) {
            Connection conn = theInstance.smsInfoServer.getConnection();
            if (conn != null) {
                if (sku.equals("com.zalmerix.android.elsalin.adv.free.2.99")) {
                    conn.sendCommand("purchasedAdFree299", new ResponseHandler() {
                        public void result(int rc, String rcStr, NTLPayload payload) {
                            DBG.write("Done setting Shared Preference: " + rcStr + " on tablet");
                        }
                    });
                } else if (sku.equals("com.zalmerix.android.elsalin.adv.free.3.99")) {
                    conn.sendCommand("purchasedAdFree399", new ResponseHandler() {
                        public void result(int rc, String rcStr, NTLPayload payload) {
                            DBG.write("Done setting Shared Preference: " + rcStr + " on tablet");
                        }
                    });
                } else if (sku.equals("com.zalmerix.android.elsalin.adv.free.4.99")) {
                    conn.sendCommand("purchasedAdFree499", new ResponseHandler() {
                        public void result(int rc, String rcStr, NTLPayload payload) {
                            DBG.write("Done setting Shared Preference: " + rcStr + " on tablet");
                        }
                    });
                }
            }
        }
    }

    /**
     * Deletes the stored pairing first, then notifies the GUI only if it is in the foreground. A
     * discard from the UI sends deletepairing to the peer and injects the discard event after the
     * reply arrives, or at once when there is no connection. A discard from comms sends nothing
     * and injects nothing here.
     */
    private void pairingDiscardedWkr(boolean fromUI){
		DinamoCoreActivity.deletePairing(this);
		if(guiInFg){
			DinamoCoreActivity.pairingDiscarded();
		}
		if(fromUI){
			Connection conn = smsInfoServer.getConnection();
			if(conn != null){
				conn.sendCommand("deletepairing", new ResponseHandler(){
					public void result(int rc, String rcStr, NTLPayload payload){
						DBG.write("COMMS", "deletepairing returned "+rc);
						pcsm.vsmPairingDiscarded.inject();
					}
				});
			}else{
				pcsm.vsmPairingDiscarded.inject();
			}
		}
    }
    
    public void pairingDiscardedFromUI(){
    	pairingDiscardedWkr(true);
    }
    
    public void pairingDiscardedFromComms(){
    	pairingDiscardedWkr(false);
    }
 
    protected Handler svcHandler = new Handler();

	/**
	 * Works only while started is false, so repeated start calls just log. theInstance is
	 * published first, then the foreground notification goes up. Pairing data is loaded before the
	 * SocketManager is created with the current rendezvous host, and the servers built on that
	 * SocketManager follow. pcsm.start() comes last, once every field set here is in place.
	 */
	private void startWorker(String pfx){

		if(!started){
			// A non-null value here means an earlier service object was never cleared by
			// onDestroy; it is only logged and then replaced.
			if(theInstance != null){
				DBG("************************************");
				DBG("************************************");
				DBG(" ZOIKES, New Instance of Service");
				DBG("************************************");
				DBG("************************************");
			}
			theInstance = this;
 

			NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
			builder.setPriority(-2);    				// Low Priority
			builder.setContentTitle("RoloDext Service is starting");
			builder.setWhen(System.currentTimeMillis());
			startTime = System.currentTimeMillis();
			context = this.getBaseContext();
			Notification notification = builder.build();

			Intent notificationIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			notification.setLatestEventInfo(this, "RoloDext","RoloDext service is running in Foreground", pendingIntent);
			// startForeground shows the notification and marks the service as foreground, so
			// Android is less likely to kill it.
			startForeground(6666, notification);

	    	final WifiManager wifi = (WifiManager)this.getSystemService(WIFI_SERVICE);
    	
			pcsm = new PhoneCommsStateMachine(this);

            DBG("****PhoneController: Retreiving pairing info for a SocketManager initialization");
			DinamoCoreActivity.getPairedData(context);

			socketManager = new SocketManager(rendezvousHost);
			udpBroadcaster = new UdpBroadcaster(context, socketManager);

			DBG(pfx+" Not started, lets start it");
            // Because this is set before the servers exist, isRunning can briefly report true
            // while smsInfoServer and webConnMgr are still null.
            started = true;

            PreferenceManager.getDefaultSharedPreferences(getBaseContext());

			smsInfoServer = new SmsInfoServer(this, socketManager, 0, "forTab");
			webConnMgr = new WebConnectionManager(this, socketManager);

			try{
				PackageInfo pinfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				this.versionString = pinfo.versionName;
			}catch(PackageManager.NameNotFoundException nnfe){
				this.versionString = "0.XX";
			}
            phoneDb = new PhoneDb(getContentResolver());

            pcsm.start();

			DinamoCoreActivity.serviceHasStarted();
		}else{
			DBG(" Service is already started, nothing to do");
		}
	}

    public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DBG("PhoneController.onStart() called");
    	this.startWorker("onStart()");
    	DBG("PhoneController.onStart() complete");
    }
    
    public int onStartCommand(Intent intent, int flags, int startId) {
    	DBG("PhoneController.onStartCommand() called");
		super.onStartCommand(intent, flags, startId);

    	this.startWorker("onStartCommand()");
    	
    	DBG("PhoneController.onStartCommand() complete");
    	// START_STICKY asks Android to recreate the service after it is killed and call
    	// onStartCommand again.
    	return START_STICKY;
    }

    /**
     * An empty id keeps the current host. The SocketManager is updated only if it already exists;
     * otherwise startWorker later builds it from the updated field.
     */
    private void setRendezvousHost(String gPlusId) {
        if (gPlusId.length() > 0) {
            rendezvousHost = DinamoCoreActivity.generateHostName(gPlusId);
            if (socketManager != null)
                socketManager.setRendezvousHost(rendezvousHost);
        }
    }
    
    /**
     * Applies any saved Google+ id at once, and on each sign-in saves the new id and retargets the
     * host; sign-out changes nothing. onCreate calls this before startWorker, which is why
     * setRendezvousHost tolerates a missing SocketManager.
     */
    private void hookIntoGPlusStatus() {
    	setRendezvousHost(DinamoCoreActivity.getGPlusId(this.getBaseContext()));
    	super.addHighPriorityGPlusWatcher(new GPlusStatusWatcher() {
    		public void gPlusSignedIn(PlusClient plusClient) {
    			if (plusClient != null && plusClient.getCurrentPerson() != null) {
                    String gPlusId = plusClient.getCurrentPerson().getId();
    				DinamoCoreActivity.setGPlusId(PhoneController.this, gPlusId);
                    setRendezvousHost(gPlusId);
    			}
    		}
    		public void gPlusSignedOut(){}
    	});
    }

    /**
     * Sets up Google+, stores the Bluetooth id provider and upload directory, and starts the data
     * logger with hardware, version and beta-slot entries, all before startWorker runs.
     */
    public void onCreate(BluetoothIdProvider btIdProvider, String uploadDir) { 
		super.onCreate();
    	onCreateForGPlus(this);
    	hookIntoGPlusStatus();
		this.btListenerFactory = BluetoothListenerFactory.getInstance();
		this.btIdProvider = btIdProvider;
		this.uploadDir = uploadDir;

		DBG("PhoneController.onCreate() called");
        this.dataLogger = DataLogger.initFromService(this, uploadDir);

        DataLogger.log("PHONE-HWID", "'" + TBX.getHardwareModel() + "'");
        DataLogger.log("PHONE-SWID", "" + TBX.getApplicationVersion(this));
		DataLogger.log("BETASLOT", ""+DinamoCoreActivity.getBetaSlot(this));
		DataLogger.flush();

    	this.startWorker("onCreate()");
    	DBG("PhoneController.onCreate() complete");
    }

    /**
     * Turns off the remote, local and Bluetooth listeners, then clears the singleton and started
     * so the static helpers report no service and a later start rebuilds everything.
     */
    public void onDestroy() {
		super.onDestroy();
		DBG("PhoneController.onDestroy() called");
		if(smsInfoServer != null){
			smsInfoServer.disable();
			smsInfoServer.disableLocal();
			smsInfoServer.disableBluetooth();
		}
		theInstance = null;
		started = false;
    }
}
