/*
 * Defines a state entered with no argument, which registers itself with its machine when
 * constructed. On entry it calls its handler before the base class's entry logic, and on exit it
 * forwards to the with-exit handler only when one was given.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualStateNoArg extends VisualState implements VisualStateExitHandler {

	private TransitionHandlerNoArg th;
	private TransitionHandlerNoArgWithExit thWe;
	private VisualStateMachine owner;

	public VisualStateNoArg(VisualStateMachine owner, String name, TransitionHandlerNoArg th) {
		this(owner, name, th, null);
	}
		
	public VisualStateNoArg(VisualStateMachine owner, String name, TransitionHandlerNoArgWithExit thWe) {
			// The same object serves as both the entry handler and the exit handler.
			this(owner, name, thWe, thWe);
	}
	
	public VisualStateNoArg(VisualStateMachine owner, String name, TransitionHandlerNoArg th, TransitionHandlerNoArgWithExit thWe) {
		super(owner, name);
		setExitHandler(this);
		this.owner = owner;
		this.th = th;
		this.thWe = thWe;
		owner.addState(this);
	}
	
	public void exited() {
		if (thWe != null) {
			thWe.stateExited();
		}
	}
	
	public void entered() {
		th.stateEntered();
		super.entered();
	}
		
	/**
	 * Adds a vector from origin to this state with no event.
	 */
	public void addInboundVector(VisualState origin) {
		owner.addVector(origin, this);
	}
	
	public void addInboundVector(VisualState origin, VisualEventWithNoArg ev) {
		owner.addVector(origin, this, ev);
	}
}
