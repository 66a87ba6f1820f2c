/*
 * Declares the events a UI state machine accepts: sign-in changes, pairing outcomes, button
 * presses, start modes and app lifecycle changes. Each event is a no-argument method, and one
 * setup call passes in a Hashtable.
 */
package com.elsalin.core.ui;

import java.util.Hashtable;

public interface UIStateMachine {

	/**
	 * The Hashtable is raw, so its key and value types are unchecked; callers and implementations
	 * must agree on what it holds.
	 */
	public void setupGuiStateHash(Hashtable guiStateHash);
	
	public void signedInToGPlus();
	
	public void paired();

	public void notPaired();

	public void cancel();
	
	public void switchToReply();

	public void signedOutOfGPlus();
	
	public void start();
	
	public void gPlusIdKnown();
	
	public void inboxReady();
	
	public void pairingSuccess();
	
	public void pairingFailed();
	
	public void pairingDiscarded();
	
	public void threadSelected();
	
	public void composePressed();
	
	public void replyPressed();
	
	public void send();
	
	public void transitionComplete();

	public void startInCompose();
	
	public void startInInbox();
	
	public void startInThread();
	
	public void serviceStarted();
	
	public void appPaused();
	
	public void appResumed();
	
	public void appResumedWithIntent();
	
	public void showMsgLimit();
}
