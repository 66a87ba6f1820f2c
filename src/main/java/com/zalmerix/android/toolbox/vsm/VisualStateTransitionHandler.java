/*
 * Callback with a single method that is called when a state is entered.
 */
package com.zalmerix.android.toolbox.vsm;

public interface VisualStateTransitionHandler {

	void stateEntered();
}
