/*
 * Lists presence states with integer codes and maps codes back to constants; any unknown code
 * gives UNKNOWN.
 */
package com.melviza.common.contacts;

import java.util.HashMap;

/* Online Status types */
	
public enum OnlineState
{
    ONLINE     (2),
    IDLE       (1),
    BUSY       (4),
    INVISIBLE  (3),
    UNKNOWN    (-1),
    OFFLINE    (0);

    private static HashMap<Integer,OnlineState> valueMap = new HashMap<Integer,OnlineState>(6);

    static
    {
        // The static block runs after all constants exist, so every code, including -1, is mapped.
        for (OnlineState status : OnlineState.values())
            valueMap.put(status.value, status);
    }

    public static OnlineState getFromValue(int value)
    {
        OnlineState status = valueMap.get(value);

        if (status == null)
            status = OnlineState.UNKNOWN;

        return status;
    }

    private int value;
    private boolean available;
    private boolean porticoSub;
    
	OnlineState( int value )
    {
    	this.value = value;
    	// True for ONLINE, IDLE and BUSY; false for INVISIBLE (3), OFFLINE and UNKNOWN.
    	this.available = value > 0 && value != 3;
    	// True for every constant except UNKNOWN (-1).
    	this.porticoSub = value >= 0;
    }

    public int getValue()
    {
    	return value;
    }
    
    public boolean isAvailable()
    {
    	return available;
    }
    
    public boolean isPorticoSub()
    {
    	return porticoSub;
    }
}
