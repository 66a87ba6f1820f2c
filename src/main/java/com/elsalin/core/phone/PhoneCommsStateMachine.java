/*
 * Drives a phone's link to a tablet as a chain of states: a start event disables all listeners, a
 * pairing check follows, then either a pairing wait or enabling listeners, and finally a connected
 * state. Each state's handler calls into the shared PhoneController, and several handlers inject
 * the next event themselves, so checks like pairing or terms acceptance decide the branch taken.
 * Outside callers (the controller, the pairing server, the G+ watcher) only inject events through
 * the protected and public methods. The constructor must build the machine before the G+ watcher
 * is registered, since the watcher injects events that setup creates.
 */
package com.elsalin.core.phone;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.common.GPlusStatusWatcher;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.Base64;
import com.melviza.common.DBG;
import com.melviza.common.TBX;
import com.melviza.common.comms.BluetoothListener;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerNoArg;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerNoArgWithExit;
import com.zalmerix.android.toolbox.vsm.VisualEventWithNoArg;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;
import com.zalmerix.android.toolbox.vsm.VisualStateNoArg;

public class PhoneCommsStateMachine extends VisualStateMachine {
	private PhoneController ctrlr;
	/**
	 * Captured each time pairingCheck is entered, so it stays null until the first check and then
	 * holds the SSID seen at the latest check.
	 */
	private String ssid;
    /**
     * Created lazily on the first entry to waitingForPairing and reused on every later entry. The
     * pairing server below follows the same pattern.
     */
    private BluetoothListener btLsnr;
    private PairingServer pairingServer;
    /**
     * Wall-clock milliseconds of the latest entry to the connected state; it stays 0 until the
     * first connection.
     */
    private long connectTime;
    
    
	private static void DBG(String message)
	{
		DBG.write("pCSM", message);
	}



	/**
	 * Turns G+ sign-in changes into machine events. Sign-in lets waitingForPairing re-run the
	 * pairing check; sign-out sends the paired state back through the disable chain.
	 */
	private GPlusStatusWatcher gPlusWatcher = new GPlusStatusWatcher()
	{

		@Override
		public void gPlusSignedIn(PlusClient plusClient) {
			vsmGPlusSignedIn.inject();
		}

		@Override
		public void gPlusSignedOut() {
			vsmGPlusSignedOut.inject();
		}
		
	};




	VisualStateNoArg
			startState,
			pairingCheckState,
			waitingForPairingState,
			forceDisconnectState,
			pairedState,
			awaitLocalConnectState,
			noTermsAndConditionsState,
			disableListeners1State,
			disableListeners2State,
			disableLocalListenersState,
			enableLocalListenersState,
			enableBluetoothListenerState,
			disableBluetoothListenerState,
			enableListenersState,
			enableListeners2State,
			checkGuiState,
			guiNotRunningState,
			connectedState,
			purgeEventsState
		;
	
