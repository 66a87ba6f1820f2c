/*
 * Extends the String entry callback with a stateExited callback.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerStringArgWithExit extends
		TransitionHandlerStringArg {
	void stateExited();
}
