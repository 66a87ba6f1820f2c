/*
 * A state in the visual state machine holds vectors, each pairing an event with a next state, and
 * may also hold a fallthrough state. processEvents() asks the owner for a queued event matching
 * each vector in turn. On the first match it exits this state, makes the target the owner's
 * current state and enters the target with the event's argument. When a fallthrough state is set,
 * the vectors are skipped and the move to it happens at once.
 */
package com.zalmerix.android.toolbox.vsm;

import com.melviza.common.DBG;
import com.melviza.common.DataLogger;

import java.util.ArrayList;

public class VisualState
{
	private String						dbgPfx	= "XXX";
	private VisualStateMachine			owner;
	private String						name;
	private ArrayList<VisualVector>		vectorsAl;
	private VisualVector[]				vectors;
	private VisualStateExitHandler		exitHandler;
	/**
	 * When this is set, processEvents() moves here without looking at any vector or queued event.
	 */
	private VisualStateNoArg			fallthroughState;

	public void entered()
	{
		owner.stateEntered(this);
	}
	
	public void entered(char arg)
	{
		owner.stateEntered(this, arg);
	}

	public void entered(int arg)
	{
		owner.stateEntered(this, arg);
	}

	public void entered(String arg)
	{
		owner.stateEntered(this, arg);
	}

	public void exited()
	{
		if (null != exitHandler)
			exitHandler.exited();
		owner.stateExited(this);
	}

	VisualVector[] getVectors()
	{
		return vectors;
	}

	VisualState getFallthroughState()
	{
		return fallthroughState;
	}

	/**
	 * Matching is by event index, not object identity, so copies made by inject() still match.
	 */
	boolean respondsToEvent(VisualEvent ev)
	{
		for (int i = 0; i < vectors.length; i++)
		{
			if (vectors[i].getEvIndex() == ev.getIndex())
				return true;
		}
		return false;
	}

	public VisualState processEvents()
	{
		VisualState s = null;
		VisualEvent ev = null;
		if (null == fallthroughState)
		{
			// Vectors are scanned in the order they were added, so the earliest-added vector whose
			// event is queued wins.
			for (int i = 0; i < vectors.length; i++)
			{
				ev = owner.getQueuedEvent(vectors[i].getEvIndex());
				if (null != ev)
				{
					if (DBG.isEnabled())
					{
						String tag;
						if (ev.takesCharArg())
							tag = "(" + ev.getCharArg() + ")";
						else if (ev.takesIntArg())
							tag = "(" + ev.getIntArg() + ")";
						else if (ev.takesStringArg())
							tag = "(" + ev.getStringArg() + ")";
						else
							tag = "()";
						// For example, an event named key carrying char x is logged as ">>>
						// <key(x)>".
						DBG.write(dbgPfx, ">>> <" + ev.getName() + tag + ">");
					}
					s = vectors[i].getNextState();
					break;
				}
			}
			if (s != null && ev != null)
			{
				DBG.write(dbgPfx, "]]] [" + s.getName() + "]");
				if (owner.dataLogEnabled)
				{
					DataLogger.log(dbgPfx, "STATE " + s.getName());
				}
				// This state exits before the owner's current state changes. The casts below
				// require the target to be the state subclass matching the event's argument kind;
				// otherwise a ClassCastException is thrown.
				exited();
				owner.setCurrentState(s);
				if (ev.takesNoArg())
				{
					((VisualStateNoArg) s).entered();
				}
				else if (ev.takesCharArg())
				{
					((VisualStateCharArg) s).entered(ev.getCharArg());
				}
				else if (ev.takesIntArg())
				{
					((VisualStateIntArg) s).entered(ev.getIntArg());
				}
				else if (ev.takesStringArg())
				{
					((VisualStateStringArg) s).entered(ev.getStringArg());
				}
				else
				{
					DBG.write("processEvents(): ignoring");
				}
			}
		}
		else
		{
			// On this path the owner's current state is updated before this state's exit handling
			// runs.
			owner.setCurrentState(fallthroughState);
			exited();
			fallthroughState.entered();
			s = fallthroughState;
			DBG.write(dbgPfx, "]]] [" + s.getName() + "]");
			if (owner.dataLogEnabled)
			{
				DataLogger.log(dbgPfx, "STATE " + s.getName());
			}
		}
		// Null means no queued event matched and the state did not change.
		return s;
	}

	public String getName()
	{
		return name;
	}

	@Override
	public String toString()
	{
		return "VisualState [dbgPfx=" + dbgPfx + ", name=" + name + "]";
	}

	public void addVector(VisualStateNoArg nextState)
	{
		fallthroughState = nextState;
	}

	public void addVector(VisualState nextState, VisualEvent ev)
	{
		VisualVector vv = new VisualVector(ev, nextState);
		vectorsAl.add(vv);
		// The array is rebuilt after every add so processEvents() can scan it directly.
		vectors = vectorsAl.toArray(new VisualVector[0]);
	}

	public VisualState(VisualStateMachine owner, String name)
	{
		vectorsAl = new ArrayList<VisualVector>();
		vectors = new VisualVector[0];
		this.owner = owner;
		this.name = name;
		this.dbgPfx = owner.getDebugPrefix();
	}

	protected void setExitHandler(VisualStateExitHandler eh)
	{
		exitHandler = eh;
	}
}
