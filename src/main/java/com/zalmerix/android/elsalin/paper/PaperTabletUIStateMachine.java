/*
 * Drives the tablet UI as a machine of named states. The constructor creates the start state and
 * the events that the transition table needs, and buildTabletStateMachine then adds the remaining
 * states, events and transitions. Callers move the machine through the public methods, each of
 * which injects one event. The state that follows depends on the current state, so one call such
 * as cancel() can lead to different places. Entering most states calls newGuiState, which passes
 * the state's name to the launch activity, and setupGuiStateHash builds one GUI object per state
 * by mapping state names to classes in this package.
 */
package com.zalmerix.android.elsalin.paper;

import com.elsalin.core.common.DinamoCoreActivity;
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

public class PaperTabletUIStateMachine extends VisualStateMachine implements UIStateMachine {
	/**
	 * Used by gPlusCheck, which tests pairing through appState.activity, and passed to every GUI
	 * object that setupGuiStateHash creates.
	 */
	AppState appState;
	/**
	 * Taken from appState.launchActivity in the constructor; newGuiState reports each entered
	 * state to it.
	 */
	LaunchActivity activity;

	/**
	 * startState is created in the constructor so that transitions built afterwards can point at
	 * it; the other states are created in buildTabletStateMachine.
	 */
	VisualStateNoArg startState;
    VisualStateNoArg phoneDashboardState;

	VisualStateNoArg chooseStartingState;
	VisualStateNoArg startupInboxTransitionState;
	VisualStateNoArg inboxState;
	VisualStateNoArg inboxToThreadTransitionState;
	VisualStateNoArg threadToInboxTransitionState;
	VisualStateNoArg threadState;
	VisualStateNoArg buildInboxState;
	VisualStateNoArg sendingReplyTransitionState;
	VisualStateNoArg switchingThreadTransitionState;
	VisualStateNoArg sendingNewTransitionState;
    VisualStateNoArg gPlusCheckState;
    VisualStateNoArg gPlusSignInState;
	VisualStateNoArg composeState;
	VisualStateNoArg unsupportedSplashState;
    VisualStateNoArg gPlusWaitForPhoneState;
	VisualStateNoArg showMsgLimitState;

	// Events
	VisualEventWithNoArg vsmPaired;
	VisualEventWithNoArg vsmNotPaired;
	VisualEventWithNoArg vsmPairingDiscarded;
	VisualEventWithNoArg vsmPairingSuccess;
	VisualEventWithNoArg vsmPairingFailed;
	VisualEventWithNoArg vsmServiceStarted;
	VisualEventWithNoArg vsmAppPaused;
	VisualEventWithNoArg vsmAppResumed;
	VisualEventWithNoArg vsmAppResumedWithIntent;
	VisualEventWithNoArg vsmThreadSelected;
	VisualEventWithNoArg vsmThreadSelectedQuick;
	VisualEventWithNoArg vsmReply;
	VisualEventWithNoArg vsmSwitchThread;
	VisualEventWithNoArg vsmTransitionComplete;
	VisualEventWithNoArg vsmCancel;
	VisualEventWithNoArg vsmCancelQuick;
	VisualEventWithNoArg vsmSend;
    VisualEventWithNoArg vsmCompose;
	VisualEventWithNoArg vsmGPlusSignedIn;
	VisualEventWithNoArg vsmGPlusSignedOut;
	VisualEventWithNoArg vsmGPlusIdUnknown;
	VisualEventWithNoArg vsmGPlusIdKnown;
	VisualEventWithNoArg vsmInboxReady;
	VisualEventWithNoArg vsmShowMsgLimit;
    VisualEventWithNoArg vsmStartInInbox;
    VisualEventWithNoArg vsmStartInCompose;
    VisualEventWithNoArg vsmStartInThread;

	/**
	 * Reads the machine's current state, so it reports the entered state's name only if the
	 * machine has already switched to that state when a stateEntered handler runs. Every state
	 * except gPlusCheck calls this on entry.
	 */
	private void newGuiState() {
		activity.enteredNewGuiState(getCurrentState().getName());
	}

