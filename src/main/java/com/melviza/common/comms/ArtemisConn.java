/*
 * Keeps one TLS, line-based connection to a relay server and carries every message in both
 * directions. createSocket opens and checks the socket, writeCredentials sends one login line, and
 * run reads bytes, splits them into lines and passes each line to processLine. The first non-blank
 * line must be a numeric banner from 200 to 399. Each later line is either a response, "tag code
 * reason ...", which TagPool matches back to the handler that sent it, or a request, "tag command
 * ...", which goes to the manager. connect makes one connection, while permaConnect reconnects
 * with a growing back-off until shutdown.
 */
package com.melviza.common.comms;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Represent a connection to Artemis. This is really the heart of Artemis
 * and all messages travel along it.
 */
public class ArtemisConn extends Thread
{
    private static final String PORTICO_HOST = "relay.example";
    private static final int PORTICO_PORT = 19501;

    private ArtemisConnMgr mgr;
    private TagPool tagPool;

    private Socket sock;
    private OutputStreamWriter out;
    private InputStream in;
    /**
     * Holds -1 until a banner is accepted; createSocket resets it, and while it is -1 processLine
     * treats the next non-blank line as the banner.
     */
    private int banner;

    private String leadMSISDN = "";
    private String deviceMSISDN = "";
    private String password = "";
    private String swVersion = "";
    /**
     * connReq counts commands written by send, connRes counts responses with codes 200 to 599, and
     * connStart holds epoch seconds at banner acceptance, or -1 before it.
     */
    private int connReq = 0;
    private int connRes = 0;
    private int connStart = -1;

    /**
     * Host and port are read by createSocket on every connect, so setHostAndPort takes effect at
     * the next connect or reconnect.
     */
    private String porticoHost = PORTICO_HOST;
    private int porticoPort = PORTICO_PORT;
    
    /**
     * When true, run connects by itself and loops to reconnect after each close; connect and
     * shutdown set it to false.
     */
    private boolean permaConn = false;
    /**
     * gathering, gatherCount, firstLine and payload hold the state of a multi-line message across
     * calls to processLine; prePayload is rebuilt for each dispatch.
     */
    private boolean gathering = false;
    private int gatherCount = 0;
    private String firstLine;
    private StringBuffer prePayload = new StringBuffer();
    private StringBuffer payload = new StringBuffer();

    /**
     * reconSyncObj is the lock run waits on during back-off, so bounce and shutdown can cut the
     * wait short; writeSyncObj keeps whole messages from different threads from interleaving on
     * out.
     */
    private Object reconSyncObj = new Object();
    private Object writeSyncObj = new Object();
    
    public ArtemisConn(ArtemisConnMgr mgr, String leadMSISDN, String deviceMSISDN, String password, String swVersion)
    {
        this.mgr = mgr;
        this.leadMSISDN = leadMSISDN;
        this.deviceMSISDN = deviceMSISDN;
        this.password = password;
        this.swVersion = swVersion;

        tagPool = new TagPool();
    }

    // --------------------------------------------------------------
    
    private static void DBG(String str)
    {
        DBG.write("COMMS", str);
    }

    private static void DBG(String tag, String str)
    {
        DBG.write1(tag, str);
    }

    // --------------------------------------------------------------
    // Accessor methods, mostly for interrogating the state of the object
    
    public String getHost()
    {
        return porticoHost;
    }
    
    public int getPort()
    {
        return porticoPort;
    }
    
    public int getConnReq()
    {
        return this.connReq;
    }

    public int getConnRes()
    {
        return this.connRes;
    }

    public int getConnStart()
    {
        return this.connStart;
    }

    /**
     * True when the socket or either stream is null; send then fails at once with 499, and
     * sendResponse writes nothing.
     */
    public boolean busted()
    {
        return (sock == null || out == null || in == null);
    }

    /**
     * Joins the remaining header tokens with single spaces, so runs of whitespace collapse, and
     * adds a newline when a gathered body follows. Example: tokens "a  b" with payload "x\n" give
     * "a b\n" and then "x\n".
     */
    private void fixupPayloads(StringTokenizer stk)
    {
        prePayload.setLength(0);
        
        if (stk.hasMoreTokens())
        {
            prePayload.append(stk.nextToken());
            while (stk.hasMoreTokens())
            {
                prePayload.append(" " + stk.nextToken());
            }
            if (payload.length() > 0)
            {
                prePayload.append("\n");
            }
        }
    }
    
