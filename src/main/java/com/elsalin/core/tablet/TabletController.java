/*
 * Android service that runs the tablet side of the phone link and is both bound (LocalBinder) and
 * started (START_STICKY). A static instance lets static helpers reach its comms state machine, raw
 * message database and current SmsSyncer; each helper returns false or null, or does nothing,
 * while no instance exists. startWorker, reached from onCreate(...), onStart and onStartCommand,
 * does its setup once per instance until onDestroy. It puts the service in the foreground, builds
 * the database, state machine, socket manager and UDP broadcaster, and then starts the state
 * machine. connectTo swaps in a new, numbered SmsSyncer, sign-in updates the rendezvous host, and
 * message notifications share one id.
 */
package com.elsalin.core.tablet;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;

import com.elsalin.core.common.BluetoothIdProvider;
import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.common.GPlusService;
import com.elsalin.core.common.GPlusStatusWatcher;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.DBG;
import com.melviza.common.DataLogger;
import com.melviza.common.TBX;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.NopSender;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.SocketManager;
import com.melviza.common.comms.UdpBroadcaster;
import com.melviza.common.contacts.PhoneDb;
import com.zalmerix.android.toolbox.vsm.VisualStateTransitionWatcher;

public class TabletController extends GPlusService {
	/**
	 * Class for clients to access.
	 */
	public class LocalBinder extends Binder {
		/**
		 * Returns the outer service itself, so a client bound in the same process calls it
		 * directly with no IPC.
		 */
		TabletController getService() {
			return TabletController.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();
	private boolean started = false;

	private static void DBG(String mesg) {
		DBG.write("SVC", mesg);
	}

	/**
	 * Set at the start of startWorker and cleared in onDestroy; every static accessor below checks
	 * it for null first.
	 */
	private static TabletController theInstance = null;

	public static TabletController getInstance() {
		return theInstance;
	}

	/**
	 * uploadDir is only set by onCreate(...), so before that the path begins with "null".
	 */
	public static void enableInternetDebug() {
		if (null != theInstance)
			DBG.enableInternetDebug(theInstance, theInstance.uploadDir + "dbg");
	}

	public static boolean adFree = false;

	public static void attemptPairingWith(String macAddr) {
		if (null != theInstance) {
			theInstance.tcsm.attemptToPairWith(macAddr);
		}
	}

	public int commsPort = 1966;
	public String phoneDbSum = "XXX";
	public long phoneDbTimestamp = 0;

	public static void restoreMessages(String filename) {
		if (null != theInstance) {
			theInstance.tcsm.restoreMessages(filename);
		} else {
			DBG("TabletController - null instance, CANNOT call for restore!!!");
		}
	}

	public static void nukeMsgDb() {
		if (null != theInstance) {
			if (null != theInstance.rawMsgDb) {
				theInstance.rawMsgDb.nuke();
			}
		}
	}

	public static RawMsgDb getRawMsgDb() {
		RawMsgDb db = null;
		if (null != theInstance) {
			db = theInstance.rawMsgDb;
		}
		return db;
	}

	public static SmsSyncer getSmsSyncer() {
		SmsSyncer syncer = null;
		if (null != theInstance) {
			syncer = theInstance.smsSyncer;
		}
		return syncer;
	}

	public static void maybeRefreshContact(String num) {
		SmsSyncer syncer = getSmsSyncer();
		if (null != syncer) {
			syncer.refreshContact(num);
		}
	}
	
	/**
	 * Runs the syncer's nop sender from housekeeping, and only when both a syncer and its sender
	 * exist.
	 */
	public static void commsHousekeep()
	{
	    SmsSyncer syncer = getSmsSyncer();
	    if (null != syncer)
	    {
	        NopSender n = syncer.getNopSender();
	        if (null != n)
	        {
	            n.runFromHousekeep();
	        }
	    }
	}

	public static TabletCommsStateMachine getCommsStateMachine() {
		TabletCommsStateMachine csm = null;
		if (null != theInstance) {
			csm = theInstance.tcsm;
		}
		return csm;
	}

	public void addCommsWatcher(VisualStateTransitionWatcher csmWatcher) {
		DBG("addCommsWatcher()");
		tcsm.addTransitionWatcher(csmWatcher);
	}

	public void removeCommsWatcher(VisualStateTransitionWatcher csmWatcher) {
		DBG("removeCommsWatcher()");
		tcsm.removeTransitionWatcher(csmWatcher);
	}

	/**
	 * With no instance this reports false rather than failing; otherwise the state machine
	 * decides.
	 */
	public static boolean isConnectedToPhone() {
		boolean connected = false;
		if (null == theInstance) {
			connected = false;
		} else {
			connected = theInstance.tcsm.isConnected();
		}
		return connected;
	}

	public static boolean isWaitingToPair() {
		boolean waiting = false;
		if (null == theInstance) {
			waiting = false;
		} else {
			waiting = theInstance.tcsm.isWaitingToPair();
		}
		return waiting;
	}

	/**
	 * Set by guiStarted/guiStopped. It decides whether pairing discards reach the activity and
	 * whether showPopup may open a popup.
	 */
	public boolean guiInFg;

	public static void guiStarted(int theID) {
		DBG("guiStarted(): " + theInstance);
		if (null != theInstance) {
			theInstance.guiInFg = true;
			theInstance.tcsm.guiStarted(theID);
		}
	}

	/**
	 * -1 is passed as the ID when the caller has none.
	 */
	public static void guiStarted() {
		guiStarted(-1);
	}

	public static void guiStopped() {
		DBG("guiStopped(): " + theInstance);
		if (null != theInstance) {
			theInstance.guiInFg = false;
			theInstance.tcsm.guiStopped();
		}
	}

	public Context context;
	public String host;

	private RawMsgDb rawMsgDb;

	public SocketManager socketManager;
	public UdpBroadcaster udpBroadcaster;
	private SmsSyncer smsSyncer;
	private String wifiSSID = "";
	/**
	 * Post-incremented on each connectTo, so the first syncer gets 1, the next 2, and so on.
	 */
	private int syncerRev = 1;
	/**
	 * Built from an empty id until setRendezvousHost receives a non-empty sign-in id.
	 */
	private String rendezvousHost = DinamoCoreActivity
			.generateHostName("");
	protected Handler svcHandler = new Handler();
	public BluetoothIdProvider btIdProvider;
	public DinamoTabletUser dtu;
	public PhoneDb phoneDb;
	protected TabletCommsStateMachine tcsm;
	private String versionString;
	
    private DataLogger dataLogger;
    private DataLogger debugDataLogger;
    private String uploadDir;

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		DBG("TabletController.onUnbind()");
		return true;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);
		DBG("TabletController.onRebind()");
	}

