/*
 * Relays bytes both ways between two connected sockets through the base class's copier threads,
 * and closes both sockets when asked.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class SocketShufflePair extends StreamShufflePair
{
  private Socket    leftSock;
  private Socket    rightSock;
  private String    dbgPfx;
  private boolean   busted;
  private Object    syncObj = new Object ();

  public SocketShufflePair ( String dbgPfx, Socket left, Socket right )
  {
    super ( dbgPfx );
    this.dbgPfx = dbgPfx;
    leftSock = left;
    rightSock = right;

    // Getting any of the four streams can throw; then no copier starts and the pair is marked
    // broken.
    try {
      InputStream iLeft   = left.getInputStream ();
      OutputStream oLeft  = left.getOutputStream ();
      InputStream iRight  = right.getInputStream ();
      OutputStream oRight = right.getOutputStream ();

      DBG.write ( dbgPfx, " LEFT: " + iLeft + "--->" + oRight );
      DBG.write ( dbgPfx, "RIGHT: " + oLeft + "<---" + iRight );

      setupStreams ( iLeft, oLeft, iRight, oRight );

    } catch ( IOException ioe ) {
      busted = true;
    }
  }

  public boolean isBroken ()
  {
    synchronized ( syncObj ) {
      return ( busted );
    }
  }

  public void close ()
  {
    DBG.write ( dbgPfx, "close() called from somewhere" );
    synchronized ( syncObj ) {
      // Null sockets mean close already ran, so a repeat call returns at once.
      if ( leftSock == null || rightSock == null ) {
        return;
      }
      try {
        DBG.write ( dbgPfx, "close leftSock" );
        // Each close is tried on its own so a failure on one does not keep the other open.
        leftSock.close ();
      } catch ( IOException ioe ) {
      }
      try {
        DBG.write ( dbgPfx, "close rightSock" );
        rightSock.close ();
      } catch ( IOException ioe ) {
      }
      rightSock = null;
      leftSock = null;
      busted = true;

      DBG.write ( dbgPfx, "All closes complete" );
    }
  }
}
