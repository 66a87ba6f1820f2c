/*
 * Copies two input streams to two output streams, left to right and right to left, each on its own
 * thread. When either copier stops, because its input ended or an IO error occurred, it calls
 * shutdown, which runs the subclass's close only once under a lock. setupStreams starts both
 * threads and returns only after each reports it is running.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class StreamShufflePair
{
  private Shuffler  shuffleDown;
  private Shuffler  shuffleUp;
  private Object    syncObj = new Object ();
  private boolean   closeCalled = false;
  private String    dbgPfx;

  StreamShufflePair ( String dbgPfx )
  {
    this.dbgPfx = dbgPfx;
  }

  private void DBG ( String msg )
  {
    DBG.write ( dbgPfx, msg );
  }

  private void shutdown ()
  {
    DBG ( "shutdown() called" );
    synchronized ( syncObj ) {
      if ( closeCalled == false ) {
        closeCalled = true;
        close ();
      }
    }
  }

  public void setupStreams
    ( InputStream iLeft, OutputStream oLeft, InputStream iRight, OutputStream oRight )
  {
    // Each Shuffler constructor starts its thread and blocks until run signals that it is running.
    shuffleUp   = new Shuffler ( "L2R", iLeft,  oRight );
    shuffleDown = new Shuffler ( "R2L", iRight, oLeft  );
  }

  public abstract void close ();

  class Shuffler extends Thread
  {
    private String dir;
    private InputStream iStream;
    private OutputStream oStream;
    private Object _syncObj = new Object ();
    private boolean running; 
    private int total;
    private StringBuffer sb = new StringBuffer ();

    private long dob, idleness, age, lastActivity;
    
    Shuffler ( String dir, InputStream iStream, OutputStream oStream )
    {
      this.dir = "XYZ:" + dir;
      this.iStream = iStream;
      this.oStream = oStream;
      start ();

      synchronized ( _syncObj ) {
        while ( !running ) {
          try {
            _syncObj.wait ();
          } catch ( InterruptedException ie ) {
          }
        }
      }
    }

    /**
     * Computes age since thread start and idle time since the previous read, both in whole
     * seconds, then marks now as the last activity; 2500 ms idle reads as 2.
     */
    private void updateAge ()
    {
      long now = System.currentTimeMillis ();

      age = ( ( now - dob ) / 1000 );
      idleness = ( ( now - lastActivity ) / 1000 );
      lastActivity = System.currentTimeMillis ();
    }
    
    public void run ()
    {
      // Up to 20480 bytes are copied per read.
      byte [] buf = new byte [1024 * 20];
      int rc;
      int rdErr = 0;
      
      dob = System.currentTimeMillis ();

      synchronized ( _syncObj ) {
        running = true;
        DBG ( dir + ": Running" );
        _syncObj.notifyAll ();
      }
      
      lastActivity = System.currentTimeMillis ();
    
      try {
        total = 0;
        while ( true ) {
          rc = iStream.read ( buf );
          updateAge ();
          
          // A negative count marks end of stream; the first is only logged and counted, and the
          // loop ends when a second read also returns it.
          if ( rc < 0 ) {
            DBG ( dir + " Read failure (" + rdErr + ") age " + age + " (" + idleness + ")" );
            rdErr++;
            if ( rdErr > 1 ) {
              if ( rc < 0 ) {
                updateAge ();
                DBG ( dir + ": READ returned " + rc + " age " + age + " (" + idleness + ")" );
              }
              break;
            }
          } else if ( rc == 0 ) {
            DBG ( dir + "Read 0 age " + age + " (" + idleness + ")" );
            continue;
          } else if ( rc > 0 ) {
            // active
  
            if ( total < 50 ) {
              sb.setLength ( 0 );
              for ( int i = 0; i < rc; i++ ) {
                sb.append ( (char) buf [i] );
              }
            }
            
            // Each chunk is flushed at once so the far side gets it without waiting for more data.
            oStream.write ( buf, 0, rc );
            oStream.flush ();
            total += rc;
            DBG ( dir + " Total: " + total + " (" + rc + ") age " + age + " (" + idleness + ")" );
          }
        }
      } catch ( IOException ioe ) {
        updateAge ();
        
        DBG ( dir + ": Broken(0) age " + age + " (" + idleness + ")" );
        DBG ( dir + ": Broken(1)" + ioe.getMessage () );
      }
      
      // Reached on end of stream or IO error; either direction ending closes the whole pair.
      shutdown ();
    }
    
  }; // Shuffler
  
}
