/*
 * Runs one background thread that owns a NIO selector and does channel setup, registration and
 * closing on it. Other threads hand work over as small task objects put on a run queue; the
 * selector is woken so the loop runs the queue, and the caller waits until its task is marked
 * complete unless it asked not to. The loop then dispatches ready keys: accepts go to the listener
 * attached to a server channel, finished connects become Connection objects, and read or write
 * readiness goes to the attached Connection or UdpSocket. The constructor returns only after the
 * thread has recorded its id, so later calls can tell whether they already run on it.
 */
package com.melviza.common.comms;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.channels.UnresolvedAddressException;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

public class SocketManager extends Thread
{
  /**
   * Id of the select thread, set at the top of run; inSockMgrThread compares against it to decide
   * whether a task may run inline.
   */
  private long          sockMgrThreadId;
  private boolean       sockMgrThreadStarted;
  /**
   * Guards sockMgrThreadStarted for the start-up handshake between the constructor and run.
   */
  private Object        syncObj = new Object ();

  private Object        rqSyncObj = new Object ();
  /**
   * Pending SocketRunnable tasks, added and drained only while holding rqSyncObj; waiting callers
   * also sleep on that monitor.
   */
  private Vector        runQueue = new Vector ();
  /**
   * Set from any thread by shutdown and read by the loop at the top of each turn, hence volatile.
   */
  private volatile boolean stopped;
  private String        rendezvousHost;

  private Selector selector;

  public SocketManager ( String rendezvousHost )
  {
    super ();

    this.rendezvousHost = rendezvousHost;

    try {
      selector = Selector.open ();
    } catch ( IOException ioe ) {
      DBG ( "Failed to create the selector: " + ioe.getMessage () );
      selector = null;
    }

    start ();

    // Blocks until run has stored its thread id and set the flag; the loop guards against wakeups
    // that come before the flag is true, and interrupts are ignored.
    synchronized ( syncObj ) {
      while ( sockMgrThreadStarted == false ) {
        try {
          syncObj.wait ();
        } catch ( InterruptedException ie ) {
        }
      }
    }
  }

  private static void DBG ( String msg )
  {
    com.melviza.common.DBG.write ( "COMMS", msg );
  }

  /**
   * Ignores null and any close error; closing a channel also cancels its keys with every selector.
   */
  private static void closeChannel ( SelectableChannel chan )
  {
    if ( chan != null ) {
      try {
        chan.close ();
      } catch ( IOException ioe ) {
      }
    }
  }

  /**
   * A task that throws still completes, so its caller is released and this thread goes on.
   */
  private void runToCompletion ( SocketRunnable r )
  {
    try {
      r.run ();
    } catch ( RuntimeException re ) {
      DBG ( "Task failed: " + re );
    }
    r.setComplete ();
  }

  private boolean inSockMgrThread ()
  {
    // Compares thread ids rather than Thread objects; the id only means something once run has
    // stored it, which the constructor waits for.
    return (( Thread.currentThread().getId () == sockMgrThreadId ) ? true : false );
  }

  private void processRunQueue ()
  {
    // Runs every queued task while holding rqSyncObj, so new submitters block on adding until the
    // whole queue has run; tasks are taken from the front, keeping submission order.
    synchronized ( rqSyncObj ) {
      while ( runQueue.size () > 0 ) {
        runToCompletion ( ( SocketRunnable ) runQueue.remove ( 0 ) );
      }
      // Wakes all waiting submitters at once; since the queue was drained under the same lock,
      // each finds its own task complete.
      rqSyncObj.notifyAll ();  // when the run queue is empty
    }
  }

  private void runInMgrThread ( SocketRunnable r )
  {
    runInMgrThread ( r, false );
  }

  private void runInMgrThread ( SocketRunnable r, boolean fireAndForget )
  {
    // On the select thread the task runs at once; queuing it there would never finish, since the
    // waiting caller is the thread that drains the queue.
    if ( inSockMgrThread () == true ) {
      runToCompletion ( r );
    } else {
      synchronized ( rqSyncObj ) {
        runQueue.add ( r );
        // Registering a channel from another thread blocks while select is in progress, so the
        // loop is woken to run the queue on its own thread.
        selector.wakeup ();  // pull select thread out of select
        // wait releases rqSyncObj, letting the select thread take it in processRunQueue;
        // fire-and-forget callers return as soon as the task is queued and the lock is released.
        while ( fireAndForget == false && r.getComplete () == false ) {
          try {
            rqSyncObj.wait ();
          } catch ( InterruptedException ie ) {
          }
        }
      }
    }
  }

