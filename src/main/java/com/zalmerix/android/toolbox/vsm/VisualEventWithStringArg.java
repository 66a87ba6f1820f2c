/*
 * String-argument event; each inject(String) queues a new copy holding the value on the owning
 * machine.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualEventWithStringArg extends VisualEvent
{
	VisualEventWithStringArg(VisualStateMachine vsm, String name, int index)
	{
		super(vsm, name, index, false, false, false, true);
	}

	public void inject(String arg)
	{
		_inject(arg);
	}
}
