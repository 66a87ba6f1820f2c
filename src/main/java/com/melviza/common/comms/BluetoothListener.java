/*
 * Accepts incoming RFCOMM connections for one service name and UUID and forwards each one to a
 * local TcpListener. It does this by opening a loopback socket to the listener's port and joining
 * the two sockets with BluetoothShufflePair. enable stores the TcpListener and starts or wakes one
 * ListenerThread, and disable clears it. Both sides read and write tcpLsnr under syncObj. Once the
 * thread has a server socket, it keeps accepting even after disable and closes any connection that
 * arrives while no TcpListener is set.
 */
package com.melviza.common.comms;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;

import com.melviza.common.DBG;

import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

public class BluetoothListener
{
    private static void DBG(String str)
    {
        DBG.write("COMMS-BT", str);    
    }
    
    private BluetoothAdapter btAdapter;
    private boolean enabled;
    private Object syncObj = new Object();
    private BluetoothServerSocket svrSock;
    private TcpListener tcpLsnr;
    private String name;
    private UUID uuid;
    
    /**
     * Starts itself from its constructor; enable creates it once, at the first enable.
     */
    class ListenerThread extends Thread
    {
        ListenerThread()
        {
            start();
        }
        
        public void run()
        {
            // This local server socket lives for the whole thread and is the one the wait
            // condition below checks.
            BluetoothServerSocket svrSock = null;
            TcpListener lsnr = null;
            for (;;)
            {
                synchronized (syncObj)
                {
                    // Sleeps only while there is neither a listener nor an open server socket;
                    // lsnr keeps the listener seen now for the comparison below.
                    while (tcpLsnr == null && svrSock == null)
                    {
                        try
                        {
                            DBG("[" + name + "] Bluetooth Listener goes idle, waiting to be enabled");
                            syncObj.wait();
                        }
                        catch (InterruptedException e)
                        {
                        }
                    }
                    lsnr = tcpLsnr;
                }
                // The server socket is created once and reused for every accept; it is made again
                // only after an accept fails.
                if (svrSock == null)
                {
                    DBG("[" + name + "] #####################################################");
                    // getDefaultAdapter returns null on a device without Bluetooth, and no server
                    // socket can be made while the adapter is off.
                    if (btAdapter != null && btAdapter.isEnabled())
                    {
                        svrSock = null;
                        try
                        {
                            svrSock = btAdapter.listenUsingRfcommWithServiceRecord(name, uuid);
                        }
                        catch (IOException e)
                        {
                        }
                        if (svrSock == null)
                            DBG("[" + name + "] BluetoothListener: Couldn't create server socket");
                        else
                            DBG("[" + name + "] Server Socket Created");
                    }
                }
                if (svrSock == null)
                {
                    DBG("[" + name + "] Zoikes, cannot create a Bluetooth server socket");
                    synchronized (syncObj)
                    {
                        // Clears the listener only if it is still the one this pass saw, so an
                        // enable that came in meanwhile is kept and retried right away; otherwise
                        // the thread goes back to waiting.
                        if (tcpLsnr == lsnr)
                            tcpLsnr = null;
                    }
                }
                else
                {
                    try
                    {
                        DBG("[" + name + "] Waiting for Bluetooth connection, will forward to TcpListenr: " + String.valueOf(tcpLsnr));
                        // accept blocks outside syncObj, so enable and disable are not held up
                        // while it waits.
                        BluetoothSocket btSock = svrSock.accept();
                        DBG("[" + name + "] Bluetooth lsnrSock.accept() fires");
                        synchronized (syncObj)
                        {
                            if (btSock != null)
                            {
                                // A connection that arrives while disabled is closed instead of
                                // forwarded.
                                if (tcpLsnr == null)
                                {
                                    DBG("[" + name + "] No tcpListener, throw it away");
                                    try
                                    {
                                        btSock.close();
                                    }
                                    catch (IOException ioe)
                                    {
                                        DBG("Wow, Bluetooth listener explodes : " + ioe.getMessage());
                                    }
                                }
                                else
                                {
                                    DBG("[" + name + "] ************** New Bluetooth Connection **************");
                                    // Fire up a sprog for this connection, at the other end will be the real ting
                                    Socket tcpSock = null;
                                    try
                                    {
                                        // The Bluetooth socket is closed if the loopback connect
                                        // fails, so it is not left open with no partner.
                                        tcpSock = new Socket("127.0.0.1", tcpLsnr.getPort());
                                    }
                                    catch (IOException ioe)
                                    {
                                        DBG("[" + name + "] Loopback connect failed: " + ioe.getMessage());
                                        try
                                        {
                                            btSock.close();
                                        }
                                        catch (IOException cioe)
                                        {
                                        }
                                    }
                                    // The pair is not stored here; it is given both sockets and
                                    // left to run.
                                    if (tcpSock != null)
                                        new BluetoothShufflePair("COMMS", tcpSock, btSock);
                                }
                            }
                        }
                    }
                    catch (IOException ioe)
                    {
                        synchronized (syncObj)
                        {
                            DBG("[" + name + "] Bluetooth svrSock.accept() or something exploded: " + ioe.getMessage());
                            // Dropping the socket makes the next pass create a new one, as long as
                            // the adapter is still on.
                            svrSock = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Protected, so instances are made through BluetoothListenerFactory, which keeps one per UUID.
     */
    protected BluetoothListener(String name, String uuid)
    {
        this.name = name;
        this.uuid = UUID.fromString(uuid);
        // Is there a bluetooth adapter?
        btAdapter = BluetoothAdapter.getDefaultAdapter();
    }
    
    /**
     * A second enable while a listener is set is logged and ignored; the return value is 0 in
     * every case.
     */
    public int enable(TcpListener tcpLsnr)
    {
        DBG("[" + name + "] BluetoothListener: Enable '" + name + "' '" + uuid + "'");
        synchronized(syncObj)
        {
            if (this.tcpLsnr != null)
                DBG("BluetoothListener: Zoikes, someone trying to reenable");
            else
            {
                this.tcpLsnr = tcpLsnr;
                if (lsnrThread == null)
                    lsnrThread = new ListenerThread();
                else
                    syncObj.notifyAll();
            }
        }
        return 0;
    }
    
    private ListenerThread lsnrThread;

    /**
     * Only clears the listener; the thread and any server socket stay, so later connections are
     * accepted and closed until enable is called again.
     */
    public void disable()
    {
        synchronized(syncObj)
        {
            DBG("[" + name + "] BluetoothListener: Disable");
            tcpLsnr = null;
        }
    }
    
    public static BluetoothListener create(String name, String uuid)
    {
        return BluetoothListenerFactory.createListener(name, uuid);
    }
}
