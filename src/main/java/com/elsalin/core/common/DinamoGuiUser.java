/*
 * Receives the events that DinamoCoreActivity's handler dispatches, one method per message key.
 */
package com.elsalin.core.common;

public interface DinamoGuiUser
{
	void serviceStarted();
	void phoneNeedsUpdate();
	void restoreStarted();
	void pairingSuccess();
	void pairingFailure();
	void pairingDiscarded();
	void pairedAlready();
	void linkUp();
	void linkDown();
	void guiRefresh();
	void commsEvent();
}