	/**
	 * Ready only once startWorker has finished setting started and the raw message database
	 * reports ready.
	 */
	public static boolean isReady() {
		boolean ready = false;
		if ((null != theInstance) && theInstance.started) {
			if ((null != theInstance.rawMsgDb) && theInstance.rawMsgDb.ready()) {
				ready = true;
			}
		}
		return ready;
	}

	public static boolean isStarted() {
		boolean started = false;
		if (null != theInstance) {
			started = theInstance.started;
		}
		return started;
	}

	public void disconnectSmsSyncer() {
		if (null != smsSyncer) {
			smsSyncer.disconnect();
		}
	}

	/**
	 * The old syncer is detached and told to disconnect after a 2000 delay rather than at once,
	 * then replaced by a syncer bound to an explicit port.
	 */
	void connectTo(String phoneName, int port) {
		if (null != smsSyncer) {
			smsSyncer.detach();
			smsSyncer.disconnectSoon(2000);
		}
		smsSyncer = new SmsSyncer(this, socketManager, phoneName, port,
				syncerRev++);
		DBG("Go with connect");
		smsSyncer.connect();
		DBG("Connect away");
	}

	/**
	 * Unlike the port overload, the old syncer is disconnected at once. The new one connects over
	 * Bluetooth or, otherwise, over IP using the socket manager's rendezvous host.
	 */
	void connectTo(String phoneName, boolean useBluetooth) {
		if (null != smsSyncer) {
			smsSyncer.detach();
			smsSyncer.disconnect();
		}
		smsSyncer = new SmsSyncer(this, socketManager, phoneName, syncerRev++);
		DBG("Go with connect");
		if (useBluetooth) {
			smsSyncer.connectUsingBluetooth();
		} else {
			DBG("Connect via cloud using host name '"
					+ socketManager.getRendezvousHost() + "'");
		    DataLogger.log("tCSM", "HOSTNAME " + socketManager.getRendezvousHost());
			smsSyncer.connectUsingIP();
		}
		DBG("Connect away");
	}

