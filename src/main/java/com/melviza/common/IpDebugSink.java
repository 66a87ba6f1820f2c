/*
 * Sends formatted debug lines over a TCP connection from its own thread, reconnecting after a
 * 10-second pause whenever the socket fails. write formats and splits text into lines and queues
 * them in a FIFO guarded by syncObj. run drains that queue to the socket and waits for more.
 * connect starts the thread and waits up to 10 seconds for the first connection.
 */
package com.melviza.common;

import android.text.format.DateFormat;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.Date;
import java.util.Vector;

public class IpDebugSink extends Thread implements DBGSink {
	private String				host;
	private int					port;
	private Vector<String>		fifo	= new Vector<String>( );
	private Object				syncObj	= new Object( );
	private OutputStreamWriter	out;
	private Socket				sock;
	private boolean				backlog	= false;
	
	public String getHost( ) {
		return host;
	}
	
	public int getPort( ) {
		return port;
	}
	
	/**
	 * True while no output stream is open, i.e. before connecting and after a socket error.
	 */
	public boolean busted( ) {
		boolean		rc	= true;
		
		if ( out != null ) {
			synchronized ( this ) {
				if ( out != null ) rc = false;
			}
		}
		
		return rc;
	}
	
	public void write( String category, String s ) {
		int			lng = category.length( );
		final String	sp8 = "        ";
		String		pfx;
		String		head;
		int			from, to;
		String		dstr;
		
		/* Right-align the tag name in 8 character space
		 */
		if ( lng < 8 ) {
			// Pads short categories on the left to 8 characters, e.g. NET becomes five spaces then
			// NET; longer ones are used whole.
			pfx	= sp8.substring( lng );
		} else {
			pfx	= "";
		}
		
		head	= pfx + category + ": ";
		
		long now = System.currentTimeMillis( );
		dstr    = DateFormat.format("kk:mm:ss.", new Date(now)).toString( );
		// Milliseconds are zero-padded to three digits, e.g. 7 becomes 007.
		now = now % 1000;
		if (now  < 10) {
			dstr += "00";
		        }
		    else if (now  < 100) {
			dstr += "0";
		        }
		dstr += now;

		head = dstr + " " + head;

		// Splits on newline, falling back to carriage return only when no newline is left; empty
		// segments are skipped, e.g. "x\n\ny" queues x and y.
		for ( from=0; ; from=to+1 ) {
			to	= s.indexOf( '\n', from );
			if ( to < 0 ) {
				to	= s.indexOf( '\r', from );
				if ( to < 0 ) break;
			}
			if ( to != from ) {
				addLine( head + s.substring( from, to ) );
			}
		}
		
		if ( from < s.length( ) ) {
			addLine( head + s.substring( from ) );
		}
	}
	
	private void addLine( String l ) {
		synchronized ( syncObj ) {
			// Once more than 1000 lines are queued, a marker is added and further lines are
			// dropped until run empties the queue and clears backlog.
			if ( !backlog ) {
				fifo.add( l );
				
				if ( fifo.size( ) > 1000 ) {
					fifo.add( "**************** BACKLOG ******************" );
					backlog	= true;
				}
				
				syncObj.notify( );
			}
		}
	}
	
	public void run( ) {
		String					l;
		InetSocketAddress		sockAddr;
		Object					waitObj	= new Object( );
		
		/* Infinite session cycler
		 */
		for ( ; ; ) {
			try {
				/* Get connected...
				 */
				sock			= null;
				out				= null;
				
				sockAddr		= new InetSocketAddress( host, port );
				
				sock			= new Socket( );
				sock.connect( sockAddr );
				
				out				= new OutputStreamWriter( sock.getOutputStream( ) );
				
				// The lock is held while writing, so write callers block during socket output;
				// wait releases it.
				synchronized ( syncObj ) {
					// Wakes connect once the stream exists.
					syncObj.notifyAll( );
				
					while ( true ) {
						while ( fifo.size( ) > 0 ) {
							l	= fifo.elementAt( 0 );
							out.write( l + "\n" );
							fifo.removeElementAt( 0 );
						}
						
						out.flush( );
						
						while ( fifo.size( ) == 0 ) {
							backlog	= false;
							
							try {
								syncObj.wait( );
							} catch ( InterruptedException ie ) {
							}
						}
					}
				}
			} catch ( IOException ioe ) {
				out	= null;
				
				if ( sock != null ) {
					try {
						sock.close( );
					}
					catch ( IOException ce ) {
					}
				}
				
				/* Wait a while before trying to reconnect
				 */
				synchronized ( waitObj ) {
					try {
						waitObj.wait( 10000l );
					}
					catch ( InterruptedException ie ) {
					}
				}
			}
		}
	}
	
	public void connect( ) {
		start( );
		
		synchronized ( syncObj ) {
			if ( out == null ) {
				try {
					syncObj.wait( 10000l );
				} catch ( InterruptedException ie ) {
				}
			}
		}
	}
	
	public void disconnect( ) {
		synchronized ( syncObj ) {
			if ( out != null ) {
				try {
					// Closing the stream makes run's next write throw, which sends it through its
					// reconnect path.
					out.close( );
				}
				catch ( IOException ioe ) {
				}
			}
		}
	}
	
	public IpDebugSink( String hostName, int portNum ) {
		host	= hostName;
		port	= portNum;
	}
}
