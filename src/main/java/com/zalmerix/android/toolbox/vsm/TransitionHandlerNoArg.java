/*
 * Callback interface whose stateEntered takes no argument.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerNoArg {
	void stateEntered();
}
