/*
 * Callback interface whose stateEntered receives a String argument.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerStringArg {
	void stateEntered(String arg);
}