    /**
     * Called by the reader thread for every line, without the CR or LF; it runs on that thread
     * only, so the gathering state needs no lock.
     */
    private void processLine(String l)
    {
        if (!gathering)
        {
            DBG("Line: '" + l + "'");
        }
        if (banner == -1)
        {
            StringTokenizer stk = new StringTokenizer(l);
            // Blank lines are skipped while waiting for the banner.
            if (stk.countTokens() != 0)
            {
                String str = stk.nextToken();
                DBG("Parse banner");
                try
                {
                    banner = Integer.parseInt(str);
                    DBG("Banner: " + banner);
                }
                catch (NumberFormatException e)
                {
                    DBG("Failed to parse banner");
                    banner = -1;
                }
                
                // A non-numeric first token leaves banner at -1, so it also lands here and closes
                // the connection; closing the socket makes the read in run fail, which runs the
                // usual cleanup.
                if (banner < 200 || banner > 399)
                {
                    // 405 alerts the manager before the connection is dropped like any other bad
                    // banner.
                    if (banner == 405)
                    {
                        mgr.changePasswordRequired();
                        DBG("Password does not match server, prompt user to change password");
                    }
                    DBG("Error banner, close socket");
                    banner = -1;
                    try
                    {
                        if (sock != null) sock.close();
                        in = null;
                        out = null;
                        sock = null;
                    }
                    catch (IOException e)
                    {
                    }
                }
                else
                {
                    mgr.showAvailability(true);
                    mgr.setConnStatus("Connected", 0, 200, 0);
                    // Seconds, not milliseconds, to fit an int.
                    connStart = (int)(System.currentTimeMillis() / 1000);
                }
                DBG("Ok Banner was: " + banner);
            }
        }
        else
        {
            if (gathering)
            {
                if (l.compareTo(".") == 0)
                {
                    DBG("Gathered " + gatherCount + " lines");
                    gathering = false;
                }
                else
                {
                    gatherCount++;
                    // Undoes the dot-stuffing done by sendPayload: one leading '.' is removed, so
                    // a received "..x" becomes ".x".
                    if (l.length() > 0 && l.charAt(0) == '.')
                    {
                        payload.append(l.substring(1) + "\n");
                    }
                    else
                    {
                        payload.append(l + "\n");
                    }
                }
            }
            else
            {
                firstLine = l;
                // Each new message starts with an empty body, so a single-line message never
                // carries the previous message's payload.
                payload.setLength(0);
                // A trailing backslash starts a multi-line payload; lines are
                // gathered until a line holding a single '.' and then handed
                // off together with the first line as a single message
                if (l.endsWith("\\"))
                {
                    gathering = true;
                    gatherCount = 0;
                    firstLine = l.substring(0, l.length() - 1);
                }
            }
            // Reached for single-line messages and right after the "." that ends a gathered body;
            // firstLine still holds the header without its backslash.
            if (!gathering)
            {
                StringTokenizer stk = new StringTokenizer(firstLine);
                if (stk.countTokens() != 0)
                {
                    String str = stk.nextToken();
                    String tagStr = str;
                    
                    if (!stk.hasMoreTokens())
                    {
                        DBG("Insufficient tokens, ignoring");
                    }
                    else
                    {
                        String str1 = stk.nextToken();
                        // A second token that starts with a digit marks a response, for example
                        // "T3 200 OK"; anything else is a request, for example "T3 PING".
                        if (str1.length() > 0 && (str1.charAt(0) >= '0' && str1.charAt(0) <= '9'))
                        {
                            // A response needs a third token, the reason text, before it is looked
                            // up.
                            if (!stk.hasMoreTokens())
                            {
                                DBG("Insufficient tokens, ignoring");
                            }
                            else
                            {
                                Tag tag = tagPool.locateTag(tagStr);
                                if (tag == null)
                                    DBG("Unknown tag, ignoring:" + tagStr);
                                else
                                {
                                    int rc;
                                    try
                                    {
                                        // This can still fail, for example on "2x"; rc then
                                        // becomes -1 and fails both range checks below, so the
                                        // line is dropped.
                                        rc = Integer.parseInt(str1);
                                    }
                                    catch (NumberFormatException e)
                                    {
                                        DBG("Failed to parse response");
                                        rc = -1;
                                    }
                                    // Only final codes are counted; 1xx codes are not.
                                    if (rc >= 200 && rc < 600) connRes++;
                                    if (rc >= 100 && rc < 600)
                                    {
                                        String rcStr = stk.nextToken();
                                        fixupPayloads(stk);
                                        // A 1xx code leaves the tag allocated for more replies;
                                        // any other code is final, so the tag is released and its
                                        // value can be reused.
                                        if (rc >= 100 && rc <= 199)
                                        {
                                            tag.getRspHandler().intermediate(rc, rcStr, prePayload.toString() + payload.toString());
                                        }
                                        else
                                        {
                                            tag.getRspHandler().complete(rc, rcStr, prePayload.toString() + payload.toString());
                                            tagPool.releaseTag(tag);
                                        }
                                    }
                                }
                            }
                        }
                        else
                        {
                            String cmd = str1;
                            fixupPayloads(stk);
                            // The manager gets the sender's tag, so it can answer later through
                            // respond or sendResponse with the same tag.
                            mgr.handleRequest(tagStr, cmd, prePayload.toString() + payload.toString());
                        }
                    }
                }
            }
        }
    }

