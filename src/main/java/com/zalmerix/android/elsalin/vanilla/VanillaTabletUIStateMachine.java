/*
 * Drives the tablet UI as a named-state machine. Most public methods of UIStateMachine just inject
 * a matching event, and the transition table wired in the constructor decides which state becomes
 * current. Entering a screen state calls newGuiState, which hands the new state's name to the
 * launch activity. The gPlusCheck state has no screen: on entry it injects gPlusIdKnown or
 * gPlusIdUnknown depending on pairing status. setupGuiStateHash separately builds, by reflection,
 * one GUI-state object per state name from the namesToClasses table. start() must run to put the
 * machine in the start state before events can move it anywhere.
 */
package com.zalmerix.android.elsalin.vanilla;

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

public class VanillaTabletUIStateMachine
        extends VisualStateMachine
        implements UIStateMachine {
    AppState appState;
    LaunchActivity activity;

    VisualStateNoArg unsupportedSplashState;
    VisualStateNoArg buildInboxState;
    VisualStateNoArg chooseStartingState;
    VisualStateNoArg inboxState;
    VisualStateNoArg threadState;
    VisualStateNoArg switchingThreadTransitionState;
    VisualStateNoArg composeState;
    VisualStateNoArg startState;
    VisualStateNoArg gPlusCheckState;
    VisualStateNoArg gPlusSignInState;
    VisualStateNoArg gPlusWaitForPhoneState;
    VisualStateNoArg showMsgLimitState;

    VisualEventWithNoArg vsmPaired;
    VisualEventWithNoArg vsmNotPaired;
    VisualEventWithNoArg vsmPairingDiscarded;
    VisualEventWithNoArg vsmPairingFailed;
    VisualEventWithNoArg vsmPairingSuccess;
    VisualEventWithNoArg vsmAppPaused;
    VisualEventWithNoArg vsmAppResumed;
    VisualEventWithNoArg vsmAppResumedWithIntent;
    VisualEventWithNoArg vsmServiceStarted;
    VisualEventWithNoArg vsmPhoneAppeared;
    VisualEventWithNoArg vsmPhoneDisappeared;
    VisualEventWithNoArg vsmStartInInbox;
    VisualEventWithNoArg vsmStartInThread;
    VisualEventWithNoArg vsmStartInCompose;
    VisualEventWithNoArg vsmGPlusSetup;
    VisualEventWithNoArg vsmGPlusSignedIn;
    VisualEventWithNoArg vsmGPlusSignedOut;
    VisualEventWithNoArg vsmGPlusIdKnown;
    VisualEventWithNoArg vsmGPlusIdUnknown;
    VisualEventWithNoArg vsmInboxReady;
    VisualEventWithNoArg vsmThreadSelected;
    VisualEventWithNoArg vsmCompose;
    VisualEventWithNoArg vsmTransitionComplete;
    VisualEventWithNoArg vsmReply;
    VisualEventWithNoArg vsmCancel;
    VisualEventWithNoArg vsmSend;
    VisualEventWithNoArg vsmSwitchThread;
    VisualEventWithNoArg vsmShowMsgLimit;

    private Hashtable<String, GuiStateConstructor> gscHash
            = new Hashtable<String, GuiStateConstructor>();

    /**
     * Flat list of pairs: each even index holds a state name and the next index holds the simple
     * name of its GUI class, which is resolved in this class's package. For example, "inbox" maps
     * to com.zalmerix.android.elsalin.vanilla.GuiVanillaInboxState. The array must keep an even
     * length, because buildGscArr reads index i + 1 for every even i.
     */
    private String[] namesToClasses = {
            "unsupportedSplash", "GuiVanillaUnsupportedHardwareState",
            "buildInbox", "GuiVanillaBuildInboxState",
            "chooseStartingState", "GuiVanillaChooseStartingState",
            "inbox", "GuiVanillaInboxState",
            "thread", "GuiVanillaThreadState",
            "switchingThreadTransition", "GuiVanillaSwitchingThreadTransitionState",
            "compose", "GuiVanillaComposeState",
            "gPlusSignIn", "GuiVanillaGPlusSignInState",
            "gPlusWaitForPhone", "GuiVanillaWaitForPhoneState",
            "showMsgLimit", "GuiVanillaShowMsgLimitState"
    };

    /**
     * Called from the entry handler of every screen state, so the launch activity learns the name
     * of the state the machine now reports as current.
     */
    private void newGuiState() {
        this.activity.enteredNewGuiState(getCurrentState().getName());
    }


    /**
     * Creates all screen states, the events not made in the constructor, and every transition.
     * Each target.addInboundVector(source, event) call lets event move the machine from source
     * into target. It relies on the constructor having already built startState and the shared
     * events; a null there would break the wiring.
     */
    private void buildTabletStateMachine() {
        buildInboxState = new VisualStateNoArg(this, "buildInbox", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        chooseStartingState = new VisualStateNoArg(this, "chooseStartingState", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        inboxState = new VisualStateNoArg(this, "inbox", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        threadState = new VisualStateNoArg(this, "thread", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        switchingThreadTransitionState = new VisualStateNoArg(this, "switchingThreadTransition", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        composeState = new VisualStateNoArg(this, "compose", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        // Decision state with no GUI: its entry handler immediately re-injects an event, so the
        // machine passes straight on to buildInbox (id known) or gPlusSignIn (id unknown).
        gPlusCheckState = new VisualStateNoArg(this, "gPlusCheck", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                // Pairing status is read from appState.activity, not from the launchActivity field
                // kept by this class.
                if (DinamoCoreActivity.isPaired(appState.activity)) {
                    vsmGPlusIdKnown.inject();
                } else {
                    vsmGPlusIdUnknown.inject();
                }
            }
        });

        gPlusSignInState = new VisualStateNoArg(this, "gPlusSignIn", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        gPlusWaitForPhoneState = new VisualStateNoArg(this, "gPlusWaitForPhone", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        showMsgLimitState = new VisualStateNoArg(this, "showMsgLimit", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });

        //################################################################
        vsmPhoneAppeared = super.addEventWithNoArg("phoneAppeared");
        vsmPhoneDisappeared = super.addEventWithNoArg("phoneDisappeared");
        vsmInboxReady = super.addEventWithNoArg("inboxReady");
        vsmCompose = super.addEventWithNoArg("compose");
        vsmThreadSelected = super.addEventWithNoArg("threadSelected");
        vsmTransitionComplete = super.addEventWithNoArg("transitionComplete");
        // transitionComplete is non-queueable like the app lifecycle events, while the other
        // user-action events created here keep the default behaviour.
        vsmTransitionComplete.setNonQueueable();
        vsmReply = super.addEventWithNoArg("reply");
        vsmCancel = super.addEventWithNoArg("cancel");
        vsmSend = super.addEventWithNoArg("send");
        vsmSwitchThread = super.addEventWithNoArg("switchThread");
        vsmStartInInbox = super.addEventWithNoArg("startInInbox");
        vsmStartInThread = super.addEventWithNoArg("startInThread");
        vsmStartInCompose = super.addEventWithNoArg("startInCompose");
        vsmShowMsgLimit = super.addEventWithNoArg("showMsgLimit");

        //################################################################
        startState.addInboundVector(buildInboxState, vsmAppPaused);
        // Together with the line above, pausing during inbox building, G+ sign-in or waiting for
        // the phone returns the machine to start. The next serviceStarted then re-runs the pairing
        // check from the beginning.
        startState.addInboundVector(gPlusSignInState, vsmAppPaused);
        startState.addInboundVector(gPlusWaitForPhoneState, vsmAppPaused);

        // The two G+ states move back and forth: signing in leads to waiting for the phone, and
        // signing out (see below) returns to sign-in.
        gPlusWaitForPhoneState.addInboundVector(gPlusSignInState, vsmGPlusSignedIn);

        gPlusCheckState.addInboundVector(startState, vsmServiceStarted);
        gPlusSignInState.addInboundVector(gPlusCheckState, vsmGPlusIdUnknown);
        gPlusSignInState.addInboundVector(gPlusWaitForPhoneState, vsmGPlusSignedOut);

        // pairingDiscarded from buildInbox, inbox, thread or compose always goes back through
        // gPlusCheck, so pairing is re-evaluated before any screen is shown again.
        gPlusCheckState.addInboundVector(buildInboxState, vsmPairingDiscarded);
        gPlusCheckState.addInboundVector(gPlusWaitForPhoneState, vsmGPlusIdKnown);

        // gPlusIdKnown is accepted both here (gPlusCheck to buildInbox) and from gPlusWaitForPhone
        // into gPlusCheck. This lets the phone becoming known re-enter the check, which then
        // advances to buildInbox.
        buildInboxState.addInboundVector(gPlusCheckState, vsmGPlusIdKnown);

        // chooseStartingState is a hub. It is reached once the inbox is ready or when the app
        // resumes with an intent from inbox, thread or compose, and it leaves only on
        // startInInbox, startInThread, startInCompose or showMsgLimit.
        chooseStartingState.addInboundVector(buildInboxState, vsmInboxReady);
        chooseStartingState.addInboundVector(inboxState, vsmAppResumedWithIntent);
        chooseStartingState.addInboundVector(threadState, vsmAppResumedWithIntent);
        chooseStartingState.addInboundVector(composeState, vsmAppResumedWithIntent);
        // After the message-limit screen, a further inboxReady event brings the machine back to
        // the hub to pick a starting screen.
        chooseStartingState.addInboundVector(showMsgLimitState, vsmInboxReady);

        showMsgLimitState.addInboundVector(chooseStartingState, vsmShowMsgLimit);

        inboxState.addInboundVector(chooseStartingState, vsmStartInInbox);
        composeState.addInboundVector(chooseStartingState, vsmStartInCompose);
        threadState.addInboundVector(chooseStartingState, vsmStartInThread);

        // Self-vectors keep pause and resume accepted while the user stays on inbox, thread or
        // compose.
        inboxState.addInboundVector(inboxState, vsmAppPaused);
        inboxState.addInboundVector(inboxState, vsmAppResumed);

        gPlusCheckState.addInboundVector(inboxState, vsmPairingDiscarded);
        threadState.addInboundVector(inboxState, vsmThreadSelected);

        threadState.addInboundVector(threadState, vsmAppPaused);
        threadState.addInboundVector(threadState, vsmAppResumed);

        gPlusCheckState.addInboundVector(threadState, vsmPairingDiscarded);

        // Cancel from either thread or compose returns to inbox; compose is reachable only from
        // inbox or from the hub.
        inboxState.addInboundVector(threadState, vsmCancel);

        composeState.addInboundVector(inboxState, vsmCompose);

        composeState.addInboundVector(composeState, vsmAppResumed);
        composeState.addInboundVector(composeState, vsmAppPaused);

        gPlusCheckState.addInboundVector(composeState, vsmPairingDiscarded);
        inboxState.addInboundVector(composeState, vsmCancel);

        // While switching threads the machine waits in a transition state, leaving it on
        // transitionComplete or on appPaused; in both cases it lands back in thread.
        switchingThreadTransitionState.addInboundVector(threadState, vsmSwitchThread);
        threadState.addInboundVector(switchingThreadTransitionState, vsmTransitionComplete);
        threadState.addInboundVector(switchingThreadTransitionState, vsmAppPaused);
    }

    /**
     * Builds a one-state branch: resuming from start leads to the unsupported-hardware splash, and
     * entering the splash reports it like any screen state.
     */
    private void buildUnsupportedStateMachine() {
        unsupportedSplashState = new VisualStateNoArg(this, "unsupportedSplash", new TransitionHandlerNoArg() {
            @Override
            public void stateEntered() {
                newGuiState();
            }
        });
        unsupportedSplashState.addInboundVector(startState, vsmAppResumed);
    }

    @Override
    public void start() {
        // Sets the current state directly rather than through an event, so no source vector is
        // needed to reach start.
        this.setCurrentState(this.startState);
    }

    @Override
    public void startInInbox() {
        this.vsmStartInInbox.inject();
    }

    @Override
    public void startInCompose() {
        this.vsmStartInCompose.inject();
    }

    @Override
    public void startInThread() {
        this.vsmStartInThread.inject();
    }

    @Override
    public void paired() {
        this.vsmPaired.inject();
    }

    @Override
    public void notPaired() {
        this.vsmNotPaired.inject();
    }

    @Override
    public void pairingSuccess() {
        this.vsmPairingSuccess.inject();
    }

    @Override
    public void pairingFailed() {
        this.vsmPairingFailed.inject();
    }

    @Override
    public void pairingDiscarded() {
        this.vsmPairingDiscarded.inject();
    }

    @Override
    public void appResumed() {
        this.vsmAppResumed.inject();
    }

    @Override
    public void appResumedWithIntent() {
        this.vsmAppResumedWithIntent.inject();
    }


    @Override
    public void appPaused() {
        this.vsmAppPaused.inject();
    }

    @Override
    public void switchToReply() {

    }

    @Override
    public void transitionComplete() {
        // The event was made non-queueable in buildTabletStateMachine, and it only has a vector
        // from switchingThreadTransition.
        this.vsmTransitionComplete.inject();
    }

    @Override
    public void cancel() {
        this.vsmCancel.inject();
    }

    @Override
    public void send() {
        this.vsmSend.inject();
    }

    @Override
    public void replyPressed() {
        this.vsmReply.inject();
    }

    @Override
    public void signedInToGPlus() {
        this.vsmGPlusSignedIn.inject();
    }

    @Override
    public void signedOutOfGPlus() {
        this.vsmGPlusSignedOut.inject();
    }


    @Override
    public void gPlusIdKnown() {
        // Injects the same event that gPlusCheck injects itself, which from gPlusWaitForPhone
        // leads back into gPlusCheck.
        this.vsmGPlusIdKnown.inject();
    }

    /**
     * Order matters here: the start state and the shared events must exist before
     * buildTabletStateMachine references them, and dump runs only after the full table is in
     * place.
     */
    public VanillaTabletUIStateMachine(AppState appState) {
        super("uCSM");

        this.appState = appState;
        // The launch activity is captured once, at construction, and newGuiState always reports to
        // this captured instance.
        this.activity = this.appState.launchActivity;


        this.setDatalogEnabled();

        this.startState =
                new VisualStateNoArg(this, "start", new TransitionHandlerNoArg() {
                    @Override
                    public void stateEntered() {
                        newGuiState();
                    }
                });


        //################################################################
        this.vsmPaired = super.addEventWithNoArg("paired");
        this.vsmNotPaired = super.addEventWithNoArg("notPaired");
        this.vsmPairingDiscarded = addEventWithNoArg("pairingDiscarded");
        this.vsmPairingFailed = addEventWithNoArg("pairingFailed");
        this.vsmPairingSuccess = addEventWithNoArg("pairingSuccess");
        this.vsmAppPaused = addEventWithNoArg("appPaused");
        this.vsmAppResumed = addEventWithNoArg("appResumed");
        this.vsmAppResumedWithIntent = addEventWithNoArg("appResumedWithIntent");
        this.vsmServiceStarted = addEventWithNoArg("serviceStarted");
        this.vsmGPlusSetup = addEventWithNoArg("gPlusSetup");
        this.vsmGPlusSignedIn = addEventWithNoArg("gPlusSignedIn");
        this.vsmGPlusSignedOut = addEventWithNoArg("gPlusSignedOut");
        this.vsmGPlusIdKnown = addEventWithNoArg("gPlusIdKnown");
        this.vsmGPlusIdUnknown = addEventWithNoArg("gPlusIdUnknown");

        // These lifecycle and G+ events are flagged non-queueable, unlike the pairing events and
        // gPlusIdUnknown created just above.
        this.vsmAppPaused.setNonQueueable();
        this.vsmAppResumed.setNonQueueable();
        this.vsmAppResumedWithIntent.setNonQueueable();
        this.vsmServiceStarted.setNonQueueable();
        this.vsmGPlusSignedIn.setNonQueueable();
        this.vsmGPlusSignedOut.setNonQueueable();
        this.vsmGPlusIdKnown.setNonQueueable();

        buildTabletStateMachine();

        this.dump();
    }

    private void addGscToHash(GuiStateConstructor gsc) {
        DBG.write("Adding '" + gsc.getName() + "'");
        gscHash.put(gsc.getName(), gsc);
    }

    /**
     * Walks namesToClasses two entries at a time, so the 20 entries give i = 0, 2, ..., 18 and 10
     * constructors. Each class is loaded by full name: the package prefix, a dot, and the simple
     * name.
     */
    private void buildGscArr() {
        String pfx = getClass().getPackage().getName();
        int i = 0;
        try {
            for (i = 0; i < namesToClasses.length; i += 2) {
                addGscToHash(new GuiStateConstructor(
                                namesToClasses[i],
                                Class.forName(pfx + "." + namesToClasses[i + 1])
                        )
                );
            }
        } catch (Throwable t) {
            // i is declared outside the loop, so after a failure it still points at the pair that
            // failed and the log names it. Any Throwable ends the process with status -1.
            t.printStackTrace();
            DBG.write("Bang when adding: '" + namesToClasses[i] +
                    "' cannot find class: '" + namesToClasses[i + 1] + "'");
            System.exit(-1);
        }
    }

    /**
     * Fills the caller's table with a GUI-state object for every state name, created with appState
     * and the state name. start and gPlusCheck are skipped because neither calls newGuiState. Any
     * other state without an entry in namesToClasses stops the process.
     */
    @Override
    public void setupGuiStateHash(Hashtable guiStateHash) {
        // Rebuilds the constructor table on every call; put replaces entries with the same key, so
        // repeated calls leave one constructor per name.
        this.buildGscArr();
        Enumeration<String> e = this.getAllStateNames();
        while (e.hasMoreElements()) {
            String stateName = e.nextElement();

            if (stateName.compareTo("start") == 0) {
                // never needs a GUI aspect
                continue;
            } else if (stateName.compareTo("gPlusCheck") == 0) {
                // never needs a GUI aspect
                continue;
            } else {
                DBG.write("Lookup state '" + stateName + "'");
                if ( ! this.gscHash.containsKey(stateName)) {
                    DBG.write("State '" + stateName + "' is missing from the gscHash");
                    System.exit(-1);
                }
                // Checking containsKey first means get cannot return null here for a missing
                // state; the process has already exited in that case.
                guiStateHash.put(stateName, gscHash.get(stateName).create(appState, stateName));
            }
        }
    }

    @Override
    public void serviceStarted() {
        // serviceStarted moves start into gPlusCheck, which is the usual way the machine leaves
        // start.
        this.vsmServiceStarted.inject();
    }

    @Override
    public void threadSelected() {
        this.vsmThreadSelected.inject();
    }

    @Override
    public void composePressed() {
        this.vsmCompose.inject();
    }

    @Override
    public void inboxReady() {
        this.vsmInboxReady.inject();
    }

    @Override
    public void showMsgLimit() {
        this.vsmShowMsgLimit.inject();
    }


}
