/*
 * A state entered with a char argument. Entry runs the char callback, then the base entry, which
 * notifies the owner; exit runs only the optional exit callback. Construction registers the state
 * with its owner, and addInboundVector() links an origin state to this one through the owner.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualStateCharArg extends VisualState implements
		VisualStateExitHandler
{
	private VisualStateMachine			owner;
	private TransitionHandlerCharArgWithExit thWe;
	private TransitionHandlerCharArg th;

	/**
	 * This replaces the base exited(), so the owner's stateExited() is not called on this path.
	 */
	@Override
	public void exited()
	{
		if (thWe != null)
			thWe.stateExited();
	}

	@Override
	public void entered(char arg)
	{
		th.stateEntered(arg);
		super.entered(arg);
	}

	public void addInboundVector(VisualState originState, VisualEventWithCharArg ev)
	{
		owner.addVector(originState, this, ev);
	}

	public VisualStateCharArg(VisualStateMachine owner, String name,
			TransitionHandlerCharArg th, TransitionHandlerCharArgWithExit thWe)
	{
		super(owner, name);
		this.owner = owner;
		this.th = th;
		this.thWe = thWe;
		setExitHandler(this);
		owner.addState(this);
	}

	public VisualStateCharArg(VisualStateMachine owner, String name,
			TransitionHandlerCharArg th)
	{
		this(owner, name, th, null);
	}

	public VisualStateCharArg(VisualStateMachine owner, String name,
			TransitionHandlerCharArgWithExit thWe)
	{
		this(owner, name, thWe, thWe);
	}
}
