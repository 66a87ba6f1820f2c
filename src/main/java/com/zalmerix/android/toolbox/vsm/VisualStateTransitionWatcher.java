/*
 * Listener told by name of each state entry, with any argument, and of each exit.
 */
package com.zalmerix.android.toolbox.vsm;

public interface VisualStateTransitionWatcher {
	
	void stateEntered(String stateName, String arg);

	void stateEntered(String stateName, int arg);
	void stateEntered(String stateName, char arg);
	void stateEntered(String stateName);

	void stateExited(String stateName);
}
