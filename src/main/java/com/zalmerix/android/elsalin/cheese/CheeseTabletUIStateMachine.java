/*
 * Drives the tablet UI as a state machine of named states and events, where each transition is
 * wired as target.addInboundVector(source, event) and the public UIStateMachine methods inject the
 * matching event. Each state created here has an entry handler that reports the new state name to
 * the launch activity through newGuiState. start() places the machine in the start state. From
 * there the normal path is serviceStarted, paired, splashComplete, inboxReady and one of the
 * startIn events, ending in inbox, thread or compose. Separately, setupGuiStateHash maps every
 * registered state except start to a GUI state object built from the namesToClasses table.
 */
package com.zalmerix.android.elsalin.cheese;

import com.elsalin.core.ui.UIStateMachine;
import com.melviza.common.DBG;
import com.zalmerix.android.elsalin.AppState;
import com.zalmerix.android.elsalin.GuiStateConstructor;
import com.zalmerix.android.elsalin.LaunchActivity;
import com.zalmerix.android.toolbox.vsm.TransitionHandlerNoArg;
import com.zalmerix.android.toolbox.vsm.VisualEventWithNoArg;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;
import com.zalmerix.android.toolbox.vsm.VisualStateNoArg;

import java.util.Enumeration;
import java.util.Hashtable;

public class CheeseTabletUIStateMachine extends VisualStateMachine implements UIStateMachine {

    @Override
    public void showMsgLimit() {

    }

    @Override
    public void signedInToGPlus() {

    }

    @Override
    public void signedOutOfGPlus() {

    }

    @Override
    public void gPlusIdKnown() {

    }

    /**
     * Called from the entry handlers; it reads getCurrentState, so it reports whatever state the
     * machine holds when the handler runs, and passes that name to
     * LaunchActivity.enteredNewGuiState.
     */
    private void newGuiState()
	{
        activity.enteredNewGuiState(getCurrentState().getName());
	}
	/**
	 * startState is created in the constructor, unsupportedSplashState only in
	 * buildUnsupportedStateMachine, and the rest in buildTabletStateMachine.
	 */
	VisualStateNoArg startState;
	VisualStateNoArg checkPairingOnTabletState;
	VisualStateNoArg waitForPhoneToPairState;
	VisualStateNoArg showMsgLimitState;
	VisualStateNoArg splashState;
	VisualStateNoArg composeState;
	VisualStateNoArg unsupportedSplashState;
	VisualStateNoArg buildInboxState;
	VisualStateNoArg chooseStartingState;
	VisualStateNoArg inboxState;
	VisualStateNoArg threadState;
	VisualStateNoArg switchingThreadTransitionState;
	
	AppState appState;
	LaunchActivity activity;
	
	/**
	 * The nine lifecycle and pairing events are created in the constructor and the rest in
	 * buildTabletStateMachine; each field stays null until its creating call has run.
	 */
	VisualEventWithNoArg vsmPaired;
	VisualEventWithNoArg vsmNotPaired;
	VisualEventWithNoArg vsmPairingDiscarded;
	VisualEventWithNoArg vsmPairingFailed;
	VisualEventWithNoArg vsmPairingSuccess;
	VisualEventWithNoArg vsmAppPaused;
	VisualEventWithNoArg vsmAppResumed;
	VisualEventWithNoArg vsmAppResumedWithIntent;
	VisualEventWithNoArg vsmPhoneAppeared;
	VisualEventWithNoArg vsmPhoneDisappeared;
	VisualEventWithNoArg vsmInboxReady;
	VisualEventWithNoArg vsmThreadSelected;
	VisualEventWithNoArg vsmReply;
	VisualEventWithNoArg vsmCompose;
	VisualEventWithNoArg vsmSwitchThread;
	VisualEventWithNoArg vsmTransitionComplete;
	VisualEventWithNoArg vsmCancel;
	VisualEventWithNoArg vsmSend;
	VisualEventWithNoArg vsmServiceStarted;
	VisualEventWithNoArg vsmSplashComplete;
	VisualEventWithNoArg vsmStartInInbox;
	VisualEventWithNoArg vsmStartInCompose;
	VisualEventWithNoArg vsmStartInThread;
	VisualEventWithNoArg vsmShowMsgLimit;
	