	/**
	 * Maps each of three ad-free purchase identifiers to its own command sent to the phone. Any
	 * other value, or no current syncer, sends nothing. The syncer is read through the static
	 * instance, not this object.
	 */
	public void setSharedPrefOnPhone(String whichPrice) {
		SmsSyncer smsSyncer = theInstance.smsSyncer;
		if (null != smsSyncer) {
			if (whichPrice
					.equals("com.zalmerix.android.elsalin.adv.free.2.99")) {
				smsSyncer.conn.sendCommand("purchasedAdFree299",
						new ResponseHandler() {
							@Override
							public void result(int rc, String rcStr, NTLPayload payload) {
								DBG.write("Done setting Shared Preference: "
										+ rcStr + " on phone");
							}
						});
			} else if (whichPrice
					.equals("com.zalmerix.android.elsalin.adv.free.3.99")) {
				smsSyncer.conn.sendCommand("purchasedAdFree399",
						new ResponseHandler() {
							@Override
							public void result(int rc, String rcStr, NTLPayload payload) {
								DBG.write("Done setting Shared Preference: "
										+ rcStr + " on phone");
							}
						});
			} else if (whichPrice
					.equals("com.zalmerix.android.elsalin.adv.free.4.99")) {
				smsSyncer.conn.sendCommand("purchasedAdFree499",
						new ResponseHandler() {
							@Override
							public void result(int rc, String rcStr, NTLPayload payload) {
								DBG.write("Done setting Shared Preference: "
										+ rcStr + " on phone");
							}
						});
			}
		}
	}

	/**
	 * Local pairing data is deleted on every path. Only a discard from the UI drives the state
	 * machine. If the phone is connected, the event is injected after it answers "deletepairing";
	 * if not, it is injected at once. A discard reported by comms injects nothing here.
	 */
	private void pairingDiscardedWkr(boolean fromUI) {
		DinamoCoreActivity.deletePairing(this);
		if (guiInFg) {
			DinamoCoreActivity.pairingDiscarded();
		}
		if (fromUI) {
			SmsSyncer sync = smsSyncer;
			if ((null != sync) && sync.isConnected()) {
				sync.conn.sendCommand("deletepairing", new ResponseHandler() {
					@Override
					public void result(int rc, String rcStr, NTLPayload payload) {
						DBG.write("COMMS", "deletepairing returned " + rc);
						tcsm.vsmPairingDiscarded.inject();
					}
				});
			} else {
				tcsm.vsmPairingDiscarded.inject();
			}
		}
	}

	public void pairingDiscardedFromUI() {
		pairingDiscardedWkr(true);
	}

	public void pairingDiscardedFromComms() {
		pairingDiscardedWkr(false);
	}

	public void connectedToPhone() {
		tcsm.connectedToPhone();
	}

	public void failedToConnectToPhone() {
		tcsm.failedToConnectToPhone();
	}

	public void disconnectedFromPhone() {
		tcsm.disconnectedFromPhone();
	}