	/**
	 * Must run after the constructor has created startState and the events it makes (appPaused,
	 * appResumed, appResumedWithIntent, serviceStarted, switchThread, pairingDiscarded, and the
	 * sign-in and id events), because the transition table below refers to them.
	 */
	private void buildTabletStateMachine() {

		// These states only report their name on entry; what they show comes from the GUI objects
		// that setupGuiStateHash builds for the same names.
		buildInboxState = new VisualStateNoArg(this, "buildInbox", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		chooseStartingState = new VisualStateNoArg(this, "chooseStartingState", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		inboxState = new VisualStateNoArg(this, "inbox", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		threadState = new VisualStateNoArg(this, "thread", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		inboxToThreadTransitionState = new VisualStateNoArg(this, "inboxToThreadTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		threadToInboxTransitionState = new VisualStateNoArg(this, "threadToInboxTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		sendingReplyTransitionState = new VisualStateNoArg(this, "sendingReplyTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		switchingThreadTransitionState = new VisualStateNoArg(this, "switchingThreadTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		sendingNewTransitionState = new VisualStateNoArg(this, "sendingNewTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		composeState = new VisualStateNoArg(this, "compose", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		startupInboxTransitionState = new VisualStateNoArg(this, "startupInboxTransition", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });

        // A pass-through state whose entry does not report to the activity. If the device is
        // paired it immediately injects gPlusIdKnown, which leads to buildInbox; otherwise it
        // injects gPlusIdUnknown, which leads to gPlusSignIn. setupGuiStateHash also skips it, so
        // it has no GUI object.
        gPlusCheckState = new VisualStateNoArg(this, "gPlusCheck", new TransitionHandlerNoArg() {
            public void stateEntered() {
                if (DinamoCoreActivity.isPaired(appState.activity)) vsmGPlusIdKnown.inject();
                else vsmGPlusIdUnknown.inject();
            }
        });
        gPlusSignInState = new VisualStateNoArg(this, "gPlusSignIn", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		showMsgLimitState = new VisualStateNoArg(this, "showMsgLimit", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
        gPlusWaitForPhoneState = new VisualStateNoArg(this, "gPlusWaitForPhone", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });

		// Events
		vsmPairingFailed = addEventWithNoArg("pairingFailed");
		vsmPairingSuccess = addEventWithNoArg("pairingSuccess");
		vsmThreadSelected = addEventWithNoArg("threadSelected");
		vsmThreadSelectedQuick = addEventWithNoArg("threadSelectedQuick");
		vsmReply = addEventWithNoArg("reply");
		vsmTransitionComplete = addEventWithNoArg("transitionComplete");
		// transitionComplete ends every transition state, and the state it leads to depends on
		// which one is current: inboxToThreadTransition goes to thread, and
		// threadToInboxTransition goes to inbox.
		vsmTransitionComplete.setNonQueueable();
		vsmCancel = addEventWithNoArg("cancel");
		vsmCancelQuick = addEventWithNoArg("cancelQuick");
		vsmSend = addEventWithNoArg("send");
		vsmCompose = addEventWithNoArg("compose");
		vsmInboxReady = addEventWithNoArg("inboxReady");
        vsmShowMsgLimit = addEventWithNoArg("showMsgLimit");
        vsmStartInInbox = addEventWithNoArg("startInInbox");
        vsmStartInThread = addEventWithNoArg("startInThread");
        vsmStartInCompose = addEventWithNoArg("startInCompose");

		// Transitions 
		startState.addInboundVector(startupInboxTransitionState, vsmAppPaused);
		startState.addInboundVector(buildInboxState, vsmAppPaused);
        startState.addInboundVector(gPlusSignInState, vsmAppPaused);
        startState.addInboundVector(gPlusWaitForPhoneState, vsmAppPaused);
        // Startup path: serviceStarted moves start to gPlusCheck, which then chooses between
        // buildInbox and sign-in.
        gPlusCheckState.addInboundVector(startState, vsmServiceStarted);
        // Sign-in loop: signing in moves on to waiting for the phone, and signing out goes back.
        // gPlusIdKnown while waiting re-enters gPlusCheck, which tests pairing again.
        gPlusWaitForPhoneState.addInboundVector(gPlusSignInState, vsmGPlusSignedIn);
        gPlusSignInState.addInboundVector(gPlusWaitForPhoneState, vsmGPlusSignedOut);
        gPlusCheckState.addInboundVector(gPlusWaitForPhoneState, vsmGPlusIdKnown);
        gPlusSignInState.addInboundVector(gPlusCheckState, vsmGPlusIdUnknown);
		// Discarding the pairing from buildInbox, inbox, compose or thread goes back through
		// gPlusCheck.
		gPlusCheckState.addInboundVector(buildInboxState, vsmPairingDiscarded);
		gPlusCheckState.addInboundVector(inboxState, vsmPairingDiscarded);
		gPlusCheckState.addInboundVector(composeState, vsmPairingDiscarded);
		gPlusCheckState.addInboundVector(threadState, vsmPairingDiscarded);
		buildInboxState.addInboundVector(gPlusCheckState, vsmGPlusIdKnown);
		// inboxReady moves both buildInbox and showMsgLimit on to chooseStartingState.
		chooseStartingState.addInboundVector(buildInboxState, vsmInboxReady);
		chooseStartingState.addInboundVector(showMsgLimitState, vsmInboxReady);
		// Resuming with an intent from inbox, thread or compose returns to chooseStartingState.
		chooseStartingState.addInboundVector(inboxState, vsmAppResumedWithIntent);
		chooseStartingState.addInboundVector(threadState, vsmAppResumedWithIntent);
		chooseStartingState.addInboundVector(composeState, vsmAppResumedWithIntent);
		// chooseStartingState leaves only through the event injected by startInInbox(),
		// startInCompose(), startInThread() or showMsgLimit().
		startupInboxTransitionState.addInboundVector(chooseStartingState, vsmStartInInbox);
		composeState.addInboundVector(chooseStartingState, vsmStartInCompose);
		threadState.addInboundVector(chooseStartingState, vsmStartInThread);
		showMsgLimitState.addInboundVector(chooseStartingState, vsmShowMsgLimit);

		startupInboxTransitionState.addInboundVector(buildInboxState, vsmInboxReady);
		inboxState.addInboundVector(startupInboxTransitionState, vsmTransitionComplete);
		// Thread flows: switchThread, send and threadSelected each pass through a transition state
		// that returns to thread on transitionComplete, while the Quick variants skip that state.
		// appPaused inside sendingReplyTransition or inboxToThreadTransition also lands in thread.
		switchingThreadTransitionState.addInboundVector(threadState, vsmSwitchThread);
		threadState.addInboundVector(switchingThreadTransitionState, vsmTransitionComplete);
        sendingReplyTransitionState.addInboundVector(threadState, vsmSend);
		threadState.addInboundVector(sendingReplyTransitionState, vsmTransitionComplete);
        threadState.addInboundVector(sendingReplyTransitionState, vsmAppPaused);
        // Self-loops on appResumed and appPaused keep inbox, thread and compose as the current
        // state across a pause and a resume.
        threadState.addInboundVector(threadState, vsmAppResumed);
        threadState.addInboundVector(threadState, vsmAppPaused);
        threadState.addInboundVector(inboxState, vsmThreadSelectedQuick);
        inboxToThreadTransitionState.addInboundVector(inboxState, vsmThreadSelected);
        threadState.addInboundVector(inboxToThreadTransitionState, vsmTransitionComplete);
        // cancel leaves thread through threadToInboxTransition, but from compose it goes straight
        // to inbox.
        threadToInboxTransitionState.addInboundVector(threadState, vsmCancel);
        inboxState.addInboundVector(threadState, vsmCancelQuick);
        inboxState.addInboundVector(threadToInboxTransitionState, vsmTransitionComplete);
        threadState.addInboundVector(inboxToThreadTransitionState, vsmAppPaused);
        inboxState.addInboundVector(threadToInboxTransitionState, vsmAppPaused);
        inboxState.addInboundVector(inboxState, vsmAppResumed);
        inboxState.addInboundVector(inboxState, vsmAppPaused);
        composeState.addInboundVector(composeState, vsmAppResumed);
        composeState.addInboundVector(composeState, vsmAppPaused);
        // Compose flow: compose is entered from inbox, and send goes through sendingNewTransition,
        // which returns to compose on transitionComplete or appPaused.
        composeState.addInboundVector(inboxState, vsmCompose);
		inboxState.addInboundVector(composeState, vsmCancel);
		inboxState.addInboundVector(inboxState, vsmAppResumed);
		sendingNewTransitionState.addInboundVector(composeState, vsmSend);
        composeState.addInboundVector(sendingNewTransitionState, vsmTransitionComplete);
		composeState.addInboundVector(sendingNewTransitionState, vsmAppPaused);
	}
	
	
	private void buildUnsupportedStateMachine() {
		unsupportedSplashState = new VisualStateNoArg(this, "unsupportedSplash", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		unsupportedSplashState.addInboundVector(startState, vsmAppResumed);
	}
	
	// Outbound interface
    @Override
	public void start() { setCurrentState(startState); }

    /**
     * These inject the events that take chooseStartingState to startupInboxTransition, compose or
     * thread; the table gives these events no transition from any other state.
     */
    @Override
    public void startInInbox() { vsmStartInInbox.inject(); }
    @Override
    public void startInCompose() { vsmStartInCompose.inject(); }
    @Override
    public void startInThread() { vsmStartInThread.inject(); }

    @Override
	public void paired() { vsmPaired.inject(); }
    @Override
	public void notPaired() { vsmNotPaired.inject(); }
    
    @Override
	public void pairingSuccess() {
        DBG.write("uCSM", "Pairing Success");
        vsmPairingSuccess.inject();
    }
    @Override
	public void pairingFailed() {
        DBG.write("uCSM", "Pairing Failed");
        vsmPairingFailed.inject();
    }
    /**
     * Sends buildInbox, inbox, compose or thread back to gPlusCheck.
     */
    @Override
	public void pairingDiscarded() { vsmPairingDiscarded.inject(); }

    @Override
	public void switchToReply() { vsmReply.inject(); }
    @Override
	public void appResumed() { vsmAppResumed.inject(); }
    @Override
	public void appResumedWithIntent() { vsmAppResumedWithIntent.inject(); }
    /**
     * Returns the startup and sign-in states to start, keeps inbox, thread and compose where they
     * are, and finishes the sendingReply, inboxToThread, threadToInbox and sendingNew transitions
     * in their target states.
     */
    @Override
	public void appPaused() { vsmAppPaused.inject(); }
    @Override
	public void transitionComplete() { vsmTransitionComplete.inject(); }
    /**
     * From thread this starts threadToInboxTransition; from compose it goes directly to inbox.
     */
    @Override
	public void cancel() { vsmCancel.inject(); }
    @Override
	public void send() { vsmSend.inject(); }
    @Override
	public void signedInToGPlus() { vsmGPlusSignedIn.inject(); }
    @Override
	public void signedOutOfGPlus() { vsmGPlusSignedOut.inject(); }
    /**
     * From gPlusWaitForPhone this enters gPlusCheck. If the device is paired, gPlusCheck's entry
     * handler injects the same event again, which moves the machine on to buildInbox.
     */
    @Override
    public void gPlusIdKnown() { vsmGPlusIdKnown.inject(); }
    /**
     * Moves buildInbox or showMsgLimit on to chooseStartingState.
     */
    @Override
    public void inboxReady() { vsmInboxReady.inject(); }
	
	/**
	 * The order matters: startState and the shared events must exist before
	 * buildTabletStateMachine wires transitions to them.
	 */
	public PaperTabletUIStateMachine(AppState appState) {
		super("uCSM");
		
		this.appState = appState;
		this.activity = appState.launchActivity;
		setDatalogEnabled();
		
		startState = new VisualStateNoArg(this, "start", new TransitionHandlerNoArg() { public void stateEntered() { newGuiState(); } });
		
		// Events
		vsmPaired = addEventWithNoArg("paired");
		vsmNotPaired = addEventWithNoArg("notPaired");
		vsmPairingDiscarded = addEventWithNoArg("pairingDiscarded");
		vsmAppPaused = addEventWithNoArg("appPaused");
		vsmAppResumed = addEventWithNoArg("appResumed");
		vsmAppResumedWithIntent = addEventWithNoArg("appResumedWithIntent");
		vsmServiceStarted = addEventWithNoArg("serviceStarted");
		vsmSwitchThread = addEventWithNoArg("switchThread");
		vsmGPlusSignedIn = addEventWithNoArg("gPlusSignedIn");
		vsmGPlusSignedOut = addEventWithNoArg("gPlusSignedOut");
        vsmGPlusIdUnknown = addEventWithNoArg("gPlusIdUnknown");
        vsmGPlusIdKnown = addEventWithNoArg("gPlusIdKnown");

		// Lifecycle, service-start and sign-in events are marked non-queueable here;
		// transitionComplete is marked the same way in buildTabletStateMachine.
		vsmAppPaused.setNonQueueable();
		vsmAppResumed.setNonQueueable();
		vsmAppResumedWithIntent.setNonQueueable();
		vsmServiceStarted.setNonQueueable();
		vsmGPlusSignedIn.setNonQueueable();
		vsmGPlusSignedOut.setNonQueueable();
        vsmGPlusIdKnown.setNonQueueable();

		buildTabletStateMachine();
        dump();
	}
	
	/**
	 * Maps state names to GUI state constructors; buildGscArr fills it and setupGuiStateHash reads
	 * it.
	 */
	private Hashtable<String, GuiStateConstructor> gscHash = new Hashtable<String, GuiStateConstructor>();
	
	/**
	 * put replaces an earlier entry with the same name, so a repeated buildGscArr only overwrites
	 * entries.
	 */
	private void addGscToHash(GuiStateConstructor gsc) {
		DBG.write("Adding '" + gsc.getName() + "'");
		gscHash.put(gsc.getName(), gsc);
	}
	
	/**
	 * A flat list of pairs: each even index holds a state name, and the next index holds a simple
	 * class name resolved in this class's package. For example, "inbox" becomes
	 * com.zalmerix.android.elsalin.paper.GuiPaperInboxState. The length must stay even.
	 */
	private String namesToClasses[] = {
			"unsupportedSplash", 	"GuiPaperUnsupportedHardwareState",
			"buildInbox", 			"GuiPaperBuildInboxState",
			"chooseStartingState", 	"GuiPaperChooseStartingState",
			"startupInboxTransition", 	"GuiPaperStartupInboxTransitionState",
			"inbox", 				"GuiPaperInboxState",
			"inboxToThreadTransition", 	"GuiPaperInboxToThreadTransitionState",
			"threadToInboxTransition", 	"GuiPaperThreadToInboxTransitionState",
			"thread", 				"GuiPaperThreadState",
			"sendingReplyTransition", 	"GuiPaperSendingReplyTransitionState",
			"sendingNewTransition", 	"GuiPaperSendingNewTransitionState",
            "compose",		 		"GuiPaperComposeState",
            "phoneDashboard",		"GuiPaperPhoneDashboardState",
			"switchingThreadTransition","GuiPaperSwitchingThreadTransitionState",
            "gPlusWaitForPhone",    "GuiPaperWaitForPhoneState",
            "gPlusSignIn", 			"GuiPaperGPlusSignInState",
			"gPlusDashboard", 		"GuiPaperGPlusDashboardState",
			"showMsgLimit", 		"GuiPaperShowMsgLimitState",
	};
	
	private void buildGscArr() {
		// Uses the package of the runtime class, so a subclass in another package would look up
		// its GUI classes there.
		String pfx = this.getClass().getPackage().getName();
		try {
			// A class that fails to load, or an odd array length that pushes namesToClasses[i+1]
			// out of range, lands in the catch. The catch ends the process with exit code -1.
			for (int i = 0; i < namesToClasses.length; i += 2)
				addGscToHash(new GuiStateConstructor(namesToClasses[i], Class.forName(pfx + "." + namesToClasses[i+1])));
		} catch (Throwable t) {
			t.printStackTrace();
			DBG.write("Bang");
			System.exit(-1);
		}
	}

    /**
     * Call after construction. It fills gscHash, then for each registered state except start and
     * gPlusCheck creates its GUI object from appState and the name, and stores it in guiStateHash
     * under that name. A state with no entry in namesToClasses makes gscHash.get return null, and
     * the create call then throws NullPointerException.
     */
    @Override
	public void setupGuiStateHash(Hashtable guiStateHash) {
		buildGscArr();
		Enumeration<String> e = getAllStateNames();
		while (e.hasMoreElements()) {
			String stateName = e.nextElement();
			if (stateName.compareTo("start") != 0 && stateName.compareTo("gPlusCheck") != 0)
				guiStateHash.put(stateName, gscHash.get(stateName).create(appState, stateName));
		}
	}

    /**
     * This is the event that leaves start and enters gPlusCheck.
     */
    @Override
    public void serviceStarted() { vsmServiceStarted.inject(); }

    /**
     * From inbox this starts inboxToThreadTransition.
     */
    @Override
    public void threadSelected() { vsmThreadSelected.inject(); }

    /**
     * From inbox this enters compose.
     */
    @Override
    public void composePressed() { vsmCompose.inject(); }

    @Override
    public void replyPressed() { vsmReply.inject(); }

    /**
     * From chooseStartingState this enters showMsgLimit, which returns to chooseStartingState on
     * inboxReady.
     */
    @Override
    public void showMsgLimit() { vsmShowMsgLimit.inject(); }

}