    /**
     * Writes one "tag response" line under the write lock; a tag of "*" means the request wants no
     * reply, so nothing is sent.
     */
    public void respond(String tag, String response)
    {
        DBG("Responding: " + tag + " " + response);
        if (tag.compareTo("*") != 0)
        {
            synchronized (writeSyncObj)
            {
                try
                {
                    out.write(tag + " " + response + "\n");
                    out.flush();
                }
                catch (IOException e)
                {
                    DBG("Sending response exploded");
                }
            }
        }
    }
    
    public void sendResponse(String tag, int rc, String rcStr)
    {
        sendResponse(tag, rc, rcStr, null);
    }
    
    /**
     * Writes "tag rc reason" and ends it either with a newline or with a gathered payload block.
     * It does nothing when the connection is busted, and write errors are ignored.
     */
    public void sendResponse(String tag, int rc, String rcStr, String payload)
    {
        if (!busted())
        {
            synchronized (writeSyncObj)
            {
                try
                {
                    out.write(tag + " " + rc + " " + rcStr);
                    if (payload != null && payload.length() != 0)
                    {
                        sendPayload(payload);
                    }
                    else
                    {
                        out.write("\n");
                    }
                    out.flush();
                }
                catch (IOException e)
                {
                }
            }
        }
    }
    
    public void send(ArtemisResponseHandler rspHandler, String cmd)
    {
        send(rspHandler, cmd, null);
    }

    /**
     * Writes a trailing backslash so the receiver starts gathering, dot-stuffs every line that
     * begins with '.', and ends with a lone "." line. Example: "a\n.b" is written as
     * "\\\na\n..b\n.\n", and the receiver strips one dot to get ".b" back.
     */
    private void sendPayload(String payload)
    throws IOException
    {
        out.write("\\\n");
        int i1;
        // Each pass writes one line up to and including its newline, and the rest of the payload
        // then starts with the '.' that was found.
        while ((i1 = payload.indexOf("\n.")) >= 0)
        {
            if (payload.charAt(0) == '.') out.write(".");
            out.write(payload.substring(0, i1 + 1));
            payload = payload.substring(i1 + 1);
        }
        if (payload.length() > 0 && payload.charAt(0) == '.')
        {
            out.write(".");
        }
        out.write(payload);
        out.write("\n.\n");
    }
    
