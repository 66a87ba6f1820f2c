/*
 * No-argument event; each inject() queues a new copy of it on the owning machine.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualEventWithNoArg extends VisualEvent
{
	VisualEventWithNoArg(VisualStateMachine vsm, String name, int index)
	{
		super(vsm, name, index, true, false, false, false);
	}

	public void inject()
	{
		_inject();
	}
}
