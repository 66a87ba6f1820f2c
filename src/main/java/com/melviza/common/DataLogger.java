/*
 * Buffers timestamped log lines in memory, has a background writer thread roll them into private
 * app files, and has an uploader thread POST finished files to a server. Callers reach a lazily
 * created shared instance through the static log, flush and shutdown methods. Lines wait in a
 * shared Vector guarded by syncObj, which the writer also waits on. Files are written under an
 * underscore-prefixed name and renamed without the underscore when closed, which is what marks
 * them ready for the uploader. initFromService must supply a Context and start the writer before
 * anything reaches disk; init alone only queues lines.
 */
package com.melviza.common;

import android.content.Context;
import android.util.Log;

import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;

public class DataLogger {
	public final static String				DISCRETE_USER_ACTION	= "DiscreteUserAction";
	
	
	/**
	 * Runs once per start. It scans the files directory for closed log files and sends each with a
	 * shared header block. On exit it clears the uploader field so the next file rotation can
	 * start a fresh pass.
	 */
	private final class Uploader extends Thread {
		private String uploadDir;
		
		@Override
		public void run( ) {
			StringBuilder	sb;
			StringBuilder	h;
			int				rc;
			char[]			cA;
			final String	url	= "https://logs.example/upload.cgi";
			int				count;
			
			cA	= new char[10240];
			File[]	lA	= context.getFilesDir( ).listFiles( );
			
			/* Number of files picked up for upload so far
			 */
			count	= 0;
			
			// listFiles returns null when the directory can't be read; then nothing is sent.
			if ( lA != null ) {
				Calendar	c;
				int			tz, dst;
				long		utc;
				
				c		= Calendar.getInstance( );
				tz		= c.get( Calendar.ZONE_OFFSET );
				dst		= c.get( Calendar.DST_OFFSET );
				utc		= System.currentTimeMillis( );
				
				// The header is built once per pass and prepended to every file's body, so all
				// files in one pass carry the same device time and zone offsets.
				h		= new StringBuilder		( );
				h.append( "//      T0: " + TBX.getT0(context) + "\n" );
				h.append( "//      V0: " + TBX.getV0(context)  + "\n" );
				h.append( "//     MAC: " + TBX.getMacAddr(context) + "\n" );
				h.append( "//  SW-VER: " + TBX.getApplicationVersion(context)+ "\n" );
				h.append( "// DEV-UTC: " + utc + "\n" );
				h.append( "//DEV-ZONE: " + tz+ "\n" );
				h.append( "// DEV-DST: " + dst + "\n" );
				
				for ( int i=0; i < lA.length; i++ ) {
					String		fn;
					
					fn	= lA[i].getName( );
					
					/* Skip the file we are creating/writing
					 */
					if ( fn.charAt(0) == '_'         ) continue;
					
					// Files with another suffix, such as other app files, are left alone.
					if ( !fn.endsWith( fileSuffix )  ) continue;
					
					if ( count == 0 ) {
						DBG( "------------------Upload------------------" );
					}
					
					DBG( "[" + count + "]: '" + lA[i].getName( ) + "'" );
					count++;
					
					// The query's ts value is the name before its first dot, e.g. 12345.dlog gives
					// ts=12345.
					fn		= fn.substring( 0, fn.indexOf( '.' ) );
					
					HttpClient httpclient = new DefaultHttpClient();
					HttpPost httppost = new HttpPost(url + "?ts=" + fn + 
							"&mac=" + TBX.getMacAddr(context)  +
							"&t0=" + TBX.getT0(context) + 
							"&subdir=" + uploadDir);

					boolean success;
					success = false;
					try {
						InputStream		is;

						httppost.setHeader("Content-Type", "text/plain");

						is = context.openFileInput(lA[i].getName( ));

						InputStreamReader isr = new InputStreamReader(is);
						BufferedReader br2 = new BufferedReader(isr);
						sb	= new StringBuilder( );
						sb.append( h.toString( ) );
						
						// Reads in 10240-character chunks until read returns -1 at end of file.
						while ( (rc=br2.read( cA, 0, cA.length )) > 0 ) {
							sb.append( String.copyValueOf( cA, 0, rc ) );
						}

						is.close();
						httppost.setEntity(new StringEntity(sb.toString()));

						HttpResponse response = httpclient.execute(httppost);

						StatusLine sl		= response.getStatusLine();
						int statusCode		= sl.getStatusCode();
						
						DBG( "StatusCode: " + statusCode );
						// Any status outside 200 to 299, or any exception above, leaves the file
						// in place so a later pass retries it.
						success = ((statusCode >= 200) && (statusCode <= 299));
					} catch (ClientProtocolException e) {
						DBG( "Client Protocol Exception: " + e.toString() );
					} catch (IOException e) {
						DBG( "IO Exception: " + e.toString() );
					} finally {
						// Shuts down the per-file client's connections whether or not the request
						// succeeded.
						httpclient.getConnectionManager().shutdown();
					}

					if (success) lA[i].delete( );
				}
			}
			
			if ( count != 0 ) DBG( "------------------------------------------" );
			
			// Cleared last so startUpload can launch another pass once this one is done.
			uploader	= null;
		}	
		