    /**
     * Takes a tag bound to rspHandler from the pool; the reply line carrying that tag later
     * reaches the handler through processLine. If no tag is free, only a debug line is written and
     * the handler gets no callback.
     */
    public void send(ArtemisResponseHandler rspHandler, String cmd, String payload)
    {
        if (!busted())
        {
            Tag tag = tagPool.allocTag(rspHandler);
            if (tag != null)
            {
                DBG("Sending: '" + tag.getVal() + " " + cmd + "'");
                try
                {
                    synchronized (writeSyncObj)
                    {
                        // Counted before the write, so a send that then fails still counts.
                        connReq++;
                        DBG("On the wire '" + cmd + "'");
                        out.write(tag.getVal() + " " + cmd);
                        if (payload == null)
                        {
                            out.write("\n");
                        }
                        else
                        {
                            DBG("Sending payload '" + cmd + "'");
                            sendPayload(payload);
                        }
                        DBG("Flush '" + cmd + "'");
                        out.flush();
                        DBG("Done '" + cmd + "'");
                    }
                }
                catch (IOException e)
                {
                    DBG("Problem sending: '" + cmd + "'");
                    // 498 reports a local write failure; the tag is released because no reply for
                    // it can arrive.
                    rspHandler.complete(498, "ClientSideProblem", "");
                    tag.release();
                }
            }
            else
            {
                DBG("Could not send message, unique tag could not be allocated");
            }
        }
        else
        {
            // 499 tells the caller that no connection exists, without taking a tag.
            rspHandler.complete(499, "NoConn", "");
        }
    }

    /**
     * Each pass reads one connection until EOF or an error, then cleans up; the loop repeats only
     * while permaConn is true.
     */
    public void run()
    {
        int backOff = 0;
    
        do
        {
            try
            {
                // In one-shot mode connect has already created the socket and wrote the
                // credentials from the caller's thread.
                if (permaConn)
                {
                    createSocket();
                    writeCredentials();
                }
                
                // Reached only after a successful connect, so the next close starts back-off again
                // at 1 second; failed connects jump to the catch block with backOff unchanged.
                backOff = 0;
                byte[] data = new byte[128];
                StringBuffer sb = new StringBuffer();
                // Set after a CR, so that a following LF does not produce an empty extra line.
                boolean skipLf = false;
                while (in != null)
                {
                    int rc = in.read(data);
                    if (rc < 0)
                    {
                        break;
                    }
                    // Splits on CR or LF; the LF of a CRLF pair is skipped. Each byte becomes
                    // one char.
                    for (int i = 0; i < rc; i++)
                    {
                        if (data[i] == 0x0a && skipLf)
                        {
                            skipLf = false;
                        }
                        else if (data[i] == 0x0d || data[i] == 0x0a)
                        {
                            String l = sb.toString();
                            processLine(l);
                            sb = new StringBuffer();
                            skipLf = (data[i] == 0x0d);
                        }
                        else
                        {
                            sb.append((char)(data[i] & 0xff));
                            skipLf = false;
                        }
                    }
                }
                DBG("read() failed, exit reader thread");
            }
            catch (IOException ioe)
            {
                DBG("Reader thread IO-Exception: " + ioe);
            }
            DBG("Read complete");
            in = null;
            gathering = false;
            disconnect();
            // Every request still waiting gets a final 499 "Closed" callback, so no handler is
            // left waiting after the connection drops.
            Tag[] inflightTags = tagPool.getInflightTags();
            for (int i = 0; i < inflightTags.length; i++)
            {
                inflightTags[i].getRspHandler().complete(499, "Closed", "");
                inflightTags[i].release();
            }
            
            mgr.showAvailability(false);
            mgr.nudge();
            mgr.setConnStatus("Disconnected", 200, 0, 0);
            if (permaConn)
            {
                // Back-off after each failed or closed connection runs 1, 2, 4, 8, 16, 32 seconds
                // and then stays at 60.
                if (backOff == 0)
                {
                    backOff = 1;
                }
                else
                {
                    backOff *= 2;
                    if (backOff > 60)
                    {
                        backOff = 60;
                    }
                }
                // bounce and shutdown call notifyAll on this lock to end the wait early.
                synchronized (reconSyncObj)
                {
                    try
                    {
                        reconSyncObj.wait(backOff * 1000);
                    }
                    catch (InterruptedException e)
                    {
                    }
                }
            }
        }
        while (permaConn);
        DBG("Reader thread exiting");
    }

    /**
     * Only the socket is closed and cleared; busted() is still true afterwards because sock is
     * null.
     */
    public void disconnect()
    {
        if (sock != null)
        {
            try
            {
                sock.close();
            }
            catch (IOException e)
            {
            }
            sock = null;
        }
    }