  public String getRendezvousHost ()
  {
    return ( rendezvousHost );
  }

  public void setRendezvousHost ( String host )
  {
    rendezvousHost = host;
  }

  /**
   * Publishes its id, then loops: run queued tasks, wait up to 60 s for readiness, run tasks that
   * arrived meanwhile, then dispatch the selected keys.
   */
  public void run ()
  {
    DBG ( "Select thread started" );

    sockMgrThreadId = Thread.currentThread ().getId ();

    synchronized ( syncObj ) {
      sockMgrThreadStarted = true;
      syncObj.notifyAll ();
    }


    try {
      while ( stopped == false ) {
        // Tasks queued before the thread reached select run here; those queued during select run
        // after wakeup makes it return.
        processRunQueue ();

        // The 60 s timeout bounds how long a shutdown request waits, as shutdown does not wake the
        // selector.
        selector.select ( 60000 );
        processRunQueue ();

        for ( int selectPasses = 0; selectPasses < 2; selectPasses++ ) {
          Set selSet = selector.selectedKeys ();

          Iterator selIt = selSet.iterator ();

          while ( selIt.hasNext () ) {
            SelectionKey sKey = ( SelectionKey ) selIt.next ();
            // Keys must be removed by hand; the selector never clears this set, so a key left in
            // it would be handled again on later passes.
            selIt.remove ();
            boolean acceptable, connectable, readable, writable;

            if ( sKey.isValid () == false ) {
              DBG ( "sKey from selector is not valid" );
              continue;
            }

            try {
              acceptable = sKey.isAcceptable ();
              connectable = sKey.isConnectable ();
              readable = sKey.isReadable ();
              writable = sKey.isWritable ();
            } catch ( CancelledKeyException cke ) {
              // A socket closed on another thread cancels its key at any moment.
              DBG ( "sKey from selector was cancelled" );
              continue;
            }

            // Accept, connect and read are exclusive branches, but a readable key still goes on to
            // the writable check, so one key can be read and then written in one pass.
            if ( acceptable == true ) {
              try {
                SocketListener lsnr = ( SocketListener ) sKey.attachment ();
                ServerSocketChannel sockChan = ( ServerSocketChannel ) sKey.channel ();
                // The channel is non-blocking, so it is asked directly; it gives null when the
                // connection has gone before this accept.
                SocketChannel newChan = sockChan.accept ();
                if ( newChan != null ) {
                  lsnr.newSocket ( newChan.socket () );
                }
              } catch ( IOException ioe ) {
                DBG ( "Failed to accept new connection: " + ioe.getMessage () );
              }
              continue;
            } else if ( connectable == true ) {
              DBG ( "A connectable" );
              // On a connecting key the attachment is the ConnectionHandler that Connector.run
              // registered with.
              ConnectionHandler connHandler = ( ConnectionHandler ) sKey.attachment ();

              try {

                SocketChannel sockChan = ( SocketChannel ) sKey.channel ();

                if ( sockChan.isConnectionPending () == true ) {
                  // finishConnect throws if the connect was refused or failed, which leads to the
                  // failure branch below.
                  sockChan.finishConnect ();
                }

                Socket sock = sockChan.socket ();
                new Connection ( this, sock, connHandler );

              } catch ( java.io.IOException ioe ) {
                DBG ( "Failed to connect new connection" );
                // The handler hears of the failure, then the key is cancelled and the channel
                // closed so the selector drops it.
                connHandler.failedToConnect ();
                sKey.cancel ();
                closeChannel ( sKey.channel () );
              }
              continue;
            } else if ( readable == true ) {
              Object obj = sKey.attachment ();

              // Only Connection and UdpSocket attachments are handled; anything else is logged and
              // ignored.
              if ( obj instanceof Connection ) {
                ( ( Connection ) obj ).readPossible ();
              } else if ( obj instanceof UdpSocket ) {
                ( ( UdpSocket ) obj ).readPossible ();
              } else {
                DBG ( "Unhandled readable" );
              }
            }

            if ( writable == true ) {
              Object obj = sKey.attachment ();

              if ( obj instanceof Connection ) {
                ( ( Connection ) obj ).writePossible ();
              } else if ( obj instanceof UdpSocket ) {
                ( ( UdpSocket ) obj ).writePossible ();
              } else {
                DBG ( "Unhandled writable" );
              }
            }
          }
        }  // for
      }
    } catch ( IOException ioe ) {
      // An IOException from select ends the loop and with it the thread.
      DBG ( "IOException in select thread: " + ioe.getMessage () );
    }
  }

