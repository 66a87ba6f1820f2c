/*
 * Defines a state whose entry takes a string argument and which registers itself with its machine
 * on construction. Entry calls the handler before the base class's entry logic, and exit reaches
 * the with-exit handler only when one was supplied.
 */
package com.zalmerix.android.toolbox.vsm;

public class VisualStateStringArg extends VisualState implements VisualStateExitHandler {

	private TransitionHandlerStringArg th;
	private TransitionHandlerStringArgWithExit thWe;
	private VisualStateMachine owner;

	public VisualStateStringArg(VisualStateMachine owner, String name, TransitionHandlerStringArg th) {
		this(owner, name, th, null);
	}
		
	public VisualStateStringArg(VisualStateMachine owner, String name, TransitionHandlerStringArgWithExit thWe) {
			this(owner, name, thWe, thWe);
	}
		
	public VisualStateStringArg(VisualStateMachine owner, String name, TransitionHandlerStringArg th, TransitionHandlerStringArgWithExit thWe) {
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
	
	public void entered(String arg) {
		th.stateEntered(arg);
		super.entered(arg);
	}
	
	/**
	 * Only string-argument events can lead here, which keeps the argument type consistent.
	 */
	public void addInboundVector(VisualState origin, VisualEventWithStringArg ev) {
		owner.addVector(origin, this, ev);
	}
}
