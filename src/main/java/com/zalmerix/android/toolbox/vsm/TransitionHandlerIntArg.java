/*
 * Callback interface whose stateEntered receives an int argument.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerIntArg {
	void stateEntered(int arg);
}