  /**
   * Waits for a Connector on the select thread; a null key means the connect failed at once and
   * the handler is told here, while a later asynchronous failure is reported from the select loop
   * instead.
   */
  SelectionKey connect ( ConnectionHandler connHandler, int localPort, String host, int port, boolean ssl )
  {
    Connector c = new Connector ( connHandler, localPort, host, port, ssl );

    runInMgrThread ( c );

    if ( c.selKey == null ) {
      connHandler.failedToConnect ();
    }
    return ( c.selKey );
  }

  /**
   * These overloads pass local port 0, meaning no local bind, and ssl false unless the name says
   * SSL.
   */
  SelectionKey connect ( ConnectionHandler connHandler, String host, int port )
  {
    return ( connect ( connHandler, 0, host, port, false ) );
  }

  SelectionKey connectUsingSSL ( ConnectionHandler connHandler, String host, int port )
  {
    return ( connect ( connHandler, 0, host, port, true ) );
  }

  SelectionKey connect ( ConnectionHandler connHandler, int localPort, String host, int port )
  {
    return ( connect ( connHandler, localPort, host, port, false ) );
  }

  SelectionKey connectUsingSSL ( ConnectionHandler connHandler, int localPort, String host, int port )
  {
    return ( connect ( connHandler, localPort, host, port, true ) );
  }

  /**
   * The port is bound on the calling thread inside the ListenerAdder constructor and only
   * registration waits for the select thread; returns null if bind or register failed.
   */
  public SelectionKey addListener ( SocketListener lsnr, int port )
  {
    ListenerAdder la = new ListenerAdder ( lsnr, port );
    runInMgrThread ( la );
    return ( la.selKey );
  }

  /**
   * Registers an existing server channel for accepts; a null channel gives a null key.
   */
  public SelectionKey addListener ( SocketListener lsnr, ServerSocketChannel sockChan )
  {
    ListenerAdder la = new ListenerAdder ( lsnr, sockChan );
    runInMgrThread ( la );
    return ( la.selKey );
  }

  /**
   * Registers directly from the calling thread without the run queue, for reads only, with the
   * Connection attached; any IOException is swallowed and gives null.
   */
  public SelectionKey addConnection ( Connection conn )
  {
    SelectionKey selKey = null;
    try {
      SocketChannel sockChan = conn.sock.getChannel ();
      sockChan.configureBlocking ( false );
      selKey = sockChan.register ( selector, SelectionKey.OP_READ, conn );
    } catch ( java.io.IOException ioe ) {
    }
    return ( selKey );
  }

  public UdpSocket addUdpSocket ( UdpDataHandler dataHandler, int port )
  {
    return ( addUdpSocket ( dataHandler, port, false ) );
  }

  /**
   * Waits until the UdpSocketAdder has run; returns null when opening, binding or registering
   * failed.
   */
  public UdpSocket addUdpSocket ( UdpDataHandler dataHandler, int port, boolean broadcast )
  {
    DBG ( "Queue up UDP socket addition" );

    UdpSocketAdder usa = new UdpSocketAdder ( dataHandler, port, broadcast );
    runInMgrThread ( usa );

    DBG ( "We have added a UDP socket" );

    return ( usa.udpSocket );
  }

  /**
   * Closing the datagram channel on the select thread also cancels its key.
   */
  public void removeUdpSocket ( UdpSocket udpSocket )
  {
    DatagramChannel dch = udpSocket.getDatagramChannel ();
    SocketManager.SocketRemover sr = new SocketManager.SocketRemover ( dch );
    runInMgrThread ( sr );
  }

