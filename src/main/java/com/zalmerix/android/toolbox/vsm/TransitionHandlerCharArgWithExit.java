/*
 * Extends the char entry callback with a stateExited callback.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerCharArgWithExit extends
		TransitionHandlerCharArg {
	void stateExited();
}