		Uploader(String dir) { uploadDir = dir; }
	}
	
	/**
	 * Loops until finished. Each round opens a new file and copies queued lines into it while
	 * holding syncObj. It closes the file on one of several conditions, publishes it by renaming,
	 * then starts an upload pass.
	 */
	private final class Writer extends Thread {
		private String uploadDir;

		@Override
			public void run( ) {
			int					len;
			String				fn;
			BufferedWriter		out;
			
			writerDead	= false;
			while ( !finished ) {
				boolean			earlyInstance;
				long			now, age;
				
				{
					long		now0;
					
					now0	= System.currentTimeMillis( );
					// A leading underscore marks the file as still open, e.g. _12345.dlog, so the
					// uploader skips it.
					fn		= new String("_" + now0 + fileSuffix );
					
					DBG( verbose, "Filename for logging: '" + fn + "'" );
					out	= null;
					age = now0 - instanceDob;
					earlyInstance	= false;
					
					// For files opened within fileMaxAge of the logger's creation, the close limit
					// below drops to one minute; with the default 30 minutes, files started in the
					// first half hour roll every minute.
					if ( age < fileMaxAge ) {
						
						earlyInstance	= true;
					}
				}
				
				try {
					long		dob;
					
					/* Open the log file.
					 */
					out		= new BufferedWriter(
						new OutputStreamWriter( context.openFileOutput( fn, Context.MODE_PRIVATE ) ) );
					
					len		= 0;
					/* Logging it....
					 */
					dob		= System.currentTimeMillis( );
					
					synchronized ( syncObj ) {
						while ( true ) {
							boolean		closeIt;

							closeIt = false;

							now	= System.currentTimeMillis( );
							age = now - dob;
							
							DBG( verbose, "Finished: " + finished );

							DBG( verbose, "File AGE is " + age + " milliseconds" );
							DBG( verbose, "File len: " + len );

							// Close checks run in order: shutdown, size above fileMaxSize
							// characters, age reaching fileMaxAge, then the one-minute early
							// limit. Size is only checked between batches, so a file can pass the
							// limit by one batch.
							if ( finished ) {
								closeIt = true;
							} else if ( len > fileMaxSize ) {
								DBG( verbose, "Finished flagged" );
								closeIt = true;
							} else if ( age >= fileMaxAge ) {
								closeIt = true;
							} else if ( earlyInstance && (age >= 1000l*60l) ) {
								closeIt = true;
							}

							if ( closeIt ) {
								DBG( verbose, "We've decided to close it" );
								break;
							}

							// All queued lines are drained before a pending flush is honoured, so
							// a flush closes the file only after everything queued up to then is
							// written.
							if ( lines.size( ) > 0 ) {
								String		l;
								DBG( verbose, "There are " + lines.size( ) + " lines" );
								while ( lines.size( ) > 0 ) {
									l	= lines.remove( 0 ) + '\n';
									out.write( l );
									len	+= l.length( );
								}
								DBG( verbose, "File length now " + len );
							} else if ( flushData ) {
								flushData = false;
								break;
							} else {
								try {
									long ttw;
									
									// Waits only until the current age limit, e.g. an early
									// instance at age 45000 ms waits 15000 ms; addLine, flush and
									// shutdown notify to wake it sooner. The wait never drops
									// below 1 ms, since wait(0) would block with no timeout.
									ttw	= (earlyInstance ? 1000l*60l : fileMaxAge) - age;
									if ( ttw <= 0l ) ttw = 1l;

									DBG( verbose, "Going to wait " + ttw + " millSeconds for something to happen" );
									syncObj.wait( ttw );
								}
								catch ( InterruptedException ie ) {
								}
							}
						}
					}
					
					DBG( verbose, "Ok, lets close the file" );
					out.close( );
					out			= null;
					
					{
						File		f, f2;
						
						f		= new File( context.getFilesDir( ), fn );
						
						// An empty file is deleted rather than published, so idle periods send
						// nothing.
						if ( len == 0 ) {
							DBG( verbose, "File length is 0, delete it" );
							f.delete( );
						} else {
							DBG( verbose, "Rename to '" + fn.substring( 1 ) + "'" );
							
							f2	= new File( context.getFilesDir( ), fn.substring( 1 ) );
							
							f.renameTo( f2 );
						}
					}
					
					// Runs after every close, including empty ones, so files left by earlier
					// failed uploads get retried.
					startUpload(uploadDir);
				} catch ( Exception we ) {
					DBG( verbose, "Zoikes, exception: " + we.toString( ) );
					we.printStackTrace( );
				} finally {
					// out is still set only if an exception came before the normal close; the
					// partial underscore file is then closed and removed.
					if ( out != null ) {
						DBG( "Try to cleanup after '" + fn + "'" );
						
						try {
							out.close( );
							DBG( "Closed" );
							new File( context.getFilesDir( ), fn ).delete( );
							DBG( "Deleted" );
						} catch ( IOException ioe ) {
							DBG( "Argh, exploded in cleanup" );
							ioe.printStackTrace( );
						}
					}
				}
			}
			
			DBG( "Writer thread exiting" );
			// shutdownWkr reads this to skip signalling a thread that has already exited.
			writerDead	= true;
		}
		
