/*
 * Char-argument event; each inject(char) queues a new copy holding the value on the owning
 * machine.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualEventWithCharArg extends VisualEvent
{
	VisualEventWithCharArg(VisualStateMachine vsm, String name, int index)
	{
		super(vsm, name, index, false, false, true, false);
	}

	public void inject(char arg)
	{
		_inject(arg);
	}
}