  /**
   * Queued fire-and-forget: the caller does not wait, and the change takes effect when the select
   * thread next drains the queue.
   */
  protected void modifySelectionKey ( SelectionKey selKey, boolean read, boolean write, boolean cancel )
  {
    SelectionKeyManipulator skm = new SelectionKeyManipulator ( selKey, read, write, cancel );
    runInMgrThread ( skm, true );
  }

  public void shutdown ()
  {
    // The loop notices this only at the top of its next turn.
    stopped = true;
  }

  /**
   * Tasks for the select thread; runToCompletion sets the complete flag and waiting callers read
   * it, both under rqSyncObj when the task was queued.
   */
  private interface SocketRunnable extends Runnable
  {
    boolean getComplete ();
    void    setComplete ();
  }

  class UdpSocketAdder implements SocketRunnable
  {
    private boolean _complete;

    public void setComplete () { _complete = true; }
    public boolean getComplete () { return ( _complete ); }

    SelectionKey selKey;
    DatagramChannel sockChan;
    UdpSocket udpSocket;
    UdpDataHandler dataHandler;
    int port;
    boolean broadcast;


    /**
     * Binds, switches to non-blocking before register (register rejects a blocking channel), then
     * gives the UdpSocket its own key.
     */
    public void run ()
    {
      DBG ( "Adding a UDP socket in SocketManager on port: " + port );
      try {
        sockChan = DatagramChannel.open ();
        sockChan.socket ().bind ( new InetSocketAddress ( port ) );

        sockChan.configureBlocking ( false );
        udpSocket = new UdpSocket ( SocketManager.this, dataHandler, port, sockChan );
        selKey = sockChan.register ( selector, SelectionKey.OP_READ, udpSocket );
        udpSocket.setSelKey ( selKey );
        sockChan.socket ().setBroadcast ( broadcast );

      } catch ( java.io.IOException ioe ) {
        // Any failure closes the channel and clears udpSocket, which addUdpSocket then returns as
        // null.
        closeChannel ( sockChan );
        sockChan = null;
        udpSocket = null;
        DBG ( "Adding a UDP socket in SocketManager FAILED" );
      }
    }

    UdpSocketAdder ( UdpDataHandler dataHandler, int port, boolean broadcast )
    {
      this.dataHandler = dataHandler;
      this.port = port;
      this.broadcast = broadcast;
    }
  };

  /**
   * This class exists merely to simulate a method
   * call that takes a while to process. All sockets
   * can only be created and destroyed in the Socket
   * Thread
   *
   * @hide
   */
  class ListenerAdder implements SocketRunnable
  {
    private boolean _complete;

    public void setComplete () { _complete = true; }
    public boolean getComplete () { return ( _complete ); }

    SelectionKey selKey;
    SocketListener lsnr;
    ServerSocketChannel sockChan;

    /**
     * A null channel means binding in the constructor failed, so the key stays null.
     */
    public void run ()
    {
      if ( sockChan == null ) {
        selKey = null;
      } else {
        try {
          sockChan.configureBlocking ( false );
          selKey = sockChan.register ( selector, SelectionKey.OP_ACCEPT, lsnr );
        } catch ( java.io.IOException ioe ) {
          selKey = null;
        }
      }
    }

    ListenerAdder ( SocketListener lsnr, int port )
    {
      this.lsnr = lsnr;
      try {
        // Opened and bound on the calling thread; only registration waits for the select thread.
        sockChan = ServerSocketChannel.open ();

        InetSocketAddress sockAddr = new InetSocketAddress ( port );

        ServerSocket srvrSock = sockChan.socket ();
        srvrSock.bind ( sockAddr );

      } catch ( java.io.IOException ioe ) {
        closeChannel ( sockChan );
        sockChan = null;
      }
    }

    ListenerAdder ( SocketListener lsnr, ServerSocketChannel sockChan )
    {
      this.lsnr = lsnr;
      this.sockChan = sockChan;
    }
  };

  /**
   * This class exists merely to simulate a method
   * call that takes a while to process. All sockets
   * can only be created and destroyed in the Socket
   * Thread
   *
   * @hide
   */
  class Connector implements SocketRunnable
  {
    private boolean _complete;

