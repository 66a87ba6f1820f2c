/*
 * Edge from a state to its next state that records the triggering event's index and display name
 * when constructed. The index matches that event's queue slot in the machine, and dump reads the
 * name and target.
 */
package com.zalmerix.android.toolbox.vsm;

class VisualVector {

	private int evIndex;
	private String evName;
	private VisualState nextState;
	
	int getEvIndex() {
		return(evIndex);
	}
	
	String getEvName() {
		return(evName);
	}
	
	VisualState getNextState() {
		return(nextState);
	}
	
	VisualVector(VisualEvent ev, VisualState toState) {
		evIndex = ev.getIndex();
		evName = ev.getDisplayName();
		nextState = toState;
	}

	@Override
	public String toString() {
		return "VisualVector [evIndex=" + evIndex + ", evName=" + evName
				+ ", nextState=" + nextState.getName() + "]";
	}
}