	/**
	 * Creates nine states, fifteen events and all transitions. It reads startState and the
	 * constructor's events, so it must run after those are created, or addInboundVector would
	 * receive nulls.
	 */
	private void buildTabletStateMachine()
	{
		checkPairingOnTabletState = new VisualStateNoArg(this, "checkPairingOnTablet", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
		
		waitForPhoneToPairState = new VisualStateNoArg(this, "waitForPhoneToPair", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
		
		buildInboxState = new VisualStateNoArg(this, "buildInbox", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});

		splashState = new VisualStateNoArg(this, "splash", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
	
		chooseStartingState = new VisualStateNoArg(this, "chooseStartingState", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
	
		inboxState = new VisualStateNoArg(this, "inbox", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
	
		threadState = new VisualStateNoArg(this, "thread", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
		
		switchingThreadTransitionState = new VisualStateNoArg(this, "switchingThreadTransition", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});

		composeState = new VisualStateNoArg(this, "compose", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
	
		// The Event-list....
		vsmPhoneAppeared = addEventWithNoArg("phoneAppeared");
		vsmPhoneDisappeared = addEventWithNoArg("phoneDisappeared");
		vsmInboxReady = addEventWithNoArg("inboxReady");
		vsmCompose = addEventWithNoArg("compose");
		vsmThreadSelected = addEventWithNoArg("threadSelected");
		vsmTransitionComplete = addEventWithNoArg("transitionComplete");
		// This event and the four set in the constructor are the only ones marked non-queueable.
		vsmTransitionComplete.setNonQueueable();
		vsmReply = addEventWithNoArg("reply");
		vsmCancel = addEventWithNoArg("cancel");
		vsmSend = addEventWithNoArg("send");
		vsmSwitchThread = addEventWithNoArg("switchThread");
		vsmSplashComplete = addEventWithNoArg("splashComplete");
		vsmStartInInbox = addEventWithNoArg("startInInbox");
		vsmStartInThread = addEventWithNoArg("startInThread");
		vsmStartInCompose = addEventWithNoArg("startInCompose");
		vsmShowMsgLimit = addEventWithNoArg("showMsgLimit");
		
		// The Inbound Vectors
		startState.addInboundVector(waitForPhoneToPairState, vsmAppPaused);
		startState.addInboundVector(buildInboxState, vsmAppPaused);  // catch all appPaused
		startState.addInboundVector(inboxState, vsmAppPaused);       // catch all appPaused
		
		checkPairingOnTabletState.addInboundVector(startState, vsmServiceStarted);
		checkPairingOnTabletState.addInboundVector(buildInboxState, vsmPairingDiscarded);
		// Pairing check branches: paired goes on to splash, notPaired waits for the phone, and
		// either pairing result from the wait returns to checkPairingOnTablet to check again.
		waitForPhoneToPairState.addInboundVector(checkPairingOnTabletState, vsmNotPaired);        // If NOT paired...
		checkPairingOnTabletState.addInboundVector(waitForPhoneToPairState, vsmPairingFailed);
		checkPairingOnTabletState.addInboundVector(waitForPhoneToPairState, vsmPairingSuccess);

		splashState.addInboundVector(checkPairingOnTabletState, vsmPaired); // Proceed from pairing check to splash
		buildInboxState.addInboundVector(splashState, vsmSplashComplete); // Proceed from splash to inbox building

		// chooseStartingState is reached once the inbox is built, or when the app resumes with an
		// intent in inbox, thread or compose; one of the three startIn events then leaves it.
		chooseStartingState.addInboundVector(buildInboxState, vsmInboxReady); // Proceed from inbox building to decide where to start
		chooseStartingState.addInboundVector(inboxState, vsmAppResumedWithIntent);  // resumed with an intent
		chooseStartingState.addInboundVector(threadState, vsmAppResumedWithIntent);  // resumed with an intent
		chooseStartingState.addInboundVector(composeState, vsmAppResumedWithIntent);  // resumed with an intent
		
		inboxState.addInboundVector(chooseStartingState, vsmStartInInbox); // Proceed from starting state to inbox
		composeState.addInboundVector(chooseStartingState, vsmStartInCompose); // Proceed from starting state to compose
		threadState.addInboundVector(chooseStartingState, vsmStartInThread); // Proceed from starting state to thread
		
		inboxState.addInboundVector(inboxState, vsmAppPaused);		// app paused in inbox
		inboxState.addInboundVector(inboxState, vsmAppResumed);		// app resumed in inbox
		
		// A discarded pairing in buildInbox, inbox, thread or compose sends the machine back to
		// the pairing check.
		checkPairingOnTabletState.addInboundVector(inboxState, vsmPairingDiscarded);
		
		threadState.addInboundVector(inboxState, vsmThreadSelected);  // Show thread
		threadState.addInboundVector(threadState, vsmAppPaused); // Pause while in thread
		threadState.addInboundVector(threadState, vsmAppResumed); // Resume thread
		
		checkPairingOnTabletState.addInboundVector(threadState, vsmPairingDiscarded);
		
		inboxState.addInboundVector(threadState, vsmCancel);  // Back out of thread
		
		composeState.addInboundVector(inboxState, vsmCompose);	// Compose pressed in inbox
		composeState.addInboundVector(composeState, vsmAppResumed); // Resume with no intent in compose
		composeState.addInboundVector(composeState, vsmAppPaused); // Pause while in compose
		
		checkPairingOnTabletState.addInboundVector(composeState, vsmPairingDiscarded);
		
		inboxState.addInboundVector(composeState, vsmCancel); // Cancel write msg
		
		// Switching threads passes through an intermediate state that returns to thread on
		// transitionComplete, and also on appPaused, so a pause mid-switch lands back in thread.
		switchingThreadTransitionState.addInboundVector(threadState, vsmSwitchThread); // Transition...
		threadState.addInboundVector(switchingThreadTransitionState, vsmTransitionComplete); // ...show new thread
		
		threadState.addInboundVector(switchingThreadTransitionState, vsmAppPaused); // Pause while in thread during transition
	}
	
	/**
	 * Builds the single state for unsupported hardware, entered from start on appResumed; it uses
	 * startState and vsmAppResumed, so it also needs the constructor's setup to have run first.
	 */
	private void buildUnsupportedStateMachine() {

		unsupportedSplashState = new VisualStateNoArg(this, "unsupportedSplash", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});
		
		unsupportedSplashState.addInboundVector(startState, vsmAppResumed);
	}
	
	/**
	 * Sets the start state directly rather than through an event; the startup path then advances
	 * as serviceStarted and the pairing events are injected.
	 */
	@Override
	public void start() 
	{
		setCurrentState(startState);		
	}
	
	/**
	 * Leaves chooseStartingState for inbox; the two methods below do the same for compose and
	 * thread.
	 */
	@Override
	public void startInInbox() 
	{
		vsmStartInInbox.inject();
	}

	@Override
	public void startInCompose() 
	{
		vsmStartInCompose.inject();
	}

	@Override
	public void startInThread() 
	{
		vsmStartInThread.inject();
	}

	/**
	 * Moves checkPairingOnTablet on to splash.
	 */
	@Override
	public void paired() 
	{
		vsmPaired.inject();
	}

	@Override
	public void notPaired() 
	{
		vsmNotPaired.inject();
	}
	@Override
	public void pairingSuccess() {
		vsmPairingSuccess.inject();
	}
	
	@Override
	public void pairingFailed() 
	{
		vsmPairingFailed.inject();
	}

	@Override
	public void pairingDiscarded() 
	{
		vsmPairingDiscarded.inject();
	}

	@Override
	public void appResumed() 
	{
		vsmAppResumed.inject();
	}

	@Override
	public void appResumedWithIntent() 
	{
		vsmAppResumedWithIntent.inject();
	}
	
	/**
	 * Leads back to start from waitForPhoneToPair, buildInbox and inbox, and keeps thread, compose
	 * and the thread-switch transition in or returning to thread or compose.
	 */
	@Override
	public void appPaused() 
	{
		vsmAppPaused.inject();
	}

	@Override
	public void switchToReply() 
	{
		
	}
	
	/**
	 * Ends a thread switch, going from switchingThreadTransition to thread.
	 */
	@Override
	public void transitionComplete() {
		vsmTransitionComplete.inject();
	}
	
	/**
	 * Backs out of thread or compose to inbox.
	 */
	@Override
	public void cancel() 
	{		
		vsmCancel.inject();
	}

	@Override
	public void send() 
	{
		vsmSend.inject();
	}
	
	/**
	 * Moves buildInbox on to chooseStartingState.
	 */
	@Override
	public void inboxReady()
	{
		vsmInboxReady.inject();
	}
	
	/**
	 * Creates startState and the nine lifecycle and pairing events before buildTabletStateMachine,
	 * which refers to them.
	 */
	public CheeseTabletUIStateMachine(AppState appState) {
		super("uCSM");
		this.appState = appState;
		activity = appState.launchActivity;
		
		setDatalogEnabled();
		
		// initial state
		startState = new VisualStateNoArg(this, "start", new TransitionHandlerNoArg()
		{
			@Override
			public void stateEntered() { newGuiState(); }
		});

		// The Event-list....
		vsmPaired = addEventWithNoArg("paired");
		vsmNotPaired = addEventWithNoArg("notPaired");
		vsmPairingDiscarded = addEventWithNoArg("pairingDiscarded"); 
		vsmPairingFailed = addEventWithNoArg("pairingFailed");
		vsmPairingSuccess = addEventWithNoArg("pairingSuccess");
		vsmAppPaused = addEventWithNoArg("appPaused");
		vsmAppResumed = addEventWithNoArg("appResumed");
		vsmAppResumedWithIntent = addEventWithNoArg("appResumedWithIntent");
		vsmServiceStarted = addEventWithNoArg("serviceStarted");
		vsmAppPaused.setNonQueueable();
		vsmAppResumed.setNonQueueable();
		vsmAppResumedWithIntent.setNonQueueable();
		vsmServiceStarted.setNonQueueable();
		
		buildTabletStateMachine();
		
		dump(); 
	}
	
	/**
	 * Maps each state name to the constructor for its GUI state; a repeated name keeps only the
	 * last entry, since Hashtable.put replaces it.
	 */
	private Hashtable<String, GuiStateConstructor> gscHash = new Hashtable<String, GuiStateConstructor>();
	private void addGscToHash(GuiStateConstructor gsc)
	{
		DBG.write("Adding '" + gsc.getName() + "'");
		gscHash.put(gsc.getName(), gsc);
	
	}
	
	// Pairs of state name and GUI state class name (within this package)
	private String[] namesToClasses =  
	{
		"unsupportedSplash", "GuiCheeseUnsupportedHardwareState",
		"checkPairingOnTablet", "GuiCheeseCheckPairingOnTabletState",
		"waitForPhoneToPair", "GuiCheeseWaitForPhoneState",
		"splash", "GuiCheeseSplashState",
		"buildInbox", "GuiCheeseBuildInboxState",
		"chooseStartingState", "GuiCheeseChooseStartingState",
		"inbox", "GuiCheeseInboxState",
		"thread", "GuiCheeseThreadState",	
		"switchingThreadTransition", "GuiCheeseSwitchingThreadTransitionState",
		"compose", "GuiCheeseComposeState",
	};
	
	
	/**
	 * namesToClasses holds pairs: a state name at each even index, then a class's simple name, so
	 * the loop steps by two. For example, at i = 2 it registers "checkPairingOnTablet" with the
	 * class pfx + ".GuiCheeseCheckPairingOnTabletState".
	 */
	private void buildGscArr()
	{
		// getClass() gives the runtime class, so the classes are looked up in the package of the
		// actual instance's class.
		String pfx = this.getClass().getPackage().getName();
		// Declared outside the try so the catch can name the pair whose class failed.
		int i = 0;
		try
		{
			for ( i = 0 ; i < namesToClasses.length ; i +=2 )
			{
				addGscToHash(new GuiStateConstructor(namesToClasses[i], Class.forName(pfx + "." + namesToClasses[i + 1])));
			}
		}
		catch ( Throwable t )
		{
			t.printStackTrace();
			DBG.write("Bang when adding: '" + namesToClasses[i] + "' cannot find class: '" + namesToClasses[i + 1] + "'");
			// Any failure ends the process with status -1, so a normal return means every pair was
			// registered.
			System.exit(-1);
		}
	}
	
	/**
	 * Unchecked because the parameter is a raw Hashtable. Names come from getAllStateNames, so
	 * table pairs whose state is not registered on this machine are simply never looked up.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void setupGuiStateHash( Hashtable guiStateHash)
	{
		buildGscArr();
		
		Enumeration<String> e = getAllStateNames();

		while ( e.hasMoreElements() )
		{
			String stateName = e.nextElement();
			
			// start has no GUI state and is skipped; compareTo returns 0 only for an exact match.
			if ( stateName.compareTo("start")  != 0 ) {
				DBG.write("Lookup state '" + stateName + "'");
				
				// Each other registered state must have a table entry; a missing one ends the
				// process with status -1.
				if ( !gscHash.containsKey(stateName) )
				{
					DBG.write("State '" + stateName + "' is missing from the gscHash");
					System.exit(-1);
				}
				
				GuiStateConstructor cons = gscHash.get(stateName);
				
				// A new GUI state is built for each state from its constructor entry, given
				// appState and the state's name.
				guiStateHash.put(stateName, cons.create(appState, stateName));
			}
		}
	}

	/**
	 * Moves start to checkPairingOnTablet, the first step after start().
	 */
	@Override
	public void serviceStarted() 
	{
		vsmServiceStarted.inject();
	}
	
	/**
	 * Opens a thread from inbox.
	 */
	@Override
	public void threadSelected() 
	{
		vsmThreadSelected.inject();
	}

	/**
	 * Opens compose from inbox.
	 */
	@Override
	public void composePressed() 
	{
		vsmCompose.inject();
	}

	@Override
	public void replyPressed() {
		vsmReply.inject();
	}

}
