/*
 * Runs one IMAP session in two roles: callers send tagged commands through SendCommand and get
 * every response line, with any literals, back in a list, while the thread started by the
 * constructor carries out IDLE on request. startIdle hands that thread a tag and blocks until the
 * server accepts or refuses IDLE. The thread then reads server lines, notifying the caller's
 * object on each and sending DONE after the first untagged one. idleSyncObjInt guards all IDLE
 * state, and SendCommand ends any active IDLE under that lock before it writes.
 */
package com.melviza.common.imap;

import com.melviza.common.DBG;
import com.melviza.common.JoshuaException;

import java.io.IOException;
import java.util.List;
import java.util.StringTokenizer;

public class ImapConn
    extends
        Thread
{
    private static void DBG(String msg)
    {
        DBG("ImapConn", msg);
    }

    private static void DBG(String src, String msg)
    {
        // Every message is logged under its source name while this local flag is true.
        boolean debug = true;

        if (debug)
            DBG.write1(src, msg);
    }

    /**
     * Shared by the IDLE thread and command callers; the IDLE locking hands the reader from one to
     * the other.
     */
    private ConnReader rd;
    private ConnWriter wr;

    /**
     * Next tag number, used as 'X' + cmdId + ' ' so the first tag is 'X1 '. Commands and IDLE both
     * draw from it, and the value 1 tells SendCommand that no tag has been used yet.
     */
    private int cmdId;
    /**
     * Tag of the requested IDLE. A non-null value wakes the run thread, and it is cleared to null
     * when IDLE ends or is refused.
     */
    private String idleToken;
    /**
     * True from the server's continuation reply to IDLE until the run thread's cleanup.
     */
    private boolean idleInProgress;
    /**
     * Set once DONE has been written for the current IDLE, so the run thread and
     * cancelIdleWhileSyncd do not both send it.
     */
    private boolean idleCancelRequest;
    /**
     * Cleared when IDLE becomes active, and set by each line read during IDLE and again at
     * cleanup.
     */
    private boolean idleActivity;
    /**
     * Lock and wait/notify channel for all IDLE state shared by the run thread, startIdle and the
     * cancel paths.
     */
    private Object idleSyncObjInt;
    /**
     * Caller's object from startIdle, notified under its own monitor on each IDLE line and at
     * cleanup.
     */
    private Object idleSyncObjExt;

    /**
     * Loops forever. It waits for startIdle to set idleToken, then sends IDLE and reads the
     * continuation while holding idleSyncObjInt. It then drops the lock and reads server lines
     * until the tagged reply for the IDLE arrives or the stream fails. Finally it resets the IDLE
     * state and wakes every waiter. Dropping the lock during the read loop lets startIdle return
     * and lets SendCommand or cancelIdle take the lock to send DONE.
     */
    @Override
    public void run()
    {
        for ( ; ; )
        {
            synchronized(idleSyncObjInt)
            {
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 1");
                DBG("At top of loop");
                // A loop rather than a single wait, so any wakeup while no tag is set goes back to
                // sleep.
                while (idleToken == null)
                {
                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 2");
                    // IDLE not active, go to sleep
                    DBG("Waiting for nudge");

                    try
                    {
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 3");
                        idleSyncObjInt.wait();
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 4");
                    }
                    catch (InterruptedException ie)
                    {
                    }

                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 5");
                    DBG("NUDGE");
                }
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 6");

                try
                {
                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 7");
                    DBG("Sending " + idleToken + "IDLE");
                    // The tag already ends in a space, so the tag 'X2 ' produces the line 'X2
                    // IDLE'.
                    wr.write(idleToken + "IDLE\r\n");
                }
                catch (java.io.IOException ioe)
                {
                    DBG("Exception sending IDLE command: " + ioe);
                    // Clearing idleToken ends startIdle's wait loop, and continue sends this
                    // thread back to wait for the next request.
                    abortIdleWhileSyncd();
                    continue;
                }
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 8");

                try
                {
                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 9");
                    DBG("Reading Response");
                    String continuation = rd.readLine();
                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 10");
                    DBG("Read: '" + continuation + "'");
                    // A reply carrying the IDLE tag, such as 'X2 BAD ...', means the server
                    // refused IDLE outright instead of sending a '+' continuation.
                    if ((continuation == null) || continuation.startsWith(idleToken))
                    {
                        DBG("IDLE not accepted: '" + continuation + "'");
                        abortIdleWhileSyncd();
                        continue;
                    }
                    if (!continuation.startsWith("+ "))
                        DBG("Zoikes, continuation line doesn't start with +: '" + continuation + "'");
                }
                catch (java.io.IOException ioe)
                {
                    DBG("Exception waiting for IDLE continuation: " + ioe);
                }

                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 11");
                // notify wakes the startIdle caller waiting on idleSyncObjInt, which resumes once
                // this block releases the lock.
                idleInProgress = true;
                idleActivity = false;
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 12");
                idleSyncObjInt.notify();
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 13");
            }

            try
            {
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 14");
                DBG("Drop into loop reading responses");
                for ( ; ; )
                {
                    // This read is done outside idleSyncObjInt, so other threads can send DONE
                    // while this one blocks here.
                    String idleResp = rd.readLine();

                    if (idleResp != null)
                    {
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 15");
                        DBG("IDLE-Thread-Rx: " + idleResp);
                        synchronized (idleSyncObjExt)
                        {
                            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 16");
                            DBG("Mark IDLE activity");
                            // Any line, tagged or not, counts as activity and is signalled to the
                            // caller's object before it is examined.
                            idleActivity = true;
                            idleSyncObjExt.notify();
                        }
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 17");

                        // The tagged completion, for example 'X2 OK IDLE terminated', ends this
                        // IDLE.
                        if (idleResp.startsWith(idleToken))
                        {
                            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 18");
                            DBG("End of IDLE command");
                            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 28");
                            break;
                        }

                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 19");
                        synchronized (idleSyncObjInt)
                        {
                            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 20");
                            // An untagged line such as '* 3 EXISTS' ends IDLE. DONE is sent once,
                            // and later untagged lines that arrive before the tagged reply are
                            // only logged.
                            if (!idleCancelRequest)
                            {
                                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 21");
                                DBG("Send DONE");
                                idleCancelRequest = true;
                                try
                                {
                                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 22");
                                    wr.write("DONE\r\n");
                                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 23");
                                }
                                catch (java.io.IOException ioe)
                                {
                                    DBG("Exception sending DONE command within IDLE: " + ioe);
                                }
                                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 24");
                            }
                            else
                            {
                                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 25");
                                DBG("No need for DONE");
                            }
                            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 26");
                        }
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 27");
                    }
                    else
                    {
                        DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 28");
                        // Connection probably died
                        break;
                    }
                }
            }
            catch (java.io.IOException ioe)
            {
                // A read failure falls through to the same cleanup as a normal end.
                DBG("IDLE-Thread-Rx: Exception: " + ioe);
            }

            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 29");
            synchronized (idleSyncObjInt)
            {
                // Close out activity
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 30");
                // idleActivity is raised here too, so the caller's object is notified with the
                // flag set even when IDLE ended without any server line.
                idleToken = null;
                idleActivity = true;
                idleInProgress = false;
                idleCancelRequest = false;
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 31");

                // Here the internal lock is taken before idleSyncObjExt, while the read loop takes
                // idleSyncObjExt alone. notifyAll releases cancelIdleWhileSyncd and startIdle
                // waiters as well as the caller.
                synchronized (idleSyncObjExt)
                {
                    DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 32");
                    idleSyncObjInt.notifyAll();
                    idleSyncObjExt.notifyAll();
                }
                DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 33");
            }
            DBG("IDLE", ">>>>>>>>>>>>>>>>>>>>>>>>>> 34");
        }
    }

    /**
     * Requests IDLE and blocks until the run thread reports it active or abandoned. syncObj is the
     * object to be notified of activity. Holding the monitor on this for the whole wait keeps
     * SendCommand, which also synchronizes on this, from running while IDLE is half started. If
     * IDLE is already in progress the call only logs and returns.
     */
    void startIdle(Object syncObj)
    {
        synchronized(this)
        {
            synchronized(idleSyncObjInt)
            {
                if (idleInProgress)
                {
                    DBG("Zoikes, IDLE already in progress");
                }
                else
                {
                    idleSyncObjExt = syncObj;
                    // Uses the next tag, so for cmdId 4 the IDLE line will be 'X4 IDLE'.
                    idleToken = "X" + cmdId + " ";
                    ++cmdId;

                    idleSyncObjInt.notify();

                    // Wait until IDLE is active or has been abandoned
                    while ((idleInProgress == false) && (idleToken != null))
                    {
                        try
                        {
                            // wait releases idleSyncObjInt, which the run thread needs before it
                            // can send IDLE.
                            idleSyncObjInt.wait();
                        }
                        catch (InterruptedException wie)
                        {
                        }
                    }
                }
            }
        }
    }

    /**
     * Caller must hold idleSyncObjInt. It resets the IDLE state and wakes all waiters, so
     * startIdle sees idleToken null and returns.
     */
    private void abortIdleWhileSyncd()
    {
        idleToken = null;
        idleInProgress = false;
        idleCancelRequest = false;
        idleSyncObjInt.notifyAll();
    }

    /**
     * Reads without taking idleSyncObjInt. The run thread writes this flag while holding
     * idleSyncObjExt and then notifies that object.
     */
    public boolean getIdleActivity()
    {
        return idleActivity;
    }

    /**
     * Unlocked read of the flag; checkIdleInProgress reads the same flag under idleSyncObjInt.
     */
    public boolean getIdleInProgress()
    {
        return idleInProgress;
    }

    public boolean checkIdleInProgress()
    {
        synchronized (idleSyncObjInt)
        {
            return idleInProgress;
        }
    }

    /**
     * Caller must hold idleSyncObjInt. Sends DONE at most once per IDLE, then waits on the lock,
     * which the run thread needs for its cleanup, until that cleanup clears idleInProgress. If
     * writing DONE fails it returns with IDLE still marked in progress.
     */
    private void cancelIdleWhileSyncd()
    {
        while (idleInProgress)
        {
            if (!idleCancelRequest)
            {
                // Send a DONE
                idleCancelRequest = true;
                try
                {
                    wr.write("DONE\r\n");
                }
                catch (java.io.IOException ioe)
                {
                    DBG("Exception cancelling cancel: " + ioe);
                    return;
                }
            }

            try
            {
                // Any wakeup loops back to recheck idleInProgress.
                idleSyncObjInt.wait();
            }
            catch (InterruptedException ie)
            {
            }

            // Continue around again if necessary
        }
    }

    public void cancelIdle()
    {
        synchronized(idleSyncObjInt)
        {
            cancelIdleWhileSyncd();
        }
    }

    /**
     * Sends a command with no literal payload.
     */
    public int SendCommand(List<ImapResponse> results, String cmd)
        throws
            JoshuaException
    {
        return SendCommand(results, cmd, null);
    }

    /**
     * Sends one tagged command and appends every response line, with any literals, to results.
     * Returns 0 when the tagged reply's status is OK and -1 otherwise. I/O errors, end of stream
     * and malformed lines become JoshuaException. With a payload the command ends in an IMAP
     * literal length '{n}', and the payload is written when the server's '+' continuation arrives.
     */
    public synchronized int SendCommand(
        List<ImapResponse> results,
        String cmd,
        String payload)
        throws
            JoshuaException
    {
        // Must not be blocked by an active IDLE, so cancel it first
        synchronized(idleSyncObjInt)
        {
            // Because this waits for the run thread's cleanup, that thread has stopped reading
            // before this command's responses are read.
            cancelIdleWhileSyncd();

            // The greeting is read only while cmdId is still 1, that is before any tag has been
            // issued, and it must start with '* OK'.
            if (cmdId == 1)
            {
                // Catch the startup banner

                DBG("Need to catch startup banner");

                String banner;

                try
                {
                    banner = rd.readLine();
                    if (banner == null)
                    {
                        DBG("Connection closed at banner");
                        throw new JoshuaException("Connection Closed At Banner");
                    }
                    DBG("Startup Banner: " + banner);
                }
                catch (java.io.IOException ioe)
                {
                    throw new JoshuaException(ioe);
                }

                if (!banner.startsWith("* OK"))
                    throw new JoshuaException("Banner not OK actually: '" + banner + "'");
            }

            // With cmdId 3, cmd 'APPEND INBOX' and a payload of 5 UTF-8 bytes, the line sent is
            // 'X3 APPEND INBOX {5}'.
            String token = "X" + cmdId + " ";
            ++cmdId;

            String tokenCmd = token + cmd;
            if (payload != null)
                tokenCmd += " {" + wr.lengthInBytes(payload) + "}";

            DBG("Tx: " + tokenCmd);
            ImapResponse imapResponse;

            try
            {
                wr.write(tokenCmd + "\r\n");

                int state = 0;
                // 0 line by line, 1 has literal

                for ( ; ; )
                {
                    String response;
                    int literalLen;

                    try
                    {
                        response = rd.readLine();
                    }
                    catch (java.io.IOException ioe)
                    {
                        DBG("IO Exception reading IMAP response");
                        throw new JoshuaException(ioe);
                    }

                    if (response == null)
                    {
                        throw new JoshuaException("IMAP connection EOF");
                    }

                    DBG("Rx: " + response);

                    // Only the first '+' line triggers the payload. payload is set to null
                    // afterwards, so later '+' lines are handled as ordinary responses.
                    if ((payload != null) && response.startsWith("+"))
                    {
                        DBG("Got continuation");
                        try
                        {
                            wr.write(payload + "\r\n");
                        }
                        catch (java.io.IOException ioe)
                        {
                            DBG("IO Exception writing IMAP payload");
                            throw new JoshuaException(ioe);
                        }
                        DBG("Payload written");
                        payload = null;
                        continue;
                    }

                    switch (state)
                    {
                        case 0:
                            imapResponse = new ImapResponse();
                            imapResponse.extendString(response);
                            // A line ending in '}' announces a literal of that many bytes after
                            // the CRLF, so the literal is read by byte count rather than as a
                            // line.
                            if (response.endsWith("}"))
                            {
                                state = 1;
                                DBG("Looks like a literal");
                                // The line may go on with another literal after this one, as a
                                // fetch of several parts does; each is read in turn.
                                do
                                {
                                    // For '* 1 FETCH (BODY[] {12}' the digits between the last '{'
                                    // and the final '}' give literalLen 12. Text that is not a
                                    // number, or is negative, is rejected.
                                    int litPos = response.lastIndexOf('{');

                                    if (litPos < 0)
                                    {
                                        throw new JoshuaException(
                                            "Garbled literal length: '" +
                                            response + "'");
                                    }

                                    try
                                    {
                                        literalLen =
                                            Integer.valueOf(
                                                response.substring(
                                                    litPos + 1,
                                                    response.length() - 1));
                                    }
                                    catch (NumberFormatException nfe)
                                    {
                                        throw new JoshuaException(
                                            "Garbled literal length: '" +
                                            response + "'");
                                    }

                                    if (literalLen < 0)
                                    {
                                        throw new JoshuaException(
                                            "Garbled literal length: '" +
                                            response + "'");
                                    }

                                    DBG("Literal Length: " + literalLen);
                                    String literal;

                                    try
                                    {
                                        // Reads exactly the literal's bytes, then the rest of the
                                        // line after it. That text is appended to the same
                                        // response and may itself end in another '{n}'.
                                        literal =
                                            rd.readStringFromBytes(literalLen);
                                        response = rd.readLine();
                                        imapResponse.extendString(response);
                                    }
                                    catch (java.io.IOException ioe)
                                    {
                                        DBG("IO Exception reading IMAP response");
                                        throw new JoshuaException(
                                            ioe);
                                    }

                                    DBG("Literal: '" + literal + "'");
                                    imapResponse.addLiteral(literal);
                                }
                                while (response != null && response.endsWith("}"));
                                // The whole line with all its literals becomes one ImapResponse.
                                // It is not checked for the tag, so reading goes on with the next
                                // line.
                                results.add(imapResponse);
                                state = 0;
                            }
                            else
                            {
                                results.add(imapResponse);

                                DBG("Added '" + imapResponse.getLine() + "' to results, now " + results.size());
                                // Only a line starting with this command's own tag ends the
                                // exchange. Untagged lines such as '* 2 EXISTS' are collected and
                                // reading continues.
                                if (imapResponse.getLine().startsWith(token))
                                {
                                    // Final result
                                    DBG("Result");
                                    StringTokenizer st =
                                        new StringTokenizer(
                                            imapResponse.getLine());
                                    if (st.countTokens() < 2)
                                    {
                                        throw new JoshuaException("Garbled result line, insufficient tokens: '" + imapResponse.getLine() + "'");
                                    }

                                    st.nextToken(); // Skip token
                                    // For 'X3 OK SELECT completed' the second token is 'OK' and 0
                                    // is returned, while 'NO' or 'BAD' give -1.
                                    String result = st.nextToken();
                                    int ret;
                                    // Expect: OK, NO or BAD
                                    if (result.compareToIgnoreCase("OK") ==
                                        0)
                                    {
                                        ret = 0;
                                    }
                                    else
                                    {
                                        ret = -1;
                                    }

                                    return ret;
                                }
                            }
                            break;

                        case 1:
                            state = 0; // Line has gone after literal
                            break;
                    }
                }
            }
            catch (java.io.IOException ioe)
            {
                // Reached only when writing the command line fails, since read and payload-write
                // failures are converted inside the loop.
                DBG("IO Exception writing IMAP command");
                throw new JoshuaException(ioe);
            }
        }
    }

    /**
     * Package-private. It sets every field before start() so the new thread sees them, and that
     * thread then waits for a startIdle request. cmdId 1 makes the first SendCommand read the
     * server greeting.
     */
    ImapConn(ConnReader rd, ConnWriter wr)
    {
        cmdId = 1;
        idleToken = null;
        idleInProgress = false;
        idleCancelRequest = false;
        idleActivity = false;
        idleSyncObjInt = new Object();
        idleSyncObjExt = null;

        this.rd = rd;
        this.wr = wr;
        idleInProgress = false;

        start();
    }
};