	/**
	 * The state machine is told about the new network before the SSID is stored.
	 */
	public void setSSID(String ssid) {
		tcsm.newWifi();
		wifiSSID = ssid;
		DBG("SSID Set to: '" + wifiSSID + "'");
	}

	/**
	 * The started flag keeps the three entry points from building a second set of components on
	 * the same instance.
	 */
	private void startWorker(String whoStartedMe) {
		if (!started) {
			// A non-null instance here means an earlier service object was never destroyed; it is
			// only logged and then replaced.
			if (null != theInstance) {
				DBG("************************************");
				DBG("************************************");
				DBG(" ZOIKES, New Instance of Service");
				DBG("************************************");
				DBG("************************************");
			}

			// Published before the parts are built. Static callers can see the instance while
			// started is still false, so isReady and isStarted report false until setup finishes.
			theInstance = this;
			
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);

			builder.setPriority(Notification.PRIORITY_MIN);
			builder.setContentTitle("RoloDext Service is starting");
			builder.setWhen(System.currentTimeMillis());
			Notification notification = builder.build();
			Intent notificationIntent = new Intent();
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					notificationIntent, 0);
			notification.setLatestEventInfo(this, "RoloDext",
					"RoloDext service is running in Foreground", pendingIntent);

			// Keeps the service in the foreground with a minimum-priority notification, which
			// makes the system less likely to kill it.
			startForeground(6666, notification);

			context = getBaseContext();
			WifiManager wMgr = (WifiManager) getSystemService(Context.WIFI_SERVICE);

			rawMsgDb = new RawMsgDb(this, context);

