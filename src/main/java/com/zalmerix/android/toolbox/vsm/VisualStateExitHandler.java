/*
 * Callback that VisualState.exited() runs before it notifies the owner.
 */
package com.zalmerix.android.toolbox.vsm;

public interface VisualStateExitHandler
{
	public void exited();
}
