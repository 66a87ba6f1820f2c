/*
 * A state entered with an int argument. Entry runs the int callback, then the base entry, which
 * notifies the owner; exit runs only the optional exit callback. Construction registers the state
 * with its owner, and addInboundVector() links an origin state to this one through the owner.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualStateIntArg extends VisualState implements
		VisualStateExitHandler
{
	private VisualStateMachine			owner;
	private TransitionHandlerIntArgWithExit thWe;
	private TransitionHandlerIntArg th;

	/**
	 * This replaces the base exited(), so only thWe, if present, is notified on exit.
	 */
	@Override
	public void exited()
	{
		if (thWe != null)
			thWe.stateExited();
	}

	@Override
	public void entered(int arg)
	{
		th.stateEntered(arg);
		super.entered(arg);
	}

	public void addInboundVector(VisualState originState, VisualEventWithIntArg ev)
	{
		owner.addVector(originState, this, ev);
	}

	public VisualStateIntArg(VisualStateMachine owner, String name,
			TransitionHandlerIntArg th, TransitionHandlerIntArgWithExit thWe)
	{
		super(owner, name);
		setExitHandler(this);
		this.owner = owner;
		this.th = th;
		this.thWe = thWe;
		owner.addState(this);
	}

	public VisualStateIntArg(VisualStateMachine owner, String name,
			TransitionHandlerIntArg th)
	{
		this(owner, name, th, null);
	}

	public VisualStateIntArg(VisualStateMachine owner, String name,
			TransitionHandlerIntArgWithExit thWe)
	{
		this(owner, name, thWe, thWe);
	}
}