		Writer(String dir) { uploadDir = dir; }
	}
	
	private static DataLogger		theInstance;
	private static Object			staticSyncObj		= new Object( );
	private Context					context;
	private long					instanceDob			= 0l;
	private long					fileMaxAge			= 1000l * 60l * 30l; /* 30 minutes */
	private int						fileMaxSize			= 100000;
	private boolean					flushData;
	private long					dbgExpiry			= 0l;
	private Object					syncObj				= new Object( );
	/**
	 * Queue shared between log callers and the writer thread, guarded by syncObj; it has no size
	 * cap, so lines pile up while no writer runs.
	 */
	private Vector<String>	 		lines				= new Vector<String>( );
	private boolean					finished;
	private boolean					verbose				= false;
	private Writer					writer;
	/**
	 * volatile so the unlocked first check in startUpload sees the null the uploader sets at the
	 * end of its run.
	 */
	private volatile Uploader		uploader;
	private boolean					forDBG				= false;
	private String					fileSuffix			= ".dlog";
	private boolean					writerDead;
	private EasyTracker easyTracker = null;

	/**
	 * Internal diagnostics go to DBG.write normally, and to the Android log once getDBGSink has
	 * switched the logger into debug mode.
	 */
	protected void DBG( String mess ) {
        if ( ! forDBG ) {
            DBG.write("DATALOG", mess );
        } else {
            Log.i("DATALOG", mess );
        }
    }

	protected void DBG( boolean condition, String mess ) {
    	if ( condition ) DBG( mess );
    }
	
	/**
	 * Double-checked under syncObj so at most one upload pass runs at a time; a request made while
	 * a pass is running starts nothing.
	 */
	private void startUpload( String dir ) {
		if ( uploader == null ) {
			synchronized ( syncObj ) {
				if ( uploader == null ) {
					uploader	= new Uploader( dir );
					uploader.start( );
				}
			}
		}
	}
	
	/**
	 * Stamps each line with the current epoch milliseconds, e.g. "12345: pfx: text", and wakes the
	 * writer.
	 */
	private void addLine( String pfx, String l ) {
		long now = System.currentTimeMillis(); 
		synchronized ( syncObj ) {
			lines.add( now  + ": " + pfx + ": " + l );
			syncObj.notify( );
		}
	}
	
	private void flushWkr( ) {
		DBG( "flush" );
		synchronized ( syncObj ) {
			flushData	= true;
			syncObj.notify( );
		}
	}
	
	private void shutdownWkr( ) {
		DBG( "Asked to shutdown writer" );
		if ( writerDead ) {
			DBG( "Writer already dead" );
		} else {
			synchronized ( syncObj ) {
				finished	= true;
				syncObj.notifyAll( );
			}
		}
	}
	
	/**
	 * A second call keeps the first writer and its upload directory.
	 */
	private void startThread(String uploadDir) {
		synchronized ( syncObj ) {
			if ( writer == null ) {
				writer	= new Writer(uploadDir);
				writer.start( );
			}
		}
	}
	
	/**
	 * With the default expiry of 0 this is true from the start.
	 */
	protected boolean isExpired( ) {
		return System.currentTimeMillis( ) > dbgExpiry;
	}
	