    private void createSocket()
    throws IOException
    {
        DBG("Create socket");
        // An empty host or a port of zero or less fails here, before any status change, and run
        // treats it like any other connect failure.
        if (porticoHost.length() == 0)
        {
            throw new IOException("No host specified");
        }
        if (porticoPort <= 0)
        {
            throw new IOException("No port specified");
        }

        banner = -1;
        
        mgr.setConnStatus("Connecting", 200, 0, 0);
        // The handshake is started explicitly so the host name can be checked against the
        // certificate before any data is sent; a plain SSLSocket does not check the host name
        // itself, so the default HTTPS verifier is used.
        SSLSocketFactory f = (SSLSocketFactory)SSLSocketFactory.getDefault();
        SSLSocket sslSock = (SSLSocket)f.createSocket();
        try
        {
            // Gives up after 10 seconds if the connection cannot be made.
            sslSock.connect(new InetSocketAddress(porticoHost, porticoPort), 10000);
            sslSock.startHandshake();
            if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(porticoHost, sslSock.getSession()))
            {
                throw new IOException("Host name does not match certificate");
            }
            sock = sslSock;
            DBG("Socket created");
        }
        catch (SocketTimeoutException e)
        {
            // The unfinished socket is closed on any failure, and sock is assigned only after
            // every check has passed.
            closeQuietly(sslSock);
            // The timeout becomes a plain IOException, which is what run and connect expect.
            throw new IOException("Connect timeout");
        }
        catch (IOException e)
        {
            closeQuietly(sslSock);
            throw e;
        }
        DBG("Socket created(2)");
        // Setup i/o streams
        out = new OutputStreamWriter(sock.getOutputStream());
        DBG("OutputStreamWriter() created");
        in = sock.getInputStream();
        DBG("InputStream() created");
    }
    
    private static void closeQuietly(Socket s)
    {
        try
        {
            s.close();
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Sends lead MSISDN, device MSISDN, password and software version as one space-separated line;
     * the server answers with the banner that processLine checks.
     */
    private void writeCredentials()
    throws IOException
    {
        DBG("Write Credentials");
        mgr.setConnStatus("Authenticating", 0, 200, 0);
        out.write(leadMSISDN + " " + deviceMSISDN + " " + password + " " + swVersion + "\n");
        out.flush();
        mgr.setConnStatus("Awaiting Banner", 0, 200, 0);
        DBG("Done");
    }
    
    /**
     * The socket must exist before start, because run does not connect when permaConn is false and
     * exits at once if in is null; the credentials are then written from the caller's thread.
     */
    public void connect()
    throws IOException
    {
        permaConn = false;
        createSocket();
        DBG("Start Thread");
        start();
        writeCredentials();
    }

    /**
     * The permaConn check keeps start from being called a second time by repeated calls.
     */
    public void permaConnect()
    {
        if (!permaConn)
        {
            permaConn = true;
            start();
        }
    }
    
    public void setHostAndPort(String host, int port)
    {
        porticoHost = host;
        porticoPort = port;
    }

    /**
     * The new values are used the next time writeCredentials runs, that is, at the next connect.
     */
    public void setCredentials(String leadMSISDN, String deviceMSISDN, String password, String swVersion)
    {
        this.leadMSISDN = leadMSISDN;
        this.deviceMSISDN = deviceMSISDN;
        this.password = password;
        this.swVersion = swVersion;
    }

    /**
     * From a new thread, it closes the socket so the reader runs its cleanup and, in permanent
     * mode, reconnects; if there is no socket, it wakes the back-off wait so a reconnect is tried
     * at once.
     */
    public void bounce()
    {
        new Thread()
        {
            public void run()
            {
                if (sock != null)
                {
                    try
                    {
                        sock.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                else
                {
                    synchronized (reconSyncObj)
                    {
                        reconSyncObj.notifyAll();
                    }
                }
            }
        }.start();
    }

    /**
     * permaConn is cleared before the socket is closed or the wait is woken, so run exits after
     * its cleanup instead of connecting again.
     */
    public void shutdown()
    {
        permaConn = false;
        new Thread()
        {
            public void run()
            {
                if (sock != null)
                {
                    try
                    {
                        sock.close();
                    }
                    catch (IOException e)
                    {
                    }
                }
                else
                {
                    synchronized (reconSyncObj)
                    {
                        reconSyncObj.notifyAll();
                    }
                }
            }
        }.start();
    }
}