			tcsm = new TabletCommsStateMachine(this);
			DBG("****TabletController: Retreiving pairing info for SocketManager initialization");
			// Pairing data is loaded before the SocketManager is built from rendezvousHost.
			DinamoCoreActivity.getPairedData(context);
			socketManager = new SocketManager(rendezvousHost);
			udpBroadcaster = new UdpBroadcaster(context, socketManager);
			DBG(whoStartedMe + " Not started, lets start it");
			// started becomes true before the version lookup and tcsm.start(). A missing package
			// falls back to the version "0.XX".
			started = true;

			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				versionString = pInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				versionString = "0.XX";
			}

			tcsm.start();
			DinamoCoreActivity.serviceHasStarted();
		} else {
			DBG(" Service is already started, nothing to do");
		}

	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		DBG("TabletController.onStart() called");
		startWorker("onStart()");
		DBG("TabletController.onStart() complete");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		DBG("TabletController.onStartCommand() called");
		super.onStartCommand(intent, flags, startId);
		startWorker("onStartCommand()");
		DBG("TabletController.onStartCommand() complete");
		// START_STICKY asks the system to restart the service after it is killed, which runs
		// startWorker again through this method.
		return Service.START_STICKY;
	}

	/**
	 * An empty id is ignored. Before startWorker the socket manager is still null, so only the
	 * field changes, and the SocketManager constructor picks it up later.
	 */
	private void setRendezvousHost(String rendezvousId) {
		if (rendezvousId.length() > 0) {
			rendezvousHost = DinamoCoreActivity
					.generateHostName(rendezvousId);
			if (socketManager != null) {
				socketManager.setRendezvousHost(rendezvousHost);
			}
		}
	}

	/**
	 * Uses the stored sign-in id first. Each later sign-in saves the new id and moves the
	 * rendezvous host to it; sign-out changes nothing.
	 */
	private void hookIntoGPlusStatus() {
		setRendezvousHost(DinamoCoreActivity
				.getGPlusId(getBaseContext()));
		super.addHighPriorityGPlusWatcher(new GPlusStatusWatcher() {
			@Override
			public void gPlusSignedIn(PlusClient plusClient) {
				String userId = plusClient.getCurrentPerson().getId();
				DinamoCoreActivity.setGPlusId(
						TabletController.this, userId);
				setRendezvousHost(userId);
			}

			@Override
			public void gPlusSignedOut() {
			}
		});
	}

	/**
	 * Takes its dependencies as arguments and calls super.onCreate() itself. The sign-in hooks,
	 * dtu and the data logger are all set before startWorker, which popups and notifications need.
	 */
	public void onCreate(DinamoTabletUser dtuInstance, BluetoothIdProvider btProvider, String uploadDirectory) {
		super.onCreate();
		onCreateForGPlus(this);
		hookIntoGPlusStatus();
		DBG("TabletController.onCreate() called");

		dtu = dtuInstance;
		btIdProvider = btProvider;
		uploadDir = uploadDirectory;
		dataLogger = DataLogger.initFromService(this, uploadDir);

		// Log some basic information
		DataLogger.log("TAB-HWID", "'"
				+ TBX.getHardwareModel() + "'");
		DataLogger.log("TAB-SWID", "" + TBX.getApplicationVersion(this));

		DataLogger.log("BETASLOT", "" + DinamoCoreActivity.getBetaSlot(this));
        
		DataLogger.flush();
		
		startWorker("onCreate()");
		DBG("TabletController.onCreate() complete");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		DBG("TabletController.onDestroy() called");
		// Clearing both lets a later service object pass the startWorker guard and publish itself.
		theInstance = null;
		started = false;
	}

	/**
	 * Opens a popup only when the GUI is not in the foreground or its activity lacks focus. dtu
	 * fills the intent and can decline, in which case nothing starts.
	 */
	public static void showPopup(RawShortMessage msg) {
		TabletController ctrlr = getInstance();
		if (null != ctrlr) {
			if (!ctrlr.guiInFg || !DinamoCoreActivity.activityInFocus()) {
				Context pk = ctrlr.context;
				Intent rawN = new Intent();
				rawN.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
						| Intent.FLAG_ACTIVITY_MULTIPLE_TASK
						| Intent.FLAG_ACTIVITY_CLEAR_TOP);
				if (ctrlr.dtu.populatePopOverIntent(rawN, msg)) {
					pk.startActivity(rawN);
				}
			}
		}
	}

	/**
	 * The title is the name the raw message database gives for the sender's number. The sound is
	 * the "newMsgSound" preference, or the system default when that is empty. The fixed id 88
	 * makes each notification replace the last, and auto-cancel removes it once tapped.
	 */
	public static void showNotification(RawShortMessage rawSms, boolean beep) {
		if (null == theInstance) {
			return;
		}
		String contentTitle;

		contentTitle = theInstance.rawMsgDb.getNameForNumber(rawSms.addr);

		String contentText = rawSms.text;

		String serviceString = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) theInstance
				.getSystemService(serviceString);

		Intent notificationIntent = theInstance.dtu.createNotificationIntent(
				theInstance.context, rawSms);

		PendingIntent contentIntent = PendingIntent.getActivity(
				theInstance.context, 0, notificationIntent, 0);

		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(theInstance.context);

		Notification notification;
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
				theInstance.context).setContentTitle(contentTitle)
				.setContentText(contentText)
				.setSmallIcon(theInstance.dtu.getNotificationIconId())
				.setContentIntent(contentIntent);

		if (beep) {
			String uriStr = sharedPreferences.getString("newMsgSound", "");
			if (0 == uriStr.length()) {
				uriStr = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
			}
			builder.setSound(Uri.parse(uriStr));
			notification = builder.getNotification();
		} else {
			notification = builder.getNotification();
		}

		notification.flags |= Notification.FLAG_AUTO_CANCEL;
		mNotificationManager.notify(88, notification);
	}

	/**
	 * Cancels the same id 88 used by showNotification.
	 */
	public static void clearNotification() {
		if (null == theInstance) {
			return;
		}
		String serviceString = Context.NOTIFICATION_SERVICE;
		NotificationManager mNotificationManager = (NotificationManager) theInstance
				.getSystemService(serviceString);
		mNotificationManager.cancel(88);
	}

}