    public void setComplete () { _complete = true; }
    public boolean getComplete () { return ( _complete ); }

    SelectionKey selKey;
    ConnectionHandler connHandler;
    int localPort;
    String host;
    int port;
    boolean ssl;

    public void run ()
    {
      SocketChannel sockChan = null;
      try {
        DBG ( "Connecting to '" + host + "' " + port + (( ssl == true ) ? " using SSL" : "" ) + " (local port: " + localPort + ")" );

        sockChan = SocketChannel.open ();
        sockChan.configureBlocking ( false );

        InetSocketAddress sockAddr;

        if ( ssl == true ) {
          // With SSL the channel connects to a loopback port returned by SSLProxy.create, which is
          // given the real host, port and local port; localPort is not bound on this channel.
          int sslPort = SSLProxy.create ( localPort, host, port );
          sockAddr = new InetSocketAddress ( "127.0.0.1", sslPort );
        } else {
          // Port 0 leaves the choice to the system; only a non-zero port is bound.
          if ( localPort != 0 ) {
            Socket sock = sockChan.socket ();
            InetSocketAddress localSockAddr = new InetSocketAddress ( localPort );
            sock.bind ( localSockAddr );
          }
          sockAddr = new InetSocketAddress ( host, port );
        }

        // A non-blocking connect usually returns false; the key is then registered for OP_CONNECT
        // with the handler attached, and the select loop completes it.
        if ( sockChan.connect ( sockAddr ) == false ) {
          DBG ( "Async Connect" );
          selKey = sockChan.register ( selector, SelectionKey.OP_CONNECT, connHandler );
        } else {
          // An immediate connect skips the selector and hands the socket straight to a Connection,
          // whose key is returned.
          DBG ( "Sync Connect" );
          Socket sock = sockChan.socket ();
          Connection conn = new Connection ( SocketManager.this, sock, connHandler );
          selKey = conn.selKey;
        }
      } catch ( java.io.IOException ioe ) {
        closeChannel ( sockChan );
        selKey = null;
      } catch ( UnresolvedAddressException uae ) {
        DBG ( "Failed to resolve '" + host +"'" );
        closeChannel ( sockChan );
        selKey = null;
      }
    }

    Connector ( ConnectionHandler connHandler, int localPort, String host, int port, boolean ssl )
    {
      this.connHandler = connHandler;
      this.localPort = localPort;
      this.host = host;
      this.port = port;
      this.ssl = ssl;
    }
  };

  class SocketRemover implements SocketRunnable
  {
    private boolean _complete;

    public void setComplete () { _complete = true; }
    public boolean getComplete () { return ( _complete ); }

    SelectableChannel chan;

    public void run ()
    {
      try {
        chan.close ();
      } catch ( IOException ioe ) {
      }
    }

    SocketRemover ( SelectableChannel chan )
    {
      this.chan = chan;
    }
  };

  class SelectionKeyManipulator implements SocketRunnable
  {
    private boolean _complete;

    public void setComplete () { _complete = true; }
    public boolean getComplete () { return ( _complete ); }

    SelectionKey selKey;
    boolean addWrite, addRead, cancel;

    public void run ()
    {
      // Cancel also closes the channel and ignores the read and write flags.
      if ( cancel ) {
        selKey.cancel ();
        try {
          selKey.channel ().close ();
        } catch ( IOException ioe ) {
        }
        return;
      }

      // The result replaces the old interest set rather than adding to it: read and write both
      // true give OP_READ|OP_WRITE (1+4=5), while write alone stops reading.
      int ops = 0;
      ops += ( addWrite == true ? SelectionKey.OP_WRITE : 0 );
      ops += ( addRead  == true ? SelectionKey.OP_READ  : 0 );

      // interestOps on a cancelled key would throw, so such a key is only logged.
      if ( selKey.isValid () == true ) {
        selKey.interestOps ( ops );
      } else {
        DBG ( "NOT modifying a cancelled selKey" );
      }
    }

    SelectionKeyManipulator ( SelectionKey selKey, boolean read, boolean write, boolean cancel )
    {
      this.selKey = selKey;
      this.addWrite = write;
      this.addRead  = read;
      this.cancel   = cancel;
    }
  };

}