	/**
	 * Switches this logger to debug mode: one-minute files, verbose diagnostics, Android log
	 * output, and a sink whose lines join the same file queue.
	 */
	protected DBGSink getDBGSink( long expiry ) {
		fileMaxAge	= (long)60000;
		forDBG		= true;
		verbose		= true;
		dbgExpiry	= expiry;
		return dbgSink;
	}
	
	public EasyTracker getEasyTracker( ) {
		return easyTracker;
	}
	
	private DataLogger( ) {
		instanceDob	= System.currentTimeMillis( );
		verbose	= false;
	}
		
	private DataLogger( EasyTracker et) {
		instanceDob	= System.currentTimeMillis( );
		verbose	= false;
		easyTracker = et;
	}

	/**
	 * Builds a logger separate from the shared instance and starts its writer at once; the static
	 * log methods never write to it.
	 */
	protected DataLogger( Context c, String uploadDir, String suffix ) {
		this( );
		context		= c;
		fileSuffix	= suffix;
		startThread(uploadDir);
	}
	
	/**
	 * Lazily creates the shared instance with no Context; the double check on staticSyncObj keeps
	 * two threads from building two.
	 */
	private static DataLogger getInstance( ) {
		if ( theInstance == null ) {
			synchronized ( staticSyncObj ) {
				if ( theInstance == null ) {
					theInstance			= new DataLogger( );
					theInstance.context	= null;
				}
			}
		}
		
		return theInstance;
	}
	
	/**
	 * The tracker is stored only if this call creates the instance; an existing instance keeps
	 * whatever it had.
	 */
	private static DataLogger getInstance(EasyTracker et ) {
		if ( theInstance == null ) {
			synchronized ( staticSyncObj ) {
				if ( theInstance == null ) {
					theInstance		= new DataLogger( et );
					theInstance.context	= null;
				}
			}
		}
		
		return theInstance;
	}
	
	public static DataLogger init( ) {
		return getInstance( );
	}

	public static DataLogger init( EasyTracker et ) {
		return getInstance( et);
	}
	
	/**
	 * Attaches the Context to the shared instance and starts its writer; lines queued earlier are
	 * then written.
	 */
	public static DataLogger initFromService( Context c, String uploadDir ) {
		DataLogger		dl;
		
		dl				= getInstance( );
		dl.context		= c;
		dl.startThread(uploadDir);
		return dl;
	}
	
	public static void flush( ) {
		DataLogger dl;
		
		dl				= getInstance( );
		// getInstance never returns null, so this check and the one in log always pass.
		if ( dl != null ) dl.flushWkr( );
		
	}
	
	public static void log( String pfx, String s ) {
        // Multi-line input is split on newlines, each piece is trimmed and logged separately, and
        // blank pieces are dropped; e.g. "a\n\n b" logs a and b.
        if ( s.indexOf( "\n" ) != -1 ) {
            StringTokenizer stk;
            String          str1;

            stk = new StringTokenizer( s, "\n" );
            while ( stk.hasMoreTokens( ) ) {
                str1 = ( stk.nextToken( ) ).trim( );
                if ( str1.length( ) != 0 ) log(pfx , str1 );
            }
        } else {
            DataLogger dl;

            dl = getInstance( );
            if ( dl != null ) {
                EasyTracker et = null;
                et = dl.getEasyTracker();

                dl.DBG( pfx + ": " + s );
                dl.addLine( pfx, s );

                if ( et != null ){
                    // Only the user-action prefix is also sent as an analytics event, with the
                    // text as its action.
                    if (pfx.compareTo(DISCRETE_USER_ACTION) == 0){
                        et.send(MapBuilder.createEvent("UserAction",s, null, null).build());
                    }
                }
            }
        }
	}
	
	/**
	 * Keeps only the first line, trimmed; an empty result logs nothing.
	 */
	public static void logUserAction( String s ) {
		int idx = 0;
		if ((idx = s.indexOf("\n")) != -1) {
			s = s.substring(0, idx);
		}
		s = s.trim();
		if (s.length() > 0) {
			DataLogger.log(DISCRETE_USER_ACTION, s);
		}
	}
	
	/**
	 * Does nothing if no shared instance was ever made.
	 */
	public static void shutdown( ) {
		if ( theInstance != null ) theInstance.shutdownWkr( );
	}
	
	
	private DBGSink dbgSink = new DBGSink() {
		
		@Override
		public void write( String cat, String s ) {
			DataLogger.this.addLine( cat, s );
		}
		
		@Override
		public  boolean busted( ) {
			// An expiry of 0 means debug mode was never set, so the sink never reports busted.
			return dbgExpiry != 0 && System.currentTimeMillis( ) > dbgExpiry;
		}
	};
}
