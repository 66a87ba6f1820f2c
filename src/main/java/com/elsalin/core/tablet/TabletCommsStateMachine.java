/*
 * Runs the tablet's link to a phone as a visual state machine. From start it checks that terms
 * were accepted and whether the tablet is paired. An unpaired tablet waits for a Bluetooth pairing
 * request. A paired one picks a transport and connects through the cloud, Bluetooth, or a host and
 * port supplied for a local reconnect. Controller callbacks and the G+ sign-in watcher become
 * injected events, and entry handlers do each state's work, often injecting the next event
 * themselves. Failed or dropped links go through Purge Events back to Pairing Check, and Bluetooth
 * tries first pass a Delay state with a growing timer. Timer threads and the machine share the
 * timer fields under syncObj.
 */
package com.elsalin.core.tablet;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.common.GPlusStatusWatcher;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.melviza.common.TBX;
import com.melviza.common.comms.Connection;
import com.melviza.common.comms.ConnectionHandler;
import com.melviza.common.comms.NTLPayload;
import com.melviza.common.comms.ResponseHandler;
import com.melviza.common.comms.TcpClient;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerNoArg;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerStringArg;
import com.zalmerix.android.toolbox.vsm.VisualEventWithNoArg;
import com.zalmerix.android.toolbox.vsm.VisualEventWithStringArg;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;
import com.zalmerix.android.toolbox.vsm.VisualStateNoArg;
import com.zalmerix.android.toolbox.vsm.VisualStateStringArg;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Iterator;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class TabletCommsStateMachine extends VisualStateMachine {

	private TabletController ctrlr;
	/**
	 * Target for Connect Local, set by reconnectLocally. The cloud and Bluetooth paths reset it to
	 * null and -1, so a stale target is refused later.
	 */
	private String localHost;
	private int localPort;
	/**
	 * Refreshed on each entry to Pairing Check and returned by getSSID.
	 */
	private String ssid;
	
	/**
	 * Pending one-shot timer for the Delay state. Non-null means an expiry is still due, and
	 * delayTimerExpired checks this so that only one expiry is injected.
	 */
	private Timer delayTimer;
	private Object syncObj = new Object();
	/**
	 * Milliseconds to wait on the next entry to Delay; 0 means the Delay state expires at once.
	 */
	private long nextDelay = 0;
	/**
	 * Counts Delay entries since the last reset. nextDelay only grows when this count becomes
	 * even.
	 */
	private int unconnectedDelayCount = 0;
	/**
	 * Newest Wi-Fi debounce timer, replaced on each newWifi call.
	 */
	private Timer newWifiTimer;
	/**
	 * Bluetooth connection for the current pairing attempt. It is set in newConnection and cleared
	 * in closed.
	 */
	private Connection btConn;
	private TcpClient btClient;
	/**
	 * Its low bit alternates Choose Transport between Bluetooth and IP.
	 */
	private int transportAttemptCount;

	
	// GPlusStatusWatcher implementation 
	private GPlusStatusWatcher gPlusWatcher = new GPlusStatusWatcher() {

		// Both callbacks only inject events. Signing in moves Waiting to Pair back to Pairing
		// Check.
		public void gPlusSignedIn(PlusClient gPlusClient) {
			vsmGPlusSignedIn.inject();
		};
		public void gPlusSignedOut() {
			vsmGPlusSignedOut.inject();
		}
	};

	
	private static void DBG(String str) {
		DBG.write("tCSM", str);
	}

	/**
	 * setupStateMachine runs before the watcher is registered, because the watcher callbacks
	 * dereference event fields that it creates.
	 */
	protected TabletCommsStateMachine(TabletController ctrlr) {
		super("tCSM");

		this.ctrlr = ctrlr;

		setDatalogEnabled();
		setupStateMachine();

		
		ctrlr.addGPlusWatcher(gPlusWatcher);
		DBG("Hello from state machine");
		dump();
	}

	/**
	 * Creates the states with their entry handlers, then the events, then the edges. Each edge is
	 * added as addInboundVector(source, event) on the target state, and the machine finally starts
	 * in startState.
	 */
	private void setupStateMachine() {
		
		// vertices
		
		startState = new VisualStateNoArg(this, "start", new TransitionHandlerNoArg() {
			public void stateEntered() {}
		});
		pairingCheckState = new VisualStateNoArg(this, "Pairing Check", new TransitionHandlerNoArg() {
			public void stateEntered() { enteredPairingCheck(); }
		});
		chooseTransportState = new VisualStateNoArg(this, "Choose Transport", new TransitionHandlerNoArg() {
			// Because && short-circuits, the counter only advances when a stored password exists.
			// Example: count 0 picks Bluetooth and becomes 1, then the next entry sees 1 and picks
			// IP. With no stored password, IP is always chosen. Bluetooth goes through Delay
			// rather than straight to connecting.
			public void stateEntered() {
				if ((DinamoCoreActivity.getStoredPlainPassword(ctrlr.context).length() > 0) &&
					((transportAttemptCount++ & 1) == 0))
						vsmUseBluetooth.inject();
				else	vsmUseIP.inject();
			}
		});
		noTermsAndConditionsState = new VisualStateNoArg(this, "noTermsAndConditions", new TransitionHandlerNoArg() {
			public void stateEntered() {
			}
		});
		forceDisconnectState = new VisualStateNoArg(this, "forceDisconnect", new TransitionHandlerNoArg() {
			public void stateEntered() {
				ctrlr.disconnectSmsSyncer();
			}
		});
		abandonConnectState = new VisualStateNoArg(this, "abandonConnect", new TransitionHandlerNoArg() {
			public void stateEntered() {
			}
		});
		connectingState = new VisualStateNoArg(this, "Connecting", new TransitionHandlerNoArg() {
			public void stateEntered() {
			}
		});
		connectLocallyState = new VisualStateNoArg(this, "Connect Local", new TransitionHandlerNoArg() {
			public void stateEntered() {
				// Without a usable stored target it injects a failure instead of calling
				// connectTo.
				if ((localHost == null) || (localPort <= 0))
					vsmFailedToConnectToPhone.inject();
				else {
					DBG("Connect locally to " + localHost + "/" + localPort);
					ctrlr.connectTo(localHost, localPort);
				}
			}
		});
		connectViaCloudState = new VisualStateNoArg(this, "Connect Via Cloud", new TransitionHandlerNoArg() {
			public void stateEntered() {
				DinamoCoreActivity.getPairedData(ctrlr.context);
				// The target is cleared so that any later local reconnect needs a fresh host and
				// port from reconnectLocally.
				localHost = null;
				localPort = -1;
				ctrlr.connectTo(DinamoCoreActivity.getGPlusId(ctrlr),false);
			}
		});
		connectViaBluetoothState = new VisualStateNoArg(this, "Connect Via Bluetooth", new TransitionHandlerNoArg() {
			public void stateEntered() {
				BluetoothAdapter		btAdapter;

				btAdapter = BluetoothAdapter.getDefaultAdapter();
				DBG("#####################################################");
				// bluetoothEnabled is injected before connectTo so the machine moves toward
				// Connecting. A missing or disabled adapter falls back to the cloud path through
				// the bluetoothDisabled edge.
				if ((btAdapter != null) && btAdapter.isEnabled()) {
					localHost = null;
					localPort = -1;
					vsmBluetoothEnabled.inject();
					String dst = "GPLUS:" + DinamoCoreActivity.getGPlusId(ctrlr);
					ctrlr.connectTo(dst,true);
				}else{
					DBG("Bluetooth not supported or disabled");
					vsmBluetoothDisabled.inject();
	
				}
			}
		});
		waitingToPairState = new VisualStateNoArg(this, "Waiting to Pair", new TransitionHandlerNoArg() {
			public void stateEntered() {
			}
		});
		restoreState = new VisualStateStringArg(this, "Restore", new TransitionHandlerStringArg() {
			// Streams the named app file to the phone in bundles of 100 lines. Each bundle opens
			// with a backslash line, and sendMessageBundle closes it with a ".\n" line. Example: a
			// 250-line file sends 100, 100, then 50 lines after the loop. A file of exactly 200
			// lines ends with a bundle holding only the header. If the file cannot be opened, the
			// IOException is logged and one bundle with an empty body is still sent.
			public void stateEntered(String str) {
				BufferedReader				br = null;
				String						line;
				StringBuffer				sb = new StringBuffer();
				int							count = 0;
				TabletController			ctrlr = TabletCommsStateMachine.this.ctrlr;
				Connection					conn = ctrlr.getSmsSyncer().conn;

				DBG("Would restore from '" + str + "'");
				
				try {
					br = new BufferedReader(new InputStreamReader(ctrlr.openFileInput(str)));
					while ((line = br.readLine()) != null) {
						if (sb.length() == 0)
							sb.append("\\\n");
			            sb.append(line + "\n");
			            count++;
			            if ((count % 100) == 0) {
			            	sendMessageBundle(conn,sb);
			            	sb.setLength(0);
			            }
			        }
				}
				catch (IOException ioe) {
					DBG("Can't read from restore file : " + ioe.getMessage());
				}
				
				if (br != null)
					try {
						br.close();
					}
					catch (IOException e) {
						e.printStackTrace();
					}
				
				sendMessageBundle(conn,sb);
			}
			// Sends getlocallsnr before each restore bundle. The reply codes of both commands are
			// only logged.
			private void sendMessageBundle(Connection conn, StringBuffer sb) {

				DBG("Sending Restore Message Bundle: " + sb.length());
				conn.sendCommand("getlocallsnr",new ResponseHandler() {
					
					public void result(int rc, String line, NTLPayload payload) {
						DBG("getlocallsnr() returned " + rc);
					}
				});
				DBG("sending restore message..");
				conn.sendCommand("restore",sb.toString() + ".\n",new ResponseHandler() {
					
					public void result(int rc, String line, NTLPayload payload) {
						DBG("restore() returned " + rc);
					}
				});

			}
		});
		attemptingToPairState = new VisualStateStringArg(this, "Attempting to Pair", new TransitionHandlerStringArg() {
			// Only already-bonded devices are searched, and str must equal a device address
			// exactly. If there is no adapter, the adapter is disabled, or nothing matches,
			// pairingFailed is injected. On a match, discovery is cancelled and a client is opened
			// with a new handler, so each attempt starts with resultKnown false.
			public void stateEntered(String str) {
				DBG("Would attempt to pair with '" + str + "'");
				
				BluetoothAdapter		btAdapter;
				BluetoothDevice			btDev = null;

				btAdapter = BluetoothAdapter.getDefaultAdapter();
				DBG("#####################################################");
				if (btAdapter == null)
					DBG("Bluetooth not supported on device");
				else if (btAdapter.isEnabled()) {
					Set<BluetoothDevice>		pairedDevices = btAdapter.getBondedDevices();
					
					DBG("There are " + pairedDevices.size() + " paired devices");
					if (pairedDevices.size() > 0) {
						for (BluetoothDevice device : pairedDevices) {
							DBG("DEVICE: " + device.getName() + " " + device.getAddress());
							if (device.getAddress().compareTo(str) == 0) {
								btDev = device;
								break;
							}
						}
					}
				}
				if (btDev == null)
					vsmPairingFailed.inject();
				else {
					DBG("Would try to pair with '" + btDev.getName() + "'");
					btAdapter.cancelDiscovery();
					pairingConnHandler = new PairingConnHandler(btDev);
					btClient = new  TcpClient(ctrlr.socketManager,btDev,ctrlr.btIdProvider.getServiceUUID(),pairingConnHandler);
					btClient.connect();
				}
				DBG("#####################################################");
			}
		});
		pairingSuccessState = new VisualStateNoArg(this, "Pairing Success", new TransitionHandlerNoArg() {
			// Resets the backoff and clears the raw message store before reporting success.
			public void stateEntered() {
				resetDelayParams();
				ctrlr.getRawMsgDb().nuke();
				DinamoCoreActivity.pairingSuccess();
			}
		});
		pairingFailureState = new VisualStateNoArg(this, "Pairing Failure", new TransitionHandlerNoArg() {
			public void stateEntered() {
				DinamoCoreActivity.pairingFailure();
			}
		});
		pairedAlreadyState = new VisualStateNoArg(this, "Paired Already", new TransitionHandlerNoArg() {
			public void stateEntered() {
				DinamoCoreActivity.pairedAlready();
			}
		});
		connectedState = new VisualStateNoArg(this, "Connected", new TransitionHandlerNoArg() {
			public void stateEntered() {
				enteredConnected();
				// Resets the backoff after a successful connect, so the next Bluetooth retry
				// starts again with no wait.
				resetDelayParams();
				
				log("Pairing-Info: ABCDEFGH");
			}
		});
		purgeEventsState = new VisualStateNoArg(this, "Purge Events", new TransitionHandlerNoArg() {
			public void stateEntered() {
				enteredPurgeEvents();
			}
		});
		delayState = new VisualStateNoArg(this, "Delay", new TransitionHandlerNoArg() {
			public void stateEntered() {
				enteredDelay();
			}
		});
		popDelayState = new VisualStateNoArg(this, "Pop Delay", new TransitionHandlerNoArg() {
			// Reached from Delay when the GUI starts or Wi-Fi changes. After the reset,
			// delayTimerExpired injects delayExpired only if a timer is still pending, which skips
			// the rest of the wait.
			public void stateEntered() {
				resetDelayParams();
				delayTimerExpired();
			}
		});

		// edges

		vsmStart = 					addEventWithNoArg("start");
		vsmGuiStarted = 			addEventWithNoArg("guiStarted");
		vsmConnectedToPhone =		addEventWithNoArg("connectedToPhone");
		vsmFailedToConnectToPhone = addEventWithNoArg("failedToConnectToPhone");
		vsmDisconnectedFromPhone =	addEventWithNoArg("disconnectedFromPhone");
		vsmWifiChanged = 			addEventWithNoArg("wifiChanged");
		vsmPaired = 				addEventWithNoArg("paired");
		vsmUnpaired = 				addEventWithNoArg("unpaired");
		vsmPairingFailed = 			addEventWithNoArg("pairingFailed");
		vsmPairingSucceeded = 		addEventWithNoArg("pairingSucceeded");
		vsmPairedAlready = 			addEventWithNoArg("pairedAlready");
		vsmPairingDiscarded = 		addEventWithNoArg("pairingDiscarded");
		vsmDelayExpired = 			addEventWithNoArg("delayExpired");
		vsmNoTermsAndConditions = 	addEventWithNoArg("noTermsAndConditions");
		vsmReconnectLocally = 		addEventWithNoArg("reconnectLocally");
		vsmUseIP = 					addEventWithNoArg("useIP");
		vsmBluetoothDisabled = 		addEventWithNoArg("bluetoothDisabled");
		vsmBluetoothEnabled = 		addEventWithNoArg("bluetoothEnabled");
		vsmUseBluetooth = 			addEventWithNoArg("useBluetooth");
		vsmAttemptPairing = 		addEventWithStringArg("attemptPairing");
		vsmRestore = 				addEventWithStringArg("restore");
		
		// Restore is only reachable from Connected.
		vsmRestore.setNonQueueable();

		vsmGPlusSignedIn =			addEventWithNoArg("gPlusSignedIn");
		vsmGPlusSignedOut =			addEventWithNoArg("gPlusNotSignedOut");

		// Pairing check is reached again after start, accepted terms, a purge, a G+ sign-in while
		// waiting, and each pairing outcome.
		pairingCheckState.addInboundVector(	   startState);
		pairingCheckState.addInboundVector(	   noTermsAndConditionsState, vsmGuiStarted);
		pairingCheckState.addInboundVector(    purgeEventsState);
		pairingCheckState.addInboundVector(    waitingToPairState, vsmGPlusSignedIn);
		waitingToPairState.addInboundVector(		pairingCheckState, vsmUnpaired);
		attemptingToPairState.addInboundVector(		waitingToPairState, vsmAttemptPairing);
		pairingSuccessState.addInboundVector(		attemptingToPairState, vsmPairingSucceeded);
		pairingFailureState.addInboundVector(		attemptingToPairState, vsmPairingFailed);
		pairedAlreadyState.addInboundVector(		attemptingToPairState, vsmPairedAlready);
		pairingCheckState.addInboundVector(		pairingSuccessState);
		pairingCheckState.addInboundVector(		pairingFailureState);
		pairingCheckState.addInboundVector(		pairedAlreadyState);
		noTermsAndConditionsState.addInboundVector(	pairingCheckState, vsmNoTermsAndConditions);

		
		restoreState.addInboundVector(connectedState, vsmRestore);
		connectedState.addInboundVector(		forceDisconnectState); 
		connectedState.addInboundVector(		restoreState);
		connectLocallyState.addInboundVector(connectedState, vsmReconnectLocally);
		connectingState.addInboundVector(		connectLocallyState);
		connectingState.addInboundVector(		abandonConnectState);
		abandonConnectState.addInboundVector(	connectingState,vsmPairingDiscarded);
		forceDisconnectState.addInboundVector(	connectedState,vsmPairingDiscarded);
		chooseTransportState.addInboundVector(  pairingCheckState, vsmPaired);
		// Bluetooth attempts wait in Delay first; only an IP choice goes straight to the cloud
		// connect.
		delayState.addInboundVector(    chooseTransportState,vsmUseBluetooth);
		popDelayState.addInboundVector( delayState,		 vsmGuiStarted);
		popDelayState.addInboundVector( delayState,		 vsmWifiChanged);
		connectingState.addInboundVector(	   connectViaCloudState);
		connectingState.addInboundVector(	   connectViaBluetoothState, vsmBluetoothEnabled);
		connectViaCloudState.addInboundVector(    chooseTransportState, vsmUseIP);
		connectViaBluetoothState.addInboundVector(    delayState, vsmDelayExpired);
		connectViaBluetoothState.addInboundVector(    popDelayState, vsmDelayExpired);
		connectViaCloudState.addInboundVector(    connectViaBluetoothState, vsmBluetoothDisabled);
		connectedState.addInboundVector(		connectingState,vsmConnectedToPhone);
		// A dropped link and a failed connect both go through Purge Events, which leads back to
		// Pairing Check.
		purgeEventsState.addInboundVector(		connectedState, vsmDisconnectedFromPhone);
		purgeEventsState.addInboundVector(		connectingState, vsmFailedToConnectToPhone);
				
		setCurrentState(startState);
	}
	
	VisualStateNoArg				startState;
	VisualStateNoArg				pairingCheckState;
	VisualStateNoArg				chooseTransportState;
	VisualStateNoArg				noTermsAndConditionsState;
	VisualStateNoArg				forceDisconnectState;
	VisualStateNoArg				abandonConnectState;
	VisualStateNoArg				pairingSuccessState;
	VisualStateNoArg				pairingFailureState;
	VisualStateNoArg				connectedState;
	VisualStateNoArg				purgeEventsState;
	VisualStateNoArg				delayState;
	VisualStateNoArg				popDelayState;
	VisualStateNoArg				pairedAlreadyState;
	VisualStateNoArg				connectingState;
	VisualStateNoArg				connectLocallyState;
	VisualStateNoArg				connectViaCloudState;
	VisualStateNoArg				connectViaBluetoothState;
	VisualStateNoArg				waitingToPairState;
	VisualStateStringArg			attemptingToPairState;
	VisualStateStringArg			restoreState;
	
	VisualEventWithNoArg 			vsmStart;
	VisualEventWithNoArg 			vsmGuiStarted;
	VisualEventWithNoArg 			vsmConnectedToPhone;
	VisualEventWithNoArg 			vsmFailedToConnectToPhone;
	VisualEventWithNoArg 			vsmDisconnectedFromPhone;
	VisualEventWithNoArg			vsmWifiChanged;
	VisualEventWithNoArg			vsmPaired;
	VisualEventWithNoArg			vsmBluetoothDisabled;
	VisualEventWithNoArg			vsmBluetoothEnabled;
	VisualEventWithNoArg			vsmUseBluetooth;
	VisualEventWithNoArg			vsmUnpaired;
	VisualEventWithNoArg			vsmPairingFailed;
	VisualEventWithNoArg			vsmPairingSucceeded;
	VisualEventWithNoArg			vsmPairedAlready;
	VisualEventWithNoArg			vsmPairingDiscarded;
	VisualEventWithNoArg			vsmDelayExpired;
	VisualEventWithNoArg			vsmNoTermsAndConditions;
	VisualEventWithNoArg			vsmReconnectLocally;
	VisualEventWithNoArg			vsmUseIP;
	VisualEventWithStringArg		vsmAttemptPairing;
	VisualEventWithStringArg		vsmRestore;
	VisualEventWithNoArg			vsmGPlusSignedIn;
	VisualEventWithNoArg			vsmGPlusSignedOut;

	
	private void enteredConnected() {
		DinamoCoreActivity.setLinkStatus(true);
	}
	private void enteredPurgeEvents() {
		purgeEvents();
	}
	protected void connectedToPhone() {
		vsmConnectedToPhone.inject();
	}
	protected void failedToConnectToPhone() {
		vsmFailedToConnectToPhone.inject();
	}
	protected void disconnectedFromPhone() {
		vsmDisconnectedFromPhone.inject();
	}
	/**
	 * The terms check comes first. The tablet then counts as paired if it is signed in to G+ or
	 * holds a non-empty stored password; otherwise it goes to Waiting to Pair.
	 */
	private void enteredPairingCheck() {
		
		ssid = TBX.getCurrentSSID(ctrlr.context);
		if (!DinamoCoreActivity.termsAccepted(ctrlr.context,false))
			vsmNoTermsAndConditions.inject();
		else {
			log("SSID: " + Base64.encode(ssid));
			if ((ctrlr.isSignedInToGPlus() == false) &&
				(DinamoCoreActivity.getStoredPlainPassword(ctrlr.context).length() <= 0))
				vsmUnpaired.inject();
			else	vsmPaired.inject();
		}
	}

	/**
	 * Called on pairing success, on reaching Connected and in Pop Delay. It restarts both the
	 * transport alternation and the backoff.
	 */
	private void resetDelayParams() {
		transportAttemptCount = 0;
		unconnectedDelayCount = 0;
		nextDelay = 0;
	}
	
	/**
	 * Uses the current nextDelay, then grows it on even entry counts, doubling and capping at
	 * 300000 ms with a stored password or 15000 ms without. Traced from reset with a password, the
	 * waits are 0, 0, 5000, 5000, 10000, 10000, 20000, 20000 and so on. Without a password, the
	 * waits go 10000, 10000, 15000, 15000 and stay at 15000.
	 */
	private void enteredDelay() {
		
		// Any earlier timer is dropped so that only one expiry is live.
		if (delayTimer != null) {
			delayTimer.cancel();
			delayTimer = null;
		}
		
		long thisDelay = nextDelay;
		
		unconnectedDelayCount++;
		
		if ((unconnectedDelayCount & 1) == 0) {
			if (nextDelay == 0) nextDelay = 5000;
			else				nextDelay *= 2;
			
			if (DinamoCoreActivity.getStoredPlainPassword(ctrlr.context).length() > 0) {
				if (nextDelay > (5 * 60000))
					nextDelay = 5 * 60000;
			}
			else {
				if (nextDelay > 15000)
					nextDelay = 15000;
			}
		}
		
		// A zero wait injects the expiry directly, and delayTimer stays null.
		if (thisDelay == 0)
			vsmDelayExpired.inject();
		else {
			delayTimer = new Timer();
			delayTimer.schedule(new TimerTask() {
				
				@Override
				public void run() {
					delayTimerExpired();
				}
			}, thisDelay);
		}
	}
	
	/**
	 * Runs on the timer thread or from Pop Delay. Clearing delayTimer under the lock turns a
	 * second call into a no-op, so the expiry is injected once.
	 */
	private void delayTimerExpired() {
		synchronized (syncObj) {
			if (delayTimer != null) {
				vsmDelayExpired.inject();
				delayTimer.cancel();
				delayTimer = null;
			}
		}
	}
	
	/**
	 * Debounces Wi-Fi changes by cancelling any pending timer and scheduling a new one. A burst of
	 * calls yields one wifiChanged event, 1000 ms after the last call.
	 */
	protected void newWifi() {
		final Timer timer = new Timer();
		synchronized (syncObj) {
			if (newWifiTimer != null)
				newWifiTimer.cancel();
			newWifiTimer = timer;
		}
		timer.schedule(new TimerTask() {
			
			@Override
			public void run() {
				vsmWifiChanged.inject();
				// Cancelling ends this timer's thread. The field is only cleared if no newer call
				// has replaced it.
				timer.cancel();
				synchronized (syncObj) {
					if (newWifiTimer == timer)
						newWifiTimer = null;
				}
			}
		}, 1000);
	}

	/**
	 * themeInfo is only logged. The event leaves the no-terms state or cuts a Delay short.
	 */
	protected void guiStarted(int themeInfo) {
		log("GUI-Started " + themeInfo);
		vsmGuiStarted.inject();
	}

	protected void guiStopped() {
		log("GUI-Stopped");
	}

	protected void start() {
		// Link status is marked down before the start event is sent.
		DinamoCoreActivity.setLinkStatus(false);
		vsmStart.inject();
	}
	
	protected boolean isConnected() {
		// False during Restore, even though the link is up there.
		return getCurrentState() == connectedState;
	}

	protected String getSSID() {
		return ssid;
	}
	
	/**
	 * The fields must be set before the event, because Connect Local's entry handler reads them.
	 */
	protected void reconnectLocally(String host, int port) {
		localHost = host;
		localPort = port;
		vsmReconnectLocally.inject();
	}
	
	/**
	 * str is a Bluetooth address. The event only has an edge from Waiting to Pair.
	 */
	protected void attemptToPairWith(String str) {
		vsmAttemptPairing.inject(str);
	}
	
	protected void restoreMessages(String str) {
		DBG("injecting RestoreMessage event");
		vsmRestore.inject(str);
	}
	
	protected boolean isWaitingToPair() {
		return getCurrentState() == waitingToPairState;
	}
	
	/**
	 * Handles one Bluetooth pairing attempt. resultKnown lets only the first of failedToConnect,
	 * closed or the pair reply inject an outcome event.
	 */
	class PairingConnHandler implements ConnectionHandler {
		
		String					proposedKey;
		String					proposedPasswd;
		String					proposedCryptoBlock;
		BluetoothDevice			proposedBluetoothDevice;
		boolean					resultKnown;
		
		PairingConnHandler(BluetoothDevice btDev) {
			proposedBluetoothDevice = btDev;
		}
		
		public Context getContext() {
			return ctrlr.context;
		}

		public void failedToConnect() {
			DBG("Failed to do Bluetooth Connect");
			if (resultKnown == false) {
				resultKnown = true;
				vsmPairingFailed.inject();
			}
		}
		/**
		 * gotBanner sends through btConn, so it relies on this callback having already set the
		 * connection.
		 */
		public void newConnection(Connection conn) {
			DBG("Connected via Bluetooth");
			btConn = conn;
		}
		public void log(String str) {
		}

		/**
		 * Makes a 64-character random key and password and frames them with a placeholder crypto
		 * block between a backslash line and a ".\n" line. It then sends this as the pair command
		 * with a final argument of 20000.
		 */
		public void gotBanner(int rc, String bannerStr) {
			StringBuffer			sb = new StringBuffer();
			
			proposedKey = TBX.genRandomString(64);
			proposedPasswd = TBX.genRandomString(64);
			DBG("Proposed Key generated");
			DBG("Proposed Passwd generated");
			proposedCryptoBlock = "TO-BE-DONE";
			
			sb.append("\\\n");
			sb.append(proposedKey + "\n");
			sb.append(proposedPasswd + "\n");
			sb.append(proposedCryptoBlock + "\n");
			sb.append(".\n");
			DBG("Bluetooth Banner: " + rc);
			
			btConn.sendCommand("pair", sb.toString(), new ResponseHandler() {
				
				public void result(int rc, String line, NTLPayload payload) {
					DBG("Pairing Result: " + rc);
					// Codes 200 to 399 count as success: the pairing info is saved, a rendezvous
					// host is derived from the key and given to the socket manager, then success
					// is injected. 401 means already paired, and any other code, for example 404,
					// is a failure.
					if ((rc >= 200) && (rc <= 399)) {
						if (resultKnown == false) {
							resultKnown = true;
							DBG("Saving Proposed Key");
							DBG("Saving Proposed Passwd");
							DinamoCoreActivity.savePairingInfo(ctrlr.context,proposedKey,proposedPasswd,
																	proposedCryptoBlock,proposedBluetoothDevice);
							String		host = DinamoCoreActivity.generateHostName(proposedKey);
							
							DBG("TabletCommsStateMachine: SocketManager updated with new host name='" + host + "'");
							ctrlr.socketManager.setRendezvousHost(host);
							vsmPairingSucceeded.inject();
						}
					}
					else if (rc == 401) {
						if (resultKnown == false) {
							resultKnown = true;
							vsmPairedAlready.inject();
						}
					}
					else if (resultKnown == false) {
						resultKnown = true;
						vsmPairingFailed.inject();
					}
					
					// The Bluetooth link is shut down after any reply, whatever the outcome.
					if (btConn != null)
						btConn.shutdown("Finished",false);
				}
			}, 20000);

		}
		
		public void gotReqPayload(String str, String line, NTLPayload payload) {
			DBG("Bluetooth Zoikes got REQ");
		}

		/**
		 * A close before any outcome counts as a failure. After an outcome it only clears btConn.
		 */
		public void closed() {
			DBG("Bluetooth Conn Closed");
			btConn = null;
			if (resultKnown == false) {
				resultKnown = true;
				vsmPairingFailed.inject();
			}
		}
	}
	/**
	 * Replaced on each pairing attempt.
	 */
	PairingConnHandler			pairingConnHandler;
}
