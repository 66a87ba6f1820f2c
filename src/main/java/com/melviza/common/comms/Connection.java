/*
 * Runs one session of a line-based command protocol over a non-blocking socket channel, driven by
 * the socket manager's calls to readPossible and writePossible. Incoming bytes are split into
 * CR/LF lines and parsed by newLine into either requests or tagged responses. Requests are
 * answered here (nop, quit) or passed to the ConnectionHandler. Responses are matched to the
 * ResponseHandler that sendCommand registered under a hex tag. Outgoing text is queued in a
 * growing direct buffer under wbSyncObj and flushed when the channel is writable. Pending handlers
 * are kept by tag and sorted by expiry under syncObj; a timer fails overdue ones with 490, an idle
 * timer closes the connection, and closing fails the rest with 499.
 */
package com.melviza.common.comms;

import com.melviza.common.CpuWakeLock;
import com.melviza.common.DBG;
import com.melviza.common.QuickSort;
import com.melviza.common.QuickSortObject;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class Connection {
    /**
     * Pending response handlers in insertion order; rhwAr is a snapshot of them sorted by expiry
     * and rspHash indexes the same wrappers by tag, all three changed together under syncObj.
     */
    private ArrayList<ResponseHandlerWrapper> rhwAl;
    private ResponseHandlerWrapper[] rhwAr;
    private Hashtable<String, ResponseHandlerWrapper> rspHash;
    public Socket sock;
    private ConnectionHandler connHandler;
    private SocketManager socketManager;
    private CpuWakeLock cpuWakeLock;
    /**
     * Set by shutdown(); once true, further controlled shutdown calls do nothing and the idle
     * timer is not restarted.
     */
    public boolean shutdownPending;
    /**
     * syncObj guards the handler collections and the expiry timer; wbSyncObj guards wrBuffer and
     * writePending, which write() and writePossible() share.
     */
    private Object syncObj;
    private Object wbSyncObj;
    private ByteBuffer wrBuffer;
    /**
     * True while wrBuffer holds unsent bytes; a controlled shutdown waits for writePossible to
     * clear it.
     */
    private boolean writePending;
    private ByteBuffer rdBuffer;
    public int readCount;
    public int writeCount;
    
    /**
     * Accumulates received bytes; the first rd_widx bytes are valid and, between reads, hold only
     * an unfinished line.
     */
    private byte[] rd_bbuf;
    private int rd_widx;
    
    private NTLPayload incomingPayload;
    
    private String incomingTag;
    private String incomingCmd;
    private int incomingRc;
    private String incomingRcStr;
    
    /**
     * gathering is true from a header line ending in a backslash until the terminating "." line;
     * payloadIsRsp marks the current message as a response (three-digit code 100 to 999) rather
     * than a request.
     */
    private boolean gathering;
    private boolean payloadIsRsp;
    private boolean useSSl;
    
    /**
     * Code of the first response received, reported once through gotBanner; zero until then.
     */
    private int banner;
    public boolean busted;
    public SelectionKey selKey;
    /**
     * cmdCount is the next outgoing tag number, starting at 1; idleTimeout is in seconds and zero
     * disables the idle timer.
     */
    private int cmdCount;
    private int idleTimeout;
    /**
     * Absolute time in ms at which the expiry timer is set to fire, or 0 when none is scheduled.
     */
    private long nextExpiryPop;
    private Timer expiryTimer;
    private Timer idleTimer;
    private String distantHost;
    private int distantPort;
    private ActivityWatcher activityWatcher;
    
    /**
     * Registers with the socket manager, keeping the returned key for later changes, announces
     * itself to the handler and starts the idle timer with the default 60 seconds.
     */
    Connection(SocketManager socketManager, Socket sock, ConnectionHandler connHandler) {
        cmdCount = 1;
        idleTimeout = 60;
        rhwAl = new ArrayList<ResponseHandlerWrapper>();
        rhwAr = new ResponseHandlerWrapper[0];
        rspHash = new Hashtable<String, ResponseHandlerWrapper>();
        syncObj = new Object();
        wbSyncObj = new Object();
        wrBuffer = ByteBuffer.allocateDirect(1024);
        rdBuffer = ByteBuffer.allocateDirect(1024);
        
        rd_bbuf = new byte[1];
        rd_widx = 0;
        
        incomingPayload = new NTLPayload();
        
        this.socketManager = socketManager;
        this.sock = sock;
        this.connHandler = connHandler;
        
        distantHost = sock.getInetAddress().getHostAddress();
        distantPort = sock.getPort();
        
        cpuWakeLock = CpuWakeLock.getInstance(connHandler.getContext());
        
        sockChan = sock.getChannel();
        
        selKey = socketManager.addConnection(this);
        connHandler.newConnection(this);
        idleTimerReset();
    }
    
    private static void DBG(String str) {
        DBG.write("CONN", str);
    }
    /**
     * Pending command entry; expiry is the absolute deadline in ms and is the key QuickSort orders
     * by.
     */
    private class ResponseHandlerWrapper implements QuickSortObject {
        public String tag;
        public String cmd;
        public ResponseHandler responseHandler;
        public long expiry;
        public long getValueForSorting() {
            return expiry;
        }
        ResponseHandlerWrapper(String tag, String cmd, ResponseHandler responseHandler, int timeout) {
            this.tag = tag;
            this.cmd = cmd;
            this.responseHandler = responseHandler;
            expiry = System.currentTimeMillis() + (long) timeout;
        }
    }
    
    /**
     * Called after each add or removal so rhwAr matches rhwAl; the timer is rescheduled when none
     * is pending or the new earliest deadline comes before the scheduled one.
     */
    private void rebuildRhwAr() {
        rhwAr = rhwAl.toArray(new ResponseHandlerWrapper[0]);
        // Ascending, so rhwAr[0] is the earliest expiry.
        QuickSort.reverseSort(rhwAr);
        if ((nextExpiryPop == 0) || ((rhwAr.length > 0) && (rhwAr[0].expiry < nextExpiryPop)))
            expiryTimerReset();
    }
    
    /**
     * Each respond call removes rhwAr[0] and rebuilds the array, so the loop walks through every
     * handler whose deadline has passed, answering each with 490 "Expired".
     */
    private void expiryCheck() {
        long now = System.currentTimeMillis();
        while ((rhwAr.length > 0) && (rhwAr[0].expiry <= now)) {
            DBG("Expiring '" + rhwAr[0].cmd + "'");
            respond(rhwAr[0].tag, 490, "Expired", null);
        }
    }
    /**
     * Cancels any scheduled expiry timer and schedules a new one for the earliest deadline; once
     * busted, it instead answers every pending handler with 499 "Closed".
     */
    private void expiryTimerReset() {
        if (expiryTimer != null) {
            expiryTimer.cancel();
            expiryTimer = null;
        }
        nextExpiryPop = 0;
        if (busted) {
            synchronized (syncObj) {
                while (rhwAr.length > 0) {
                    respond(rhwAr[0].tag, 499, "Closed", null);
                }
            }
        } else {
            long now = System.currentTimeMillis();
            while ((rhwAr.length > 0) && (nextExpiryPop == 0)) {
                nextExpiryPop = rhwAr[0].expiry;
                long delta = nextExpiryPop - now;
                // A deadline already past is handled at once and the loop moves to the next entry;
                // e.g. with deadlines now-5 and now+3000, the first is expired here and a timer is
                // set for 3000 ms.
                if (delta <= 0) {
                    expiryCheck();
                    nextExpiryPop = 0;
                } else {
                    expiryTimer = new Timer();
                    expiryTimer.schedule(new TimerTask() {
                        public void run() {
                            // The timer thread takes syncObj so expiry cannot interleave with adds
                            // or responses, then expires due entries and schedules the next pop.
                            synchronized (syncObj) {
                                DBG("Expiry Timer Pop");
                                expiryCheck();
                                expiryTimerReset();
                            }
                        }
                    }, delta);
                }
            }
        }
    }
    
    private void addResponseHandler(String tag, String cmd, ResponseHandler responseHandler, int timeout) {
        synchronized (syncObj) {
            DBG("Add handler for tag '" + tag + "'");
            ResponseHandlerWrapper rhw = new ResponseHandlerWrapper(tag, cmd, responseHandler, timeout);
            rhwAl.add(rhw);
            rspHash.put(tag, rhw);
            rebuildRhwAr();
        }
    }
    
    /**
     * Delivers a result at most once per tag: the wrapper is removed from both collections before
     * the callback, so a late reply after expiry, or an expiry after a reply, finds nothing and is
     * only logged. A null payload becomes an empty one, so handlers never receive null.
     */
    private void respond(String tag, int rc, String rcStr, NTLPayload payload) {
        synchronized (syncObj) {
            ResponseHandlerWrapper rhw = rspHash.remove(tag);
            if (rhw != null) {
                rhwAl.remove(rhw);
                rebuildRhwAr();
                if (payload == null)
                    payload = new NTLPayload();
                rhw.responseHandler.result(rc, rcStr, payload);
            } else {
                DBG("No wrapper for '" + tag + "'");
            }
        }
    }
    
    /**
     * The busted check makes this run once. Setting busted before expiryTimerReset makes that call
     * fail all pending handlers with 499, and idleTimerReset does not restart because both callers
     * reach here only with shutdownPending set.
     */
    private void _doShutdown(String cause) {
        DBG("doShutdown() - start: '" + cause + "'");
        if (!busted) {
            busted = true;
            expiryTimerReset();
            idleTimerReset();
            try {
                sock.close();
            } catch (IOException ioe) {
                DBG("doShutdown(): While closing socket: " + ioe.getMessage());
            }
            // Releases the selection key through the socket manager, then tells the handler; the
            // buffers are dropped last, and the methods that use them first check busted.
            socketManager.modifySelectionKey(selKey, false, false, true);
            connHandler.closed();
            wrBuffer = null;
            rdBuffer = null;
        }
    }
    
    /**
     * A controlled shutdown with unsent output re-flags the selection key and lets writePossible
     * close once the buffer drains; an uncontrolled one, or one with nothing queued, closes at
     * once. A second controlled call while one is pending does nothing, but an uncontrolled call
     * still forces the close.
     */
    public void shutdown(String cause, boolean controlled) {
        if (!busted) {
            if (!shutdownPending || (!controlled)) {
                shutdownPending = true;
                idleTimerReset();
                if (writePending && controlled) {
                    socketManager.modifySelectionKey(selKey, false, true, false);
                } else {
                    _doShutdown("via shutdown(): '" + cause + "'");
                }
            }
        }
    }
    
    /**
     * Defaults to a controlled shutdown, so queued output is sent first.
     */
    public void shutdown(String cause) {
        shutdown(cause, true);
    }
    
    /**
     * Encodes as UTF-8 and appends to wrBuffer; nothing is sent here. The first write after a
     * flush flags the selection key and sets writePending, and writePossible clears both once the
     * buffer drains. Writes after close are dropped.
     */
    public void write(String str) {
        byte[] wr_bbuf;
        try {
            wr_bbuf = str.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            wr_bbuf = str.getBytes();
        }
        synchronized (wbSyncObj) {
            if (!busted) {
                if (!writePending) {
                    socketManager.modifySelectionKey(selKey, true, true, false);
                    writePending = true;
                }
                int rem = wrBuffer.capacity() - wrBuffer.position();
                int len = wr_bbuf.length;
                // Grow the write buffer until the new data fits
                while (rem < len) {
                    // E.g. capacity 1024 with 1000 bytes queued and 100 new bytes: rem is 24, so
                    // the capacity doubles to 2048 and the 1000 bytes are copied across.
                    ByteBuffer newBuf = ByteBuffer.allocateDirect(wrBuffer.capacity() * 2);
                    wrBuffer.flip();
                    newBuf.put(wrBuffer);
                    wrBuffer = newBuf;
                    rem = wrBuffer.capacity() - wrBuffer.position();
                }
                wrBuffer.put(wr_bbuf, 0, len);
            }
        }
    }
    
    /**
     * Frames a reply as "tag rc rcStr", leaving out the tag when it is empty. A non-empty payload
     * turns the header into a continuation line ending in a backslash, followed by the payload
     * ending in a newline and a "." line, the framing newLine parses. E.g. tag "0x00000003", 200,
     * "Ok", payload "a" writes the lines "0x00000003 200 Ok\", "a" and ".".
     */
    public void writeResponse(String tag, int rc, String rcStr, String payload) {
        write((tag.length() != 0 ? tag + " " : tag) + rc + " " + rcStr);
        if ((payload == null) || (payload.length() == 0)) {
            write("\n");
        } else {
            write("\\\n");
            write(payload);
            if (payload.charAt(payload.length() - 1) != '\n') {
                write("\n");
            }
            write(".\n");
        }
    }
    
    public void writeResponse(String tag, int rc, String rcStr) {
        writeResponse(tag, rc, rcStr, null);
    }
    
    public void writeResponse(int rc, String rcStr, String payload) {
        writeResponse("", rc, rcStr, payload);
    }
    
    public void writeResponse(int rc, String rcStr) {
        writeResponse("", rc, rcStr, null);
    }

    /**
     * Doubles the length until it reaches req and keeps the rd_widx valid bytes; e.g. length 1 and
     * req 5 grows to 8.
     */
    private void expand_rd_bbuf(int req) {
        int new_len = rd_bbuf.length * 2;
        while (new_len < req)
            new_len *= 2;
        byte[] tmp_bbuf = rd_bbuf;
        rd_bbuf = new byte[new_len];
        System.arraycopy(tmp_bbuf, 0, rd_bbuf, 0, rd_widx);
    }
    
    public void keepCpuAliveFor(int secs) {
        if (!busted)
            cpuWakeLock.keepCpuAliveFor(secs);
    }
    
    /**
     * Parses the line rd_bbuf[start, end). Empty lines, such as the gap between CR and LF, are
     * skipped. The message is dispatched once no payload is being gathered.
     */
    private void newLine(int start, int end) {
        int len = end - start;
        String line;
        cpuWakeLock.extend();
        if (len > 0) {
            try {
                line = new String(rd_bbuf, start, len, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                line = new String(rd_bbuf, start, len);
            }
            // Inside a multi-line payload every line is added as is, until a line that is exactly
            // ".".
            if (gathering) {
                if (line.compareTo(".")==0) {
                    gathering = false;
                } else {
                    incomingPayload.addLine(line);
                }
            } else {
                // A new header resets the per-message state, so values from the previous message
                // do not carry over.
                payloadIsRsp = false;
                incomingRc = -1;
                incomingRcStr = "";
                incomingPayload.reset();
                gathering = line.endsWith("\\");
                if (gathering) {
                    line = line.substring(0, line.length() - 1);
                }
                // E.g. "0x00000002 200 Ok done" gives tag "0x00000002" and cmd "200", so rc 200
                // and payloadIsRsp, then rcStr "Ok" and payload line "done". "nop 7" has no tag,
                // so tag is "" and cmd "nop", which fails the number parse and stays a request
                // with payload "7".
                StringTokenizer stk = new StringTokenizer(line);
                int count = stk.countTokens();
                // A blank or whitespace-only header is dropped without dispatch.
                if (count == 0)
                    return;
                String str = stk.nextToken();
                // Each consumed token is cut from line, so what remains keeps its original spacing
                // for the payload.
                line = line.substring(line.indexOf(str) + str.length());
                incomingTag = str.toLowerCase();
                if (incomingTag.startsWith("0x")) {
                    if (stk.countTokens() == 0)
                        return;
                    str = stk.nextToken();
                    line = line.substring(line.indexOf(str) + str.length());
                    incomingCmd = str.toLowerCase();
                } else {
                    incomingCmd = incomingTag;
                    incomingTag = "";
                }
                if (incomingCmd.length() == 3) {
                    try {
                        if ((incomingRc = Integer.valueOf(incomingCmd).intValue()) >= 100)
                        if (incomingRc <= 999)
                            payloadIsRsp = true;
                    } catch (NumberFormatException ne) {}
                }
                // A code with no text after it is treated as a request, not a response.
                if (payloadIsRsp) {
                    if (!stk.hasMoreTokens()) {
                        payloadIsRsp = false;
                    } else {
                        str = stk.nextToken();
                        incomingRcStr = str;
                        line = line.substring(line.indexOf(str));
                    }
                }
                if (stk.hasMoreTokens()) {
                    str = stk.nextToken();
                    // The rest of the line, from the next token on and with inner spaces kept,
                    // becomes the first payload line.
                    line = line.substring(line.indexOf(str));
                } else {
                    line = null;
                }
                if (line != null)
                    incomingPayload.addLine(line);
            }
            // A message is complete. It is dispatched between grab() and release() of the wake
            // lock, and the idle timer restarts, so only incoming messages keep the connection
            // open.
            if (!gathering) {
                cpuWakeLock.grab();
                idleTimerReset();
                if (!payloadIsRsp) {
                    if (!busted) {
                        if (activityWatcher != null) {
                            activityWatcher.incomingReq();
                        }
                        DBG("Command: '" + incomingCmd + "'");
                        // nop and droid_nop are answered here with 200 and the first payload line,
                        // or "XXX" if there is none. quit replies 200 and then starts a controlled
                        // shutdown, so the reply is flushed before the socket closes. Other
                        // commands go to the handler. Requests are ignored once busted.
                        if ((incomingCmd.compareToIgnoreCase("nop") == 0) || (incomingCmd.compareToIgnoreCase("droid_nop") == 0)) {
                            String nopId = incomingPayload.nextLine();
                            if (nopId == null) {
                                nopId = "XXX";
                            }
                            DBG("Process NOP " + nopId);
                            writeResponse(incomingTag, 200, "Ok " + nopId);
                        } else if (incomingCmd.compareToIgnoreCase("quit") == 0) {
                            DBG("Process QUIT");
                                writeResponse(incomingTag, 200, "Ok");
                                shutdown("quit");
                        } else {
                            connHandler.gotReqPayload(incomingTag, incomingCmd, incomingPayload);
                        }
                        DBG("Command '" + incomingCmd + "' complete");
                        cpuWakeLock.extend(1);
                    }
                } else {
                    if (activityWatcher != null) {
                        activityWatcher.incomingRes();
                    }
                    gotRspPayload(incomingTag, incomingRc, incomingRcStr, incomingPayload);
                }
                cpuWakeLock.release();
            }
        }
    }

    public void setActivityWatcher(ActivityWatcher activityWatcher) {
        this.activityWatcher = activityWatcher;
    }

    /**
     * Set in the constructor from the socket; every read and write goes through it.
     */
    private SocketChannel sockChan;
    /**
     * Called when the channel is readable; end of stream or an IOException forces an uncontrolled
     * shutdown. The bytes read, at most rdBuffer's 1024, are appended after any unfinished line,
     * and each CR or LF among them ends a line that is passed to newLine.
     */
    public void readPossible() {
        if (!busted) {
            try {
                int i;
                int len = sockChan.read(rdBuffer);
                if (len < 0) {
                    DBG("readPossible() end of stream, closing");
                    shutdown("read failed(1)", false);
                } else {
                    readCount += len;
                    rdBuffer.flip();
                    if (rd_widx + len > rd_bbuf.length)
                        expand_rd_bbuf(rd_widx + len);
                    try {
                        rdBuffer.get(rd_bbuf, rd_widx, len);
                        rdBuffer.clear();
                        i = 0;
                        int start = 0;
                        while (i < len) {
                            if ((rd_bbuf[rd_widx + i] == 13) || (rd_bbuf[rd_widx + i] == 10)) {
                                newLine(start, rd_widx + i);
                                start = rd_widx + i + 1;
                            }
                            i++;
                        }
                        rd_widx += len;
                        // E.g. leftover "ab" (rd_widx 2) plus a read of c, LF, d: newLine gets
                        // "abc", start becomes 4 and rd_widx 5, so "d" moves to index 0 and
                        // rd_widx becomes 1. If the data ended on a delimiter, the buffer is
                        // simply emptied.
                        if (rd_widx == start) {
                            rd_widx = 0;
                        } else 
                        if (start != 0) {
                            // Move the unfinished line to the front of the buffer
                            i = 0;
                            while (start != rd_widx)
                                rd_bbuf[i++] = rd_bbuf[start++];
                            rd_widx = i;
                        }
                    } catch (IndexOutOfBoundsException ioobe) {
                        DBG("readPossible(): Exception while reading - " + ioobe.getMessage());
                    }
                }
            } catch (IOException ioe) {
                DBG("readPossible(): Exception while reading from socket - " + ioe.getMessage());
                shutdown("read failed(2)", false);
            }
        }
    }
    
    /**
     * Called when the channel is writable; sends what it can from wrBuffer. When everything is
     * sent, the buffer is reset, the selection key is flagged back, writePending is cleared and a
     * pending controlled shutdown completes. On a partial write the unsent bytes go into a fresh
     * buffer of the same capacity, positioned for further puts from write().
     */
    public void writePossible() {
        if (!busted) {
            synchronized (wbSyncObj) {
                wrBuffer.flip();
                try {
                    int len = sockChan.write(wrBuffer);
                    writeCount += len;
                    if (wrBuffer.remaining() == 0) {
                        wrBuffer.clear();
                        socketManager.modifySelectionKey(selKey, true, false, false);
                        writePending = false;
                        if (shutdownPending)
                            _doShutdown("write exhausted");
                    } else {
                        ByteBuffer newBuf = ByteBuffer.allocateDirect(wrBuffer.capacity());
                        newBuf.put(wrBuffer);
                        wrBuffer = newBuf;
                    }
                } catch (IOException ioe) {
                    DBG("writePossible(): " + ioe.getMessage());
                    shutdown("write failed", false);
                }
            }
        }
    }
    
    /**
     * The first response (banner still 0) is reported as the banner and its code kept; since codes
     * are at least 100, gotBanner fires once. Untagged responses carry tag "", which matches no
     * handler, because registered tags are always hex-formatted.
     */
    private void gotRspPayload(String tag, int rc, String rcStr, NTLPayload payload) {
        DBG("Response with RC: " + rc + " and tag: '" + tag + "'");
        if (banner <= 0) {
            connHandler.gotBanner(banner = rc, rcStr);
        }
        if (tag != null) {
            respond(tag, rc, rcStr, payload);
        }
    }
    
    /**
     * A closed connection answers at once with 497 "AlreadyClosed". Otherwise this builds the next
     * tag, registers the handler with a timeout in ms, and queues "tag cmd [arg]" plus a newline.
     */
    public void sendCommand(String cmd, String arg, ResponseHandler responseHandler, int timeout) {
        if (busted) {
            responseHandler.result(497, "AlreadyClosed", new NTLPayload());
        } else {
            StringBuffer sb = new StringBuffer();
            String tag = "" + cmdCount++;
            // Left-pads the counter into a 10-character tag: 1 gives "0x0000000" + "1" =
            // "0x00000001", and 12 gives "0x00000012".
            tag = "0x00000000".substring(0, 10 - tag.length()) + tag;
            DBG("TAG: '" + tag + "'");
            // The handler is registered before the command is queued, so it is already in rspHash
            // when any reply is parsed.
            addResponseHandler(tag, cmd, responseHandler, timeout);
            sb.append(tag + " ");
            sb.append(cmd);
            if (arg != null) {
                sb.append(" " + arg);
            }
            sb.append("\n");
            write(sb.toString());
            if (sb.length() > 32) {
                DBG("Wrote '" + sb.toString().substring(0, 31) + "[...]'");
            } else {
                DBG("Wrote '" + sb.toString() + "'");
            }
        }
    }
    
    public void sendCommand(String cmd, String arg, ResponseHandler responseHandler) {
        // The default timeout is 60 000 ms.
        sendCommand(cmd, arg, responseHandler, 60 * 1000);
    }
    
    public void sendCommand(String cmd, ResponseHandler responseHandler, int timeout) {
        sendCommand(cmd, null, responseHandler, timeout);
    }
    
    public void sendCommand(String cmd, ResponseHandler responseHandler) {
        sendCommand(cmd, null, responseHandler);
    }
    
    /**
     * In seconds; zero cancels the idle timer and keeps it off until a nonzero value is set.
     */
    public void setTimeout(int seconds) {
        idleTimeout = seconds;
        idleTimerReset();
    }
    
    /**
     * Cancels and, unless a shutdown is pending or the timeout is zero, restarts the idle timer;
     * e.g. 60 schedules the task 60 000 ms ahead. When it fires, the connection closes without
     * waiting for queued output.
     */
    private void idleTimerReset() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
        }
        if (shutdownPending || (idleTimeout == 0))
            return;
        idleTimer = new Timer();
        idleTimer.schedule(new TimerTask() {
            public void run() {
                connHandler.log("connection idle timeout");
                shutdown("idle timeout", false);
            }
        }, idleTimeout * 1000);
    }
    
    public String getDistantHost() {
        return distantHost;
    }
    
    public int getDistantPort() {
        return distantPort;
    }

    /**
     * Optional observer told of each dispatched request, while open, and each received response.
     */
    public interface ActivityWatcher {
        void incomingReq();
        void incomingRes();
    }
}
