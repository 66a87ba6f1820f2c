/*
 * Extends the int entry callback with a stateExited callback.
 */
package com.zalmerix.android.toolbox.vsm;

public interface TransitionHandlerIntArgWithExit extends TransitionHandlerIntArg {
	void stateExited();
}
