/*
 * Int-argument event; each inject(int) queues a new copy holding the value on the owning machine.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualEventWithIntArg extends VisualEvent
{
	VisualEventWithIntArg(VisualStateMachine vsm, String name, int index)
	{
		super(vsm, name, index, false, true, false, false);
	}

	public void inject(int arg)
	{
		_inject(arg);
	}
}
