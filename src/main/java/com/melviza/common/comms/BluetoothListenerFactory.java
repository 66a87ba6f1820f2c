/*
 * Lazily created singleton that keeps one BluetoothListener per UUID string. A later request with
 * the same UUID returns the existing listener and ignores the name it was given.
 */
package com.melviza.common.comms;

import java.util.Hashtable;

public class BluetoothListenerFactory
{
    private static BluetoothListenerFactory theInstance;
    private static Object syncObj = new Object();
    
    /**
     * Keys are the UUID strings exactly as passed, so two different spellings of the same UUID
     * give two listeners.
     */
    Hashtable<String, BluetoothListener> lsnrHash = new Hashtable<String, BluetoothListener>();
    
    private BluetoothListenerFactory()
    {
    }

    public static BluetoothListenerFactory getInstance()
    {
        synchronized(syncObj)
        {
            if (theInstance == null)
                theInstance = new BluetoothListenerFactory();
        }
        return theInstance;
    }
    
    private BluetoothListener _createListener(String name, String uuid)
    {
        synchronized(syncObj)
        {
            // The check and the put happen under one lock, so concurrent callers cannot create two
            // listeners for one UUID.
            if (!lsnrHash.containsKey(uuid))
                lsnrHash.put(uuid, new BluetoothListener(name, uuid));
        }
        return lsnrHash.get(uuid);
    }
    
    public static BluetoothListener createListener(String name, String uuid)
    {
        BluetoothListenerFactory btlf = BluetoothListenerFactory.getInstance();
        return btlf._createListener(name, uuid);
    }
}
