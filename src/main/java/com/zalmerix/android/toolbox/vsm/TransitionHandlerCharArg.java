/*
 * Callback interface whose stateEntered receives a char argument.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerCharArg {
	void stateEntered(char arg);
}
