package com.zalmerix.android.toolbox.vsm;

/**
 * Event class for visual state machine.
 */
public class VisualEvent
{
	private VisualStateMachine	owner;
	private String				name;
	private String				displayName;
	private int					index;
	private boolean				takesNoArg;
	private boolean				takesIntArg;
	private boolean				takesCharArg;
	private boolean				takesStringArg;
	/**
	 * Copied into every injected event, so changing it on this object affects only events injected
	 * afterwards.
	 */
	private boolean				nonQueueable	= false;

	/*
	 * Holds the value of an "int" argument (if event accepts one).
	 */
	private int					intArg;

	/*
	 * Holds the value of a "char" argument (if event accepts one).
	 */
	private char				charArg;

	/*
	 * Holds the value of a "string" argument (if event accepts one).
	 */
	private String				stringArg;

	VisualStateMachine getOwner()
	{
		return owner;
	}

	int getIndex()
	{
		return index;
	}

	/**
	 * Used by the copy constructors; on the object that inject() is called on, the argument fields
	 * keep their default values.
	 */
	void _setIntArg(int arg)
	{
		intArg = arg;
	}

	void _setCharArg(char arg)
	{
		charArg = arg;
	}

	void _setStringArg(String arg)
	{
		stringArg = arg;
	}

	/**
	 * Retrieve integer argument of a previously queued event, so long as this
	 * event takes an integer argument.
	 * 
	 * @return int
	 */
	public int getIntArg()
	{
		// Meaningful only on a queued copy; on the object inject() was called on it stays 0,
		// because the value is stored only in the copy.
		return intArg;
	}

	/**
	 * Retrieve char argument of a previously queued event, so long as this
	 * event takes a char argument.
	 * 
	 * @return char
	 */
	public char getCharArg()
	{
		return charArg;
	}

	/**
	 * Retrieve string argument of a previously queued event, so long as this
	 * event takes a string argument.
	 * 
	 * @return String
	 */
	public String getStringArg()
	{
		return stringArg;
	}

	/**
	 * Returns shortname of event.
	 * 
	 * @return String
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * Returns name followed by its argument type, e.g. "name(int)".
	 * 
	 * @return String
	 */
	public String getDisplayName()
	{
		return displayName;
	}

	/**
	 * Indicates whether this event takes no argument.
	 * 
	 * @return boolean
	 */
	public boolean takesNoArg()
	{
		return takesNoArg;
	}

	/**
	 * Indicates whether this event takes an integer argument.
	 * 
	 * @return boolean
	 */
	public boolean takesIntArg()
	{
		return takesIntArg;
	}

	/**
	 * Indicates whether this event takes a char argument.
	 * 
	 * @return boolean
	 */
	public boolean takesCharArg()
	{
		return takesCharArg;
	}

	/**
	 * Indicates whether this event takes a String argument.
	 * 
	 * @return boolean
	 */
	public boolean takesStringArg()
	{
		return takesStringArg;
	}

	/**
	 * Allows user to set an event as "non-queueable".
	 * 
	 * @param state
	 */
	public void setNonQueueable(boolean state)
	{
		nonQueueable = state;
	}

	/**
	 * Makes the event "non-queueable".
	 */
	public void setNonQueueable()
	{
		setNonQueueable(true);
	}

	/**
	 * Indicates whether the event is "non-queueable".
	 * 
	 * @return boolean
	 */
	public boolean getNonQueueable()
	{
		return nonQueueable;
	}

	/**
	 * Package-private constructor; the flags select which argument type the
	 * event takes.
	 */
	VisualEvent(VisualStateMachine vsm, String name, int index, boolean takesNoArg, boolean takesIntArg,
			boolean takesCharArg, boolean takesStringArg)
	{
		// Exactly one flag should be true: displayName comes from the last true flag checked
		// (string over char, int and none), and stays null if none is.
		this.owner = vsm;
		this.name = name;
		this.index = index;
		this.takesNoArg = takesNoArg;
		if (this.takesNoArg)
			this.displayName = name + "()";
		this.takesIntArg = takesIntArg;
		if (this.takesIntArg)
			this.displayName = name + "(int)";
		this.takesCharArg = takesCharArg;
		if (this.takesCharArg)
			this.displayName = name + "(char)";
		this.takesStringArg = takesStringArg;
		if (this.takesStringArg)
			this.displayName = name + "(string)";
	}

	/*
	 * Copy constructor, only for use by inject() (see below).
	 */
	private VisualEvent(VisualEvent evSource)
	{
		// The copy's argument type comes from which constructor is used, not from evSource's
		// flags; owner, name, index and the non-queueable setting are carried over.
		this(evSource.getOwner(), evSource.getName(), evSource.getIndex(), true, false, false, false);
		setNonQueueable(evSource.getNonQueueable());
	}

	/*
	 * Copy constructor with integer argument, only for use by inject() (see
	 * below).
	 */
	private VisualEvent(VisualEvent evSource, int arg)
	{
		this(evSource.getOwner(), evSource.getName(), evSource.getIndex(), false, true, false, false);
		setNonQueueable(evSource.getNonQueueable());
		_setIntArg(arg);
	}

	/*
	 * Copy constructor with char argument, only for use by inject() (see
	 * below).
	 */
	private VisualEvent(VisualEvent evSource, char arg)
	{
		this(evSource.getOwner(), evSource.getName(), evSource.getIndex(), false, false, true, false);
		setNonQueueable(evSource.getNonQueueable());
		_setCharArg(arg);
	}

	/*
	 * Copy constructor with string argument, only for use by inject() (see
	 * below).
	 */
	private VisualEvent(VisualEvent evSource, String arg)
	{
		this(evSource.getOwner(), evSource.getName(), evSource.getIndex(), false, false, false, true);
		setNonQueueable(evSource.getNonQueueable());
		_setStringArg(arg);
	}

	/*
	 * Inject the new event into the queue of its owning VSM.
	 */
	private void inject(VisualEvent newEv)
	{
		// This is always this event's owner, since every copy takes its owner from its source.
		VisualStateMachine vsm = newEv.getOwner();
		vsm.queueEvent(newEv);
	}

	/*
	 * Allocates a new VisualEvent copied from this one, on which it then
	 * calls inject().
	 */
	void _inject()
	{
		// A fresh object per injection keeps each queued event's argument separate; these methods
		// never queue this object itself.
		VisualEvent newEv = new VisualEvent(this);
		inject(newEv);
	}

	/*
	 * As for _inject(), but creates/injects an event with an integer argument.
	 */
	void _inject(int arg)
	{
		VisualEvent newEv = new VisualEvent(this, arg);
		inject(newEv);
	}

	/*
	 * As for _inject(), but creates/injects an event with a char argument.
	 */
	void _inject(char arg)
	{
		VisualEvent newEv = new VisualEvent(this, arg);
		inject(newEv);
	}

	/*
	 * As for _inject(), but creates/injects an event with a string argument.
	 */
	void _inject(String arg)
	{
		VisualEvent newEv = new VisualEvent(this, arg);
		inject(newEv);
	}

	@Override
	public String toString()
	{
		return "VisualEvent [name=" + name + ", displayName=" + displayName
				+ ", index=" + index + ", takesNoArg=" + takesNoArg
				+ ", takesIntArg=" + takesIntArg + ", takesCharArg="
				+ takesCharArg + ", takesStringArg=" + takesStringArg
				+ ", nonQueueable=" + nonQueueable + ", intArg=" + intArg
				+ ", charArg=" + charArg + ", stringArg=" + stringArg + "]";
	}
}