	VisualEventWithNoArg
			vsmStart,
			vsmPaired,
			vsmUnpaired,
			vsmPairingSuccess,
			vsmPairingFailure,
			vsmPairingDiscarded,
			vsmTabletConnected,
			vsmTabletDisconnected,
			vsmBluetoothEnabled,
			vsmGuiResumed,
			vsmGuiPaused,
			vsmNoTermsAndConditions,
			vsmGPlusSignedIn,
			vsmGPlusSignedOut
		;
	

	
	/**
	 * Builds every state and event, then wires the vectors. The flow is start, then
	 * disableLocalListeners, disableBluetoothListener, disableListeners1, pairingCheck. From there
	 * the paired branch runs enableListeners, enableBluetoothListener, paired; a tablet connection
	 * then runs disableListeners2, enableLocalListeners, connected. Vectors without an event link
	 * these steps.
	 */
	void setupStateMachine()
	{
		startState = new VisualStateNoArg(this, "start", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
			}
			
		});
		
		pairingCheckState = new VisualStateNoArg(this, "pairingCheck", new TransitionHandlerNoArgWithExit(){

			@Override
			public void stateExited()
			{
				DBG("Exited pairingCheck");	
			}
			
			@Override
			public void stateEntered() {
				// Refreshed before the terms check, so getSSID reflects this attempt even when
				// terms are not accepted.
				ssid = TBX.getCurrentSSID(ctrlr.context);

				// A rejected terms check parks the machine in noTermsAndConditions. It only comes
				// back here on a guiResumed event, giving the user a chance to accept.
				if (!DinamoCoreActivity.termsAccepted(ctrlr.context, true))
				{
					vsmNoTermsAndConditions.inject();
					return;
				}
				// The SSID is Base64-encoded before it goes to the datalog.
				log("SSID: " + Base64.encode(ssid));
				// Paired when signed in to G+ or a password is stored
				if (!ctrlr.isSignedInToGPlus() && DinamoCoreActivity.getStoredPlainPassword(ctrlr.context).length() <= 0)
					vsmUnpaired.inject();
				else
					vsmPaired.inject();
			}
			
		});
		
		waitingForPairingState = new VisualStateNoArg(this, "waitingForPairing", new TransitionHandlerNoArgWithExit(){

			@Override
			public void stateEntered()
			{
				// These are built only once; later entries reuse them, and stateExited disables
				// but keeps them.
				if (pairingServer == null)
				{
		        	pairingServer = new PairingServer(ctrlr);
				}
				
				if (btLsnr == null)
				{
					//Create a ElsaLin Specific Bluetooth Listener
			        btLsnr = BluetoothListener.create(ctrlr.btIdProvider.getRfCommName(), ctrlr.btIdProvider.getServiceUUID());
				}
				
		        pairingServer.enable();
	        
		        // A non-zero return is only logged. The state is still entered, and stateExited
		        // still calls disable on this listener.
		        if (btLsnr.enable(pairingServer.getLsnr()) != 0)
		        {
		        	DBG.write("Failed to create Bluetooth Listener");
		        }
			}

			@Override
			public void stateExited() {
		        // Leaving for any reason shuts down both the Bluetooth listener and the pairing
		        // server, so neither keeps accepting pairing attempts in later states.
		        btLsnr.disable();
		        pairingServer.disable();
			}
			
		});
		
		forceDisconnectState = new VisualStateNoArg(this, "forceDisconnect", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				// Drops all SMS info connections. The event-less vector then returns straight to
				// connected, which resets connectTime.
				ctrlr.smsInfoServer.disconnectAll();
			}
			
		});
		
		pairedState = new VisualStateNoArg(this, "paired", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredPaired();
			}
			
		});

		awaitLocalConnectState = new VisualStateNoArg(this, "Await Local Connect", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				
			}
			
		});

		noTermsAndConditionsState = new VisualStateNoArg(this, "noTermsAndConditions", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {				
			}
			
		});

		disableListeners1State = new VisualStateNoArg(this, "disableListeners1", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredDisableListeners1();
			}
			
		});

		disableListeners2State = new VisualStateNoArg(this, "disableListeners2", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredDisableListeners2();
			}
			
		});

		disableLocalListenersState = new VisualStateNoArg(this, "disableLocalListeners", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				ctrlr.disableLocalListeners();
			}
			
		});

		enableLocalListenersState = new VisualStateNoArg(this, "enableLocalListeners", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				ctrlr.enableLocalListeners();
			}
			
		});

		enableBluetoothListenerState = new VisualStateNoArg(this, "enableBluetoothListener", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				ctrlr.enableBluetoothListener();
			}
			
		});

		disableBluetoothListenerState = new VisualStateNoArg(this, "disableBluetoothListener", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				ctrlr.disableBluetoothListener();
			}
			
		});

		enableListenersState = new VisualStateNoArg(this, "enableListeners", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredEnableListeners();
			}
			
		});

		enableListeners2State = new VisualStateNoArg(this, "enableListeners2", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredEnableListeners2();
			}			
		});

		checkGuiState = new VisualStateNoArg(this, "checkGuiState", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {	
				// Picks the event from the controller's foreground flag rather than waiting for a
				// GUI callback.
				if (ctrlr.guiInFg)
					vsmGuiResumed.inject();
				else
					vsmGuiPaused.inject();
			}
			
		});

		guiNotRunningState = new VisualStateNoArg(this, "guiNotRunning", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {				
			}
			
		});

		connectedState = new VisualStateNoArg(this, "Connected", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				log("Pairing-Info: " + "ABCDEFGHIJKL");
				DinamoCoreActivity.setLinkStatus(true);
				// Stamped on every entry, including re-entry after forceDisconnect.
				connectTime = System.currentTimeMillis();
			}
			
		});

		purgeEventsState = new VisualStateNoArg(this, "Purge Events", new TransitionHandlerNoArg(){

			@Override
			public void stateEntered() {
				enteredPurgeEvents();
			}
			
		});

	
		//Add Events, Commands and Message definitions
		vsmStart = addEventWithNoArg("start");	
		vsmPaired = addEventWithNoArg("paired");	
		vsmUnpaired = addEventWithNoArg("unpaired");	
		vsmTabletConnected = addEventWithNoArg("tabletConnected");	
		vsmTabletDisconnected = addEventWithNoArg("tabletDisconnected");
		// The tablet-disconnect event and the GUI events below are marked non-queueable in the
		// state machine library's sense.
		vsmTabletDisconnected.setNonQueueable();
		vsmBluetoothEnabled = addEventWithNoArg("bluetoothEnabled");
		vsmPairingDiscarded = addEventWithNoArg("pairingDiscarded");
		vsmPairingSuccess = addEventWithNoArg("pairingSuccess");
		vsmPairingFailure = addEventWithNoArg("pairingFailure");		
		vsmNoTermsAndConditions = addEventWithNoArg("noTermsAndConditions");
		vsmGPlusSignedIn = addEventWithNoArg("gPlusSignedIn");
		vsmGPlusSignedOut = addEventWithNoArg("gPlusNotSignedOut");
				
		vsmGuiResumed = addEventWithNoArg("guiResumed");
		vsmGuiResumed.setNonQueueable();
		vsmGuiPaused = addEventWithNoArg("guiPaused");
		vsmGuiPaused.setNonQueueable();
		
		
		//Build State Machine
						
		disableLocalListenersState.addInboundVector(pairedState, vsmPairingDiscarded);
		disableLocalListenersState.addInboundVector(pairedState, vsmGPlusSignedOut);
		
		waitingForPairingState.addInboundVector(pairingCheckState, vsmUnpaired);
		
		pairingCheckState.addInboundVector(waitingForPairingState, vsmPairingSuccess);
		pairingCheckState.addInboundVector(waitingForPairingState, vsmPairingFailure);
		pairingCheckState.addInboundVector(waitingForPairingState, vsmBluetoothEnabled);
		pairingCheckState.addInboundVector(waitingForPairingState, vsmGPlusSignedIn);
		// An event-less vector: the disable chain always lands here, so every restart re-checks
		// terms and pairing.
		pairingCheckState.addInboundVector(disableListeners1State);
		pairingCheckState.addInboundVector(noTermsAndConditionsState, vsmGuiResumed);

		noTermsAndConditionsState.addInboundVector(pairingCheckState, vsmNoTermsAndConditions);
		
		// The paired branch enables the general listeners first, then Bluetooth, before it reaches
		// paired.
		enableListenersState.addInboundVector(pairingCheckState, vsmPaired);

		disableLocalListenersState.addInboundVector(purgeEventsState);
		disableLocalListenersState.addInboundVector(startState, vsmStart);
		disableBluetoothListenerState.addInboundVector(disableLocalListenersState);
		disableListeners1State.addInboundVector(disableBluetoothListenerState);

		// A tablet connection first disables the general listeners and then enables only the local
		// ones before the connected state.
		disableListeners2State.addInboundVector(pairedState, vsmTabletConnected);
		enableLocalListenersState.addInboundVector(disableListeners2State);
		
		connectedState.addInboundVector(forceDisconnectState);
		connectedState.addInboundVector(enableLocalListenersState);

		// Discarding the pairing while connected does not leave connected; forceDisconnect runs
		// and loops back.
		forceDisconnectState.addInboundVector(connectedState, vsmPairingDiscarded);
		
		pairedState.addInboundVector(enableBluetoothListenerState);
		enableBluetoothListenerState.addInboundVector(enableListenersState);

		// A disconnect purges pending events and restarts the full disable-and-check chain through
		// disableLocalListeners.
		purgeEventsState.addInboundVector(connectedState, vsmTabletDisconnected);
		purgeEventsState.addInboundVector(connectedState, vsmTabletDisconnected);
				
		// startState's handler is empty, so selecting it here needs no controller even though
		// ctrlr is not yet assigned.
		setCurrentState(startState);
	}



	private void enteredPaired() {
			
	}

	private void enteredEnableListeners() {
		ctrlr.enableListeners();
	}

	private void enteredEnableListeners2() {
		ctrlr.enableListeners();
	}

	private void enteredDisableListeners1() {
		ctrlr.disableListeners();
	}

	private void enteredDisableListeners2() {
		ctrlr.disableListeners();
	}

	/**
	 * Clears the link status before discarding queued events, so the activity no longer shows a
	 * link while the machine restarts.
	 */
	private void enteredPurgeEvents() {
		DinamoCoreActivity.setLinkStatus(false);
		purgeEvents();
	}

	protected void tabletConnect()
	{
		vsmTabletConnected.inject();
	}
	
	protected void tabletDisconnect()
	{
		vsmTabletDisconnected.inject();
	}
	
	protected void guiStarted()
	{
		log("Gui-Started");
		vsmGuiResumed.inject();
	}
	
	protected void guiStopped()
	{
		log("Gui-Stopped");
		vsmGuiPaused.inject();
	}
	
	protected void start()
	{
		DBG("Starting");
		vsmStart.inject();
		DBG("Started");
	}

	
	/**
	 * Compares state identity, so it is true only while the machine rests in connected itself, not
	 * in the intermediate states leading to it.
	 */
	protected boolean isConnected()
	{
		return getCurrentState() == connectedState;
	}
	
	/**
	 * Returns 0 if no connection has been made yet.
	 */
	protected long getConnectTime()
	{
		return connectTime;
	}
	
	protected String getSSID()
	{
		return ssid;	
	}
	
    //Call backs
    public void pairingSuccess()
    {
    	// The activity is told first, then the event lets waitingForPairing re-run the pairing
    	// check. Success and failure both lead back to the same check.
    	DinamoCoreActivity.pairingSuccess();
    	vsmPairingSuccess.inject();
    }

    public void pairingFailure()
    {
    	DinamoCoreActivity.pairingFailure();
    	vsmPairingFailure.inject();
    }
    
    
    public void bluetoothEnabled()
    {
    	// Injected from outside; in waitingForPairing it triggers a fresh pairing check, so a
    	// newly enabled adapter is picked up.
    	vsmBluetoothEnabled.inject();
    }



	protected PhoneCommsStateMachine(PhoneController ctrlr)
	{
		super("pCSM");
		this.setDatalogEnabled();
		setupStateMachine();
		// Assigned after setup, so no state handler that uses ctrlr may run during
		// setupStateMachine.
		this.ctrlr = ctrlr;
		
		// Registered last, because the watcher injects events that exist only after
		// setupStateMachine.
		ctrlr.addGPlusWatcher(gPlusWatcher);

		DBG("Hello from state machine");
		dump();
	}
}
