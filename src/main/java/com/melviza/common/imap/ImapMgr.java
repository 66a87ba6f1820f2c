/*
 * Runs one TLS IMAP session against imap.gmail.com. connect opens the socket, checks the
 * certificate against that host name and logs in, and it must run before any other instance
 * method. Each command method builds one IMAP command string and passes it to
 * ImapConn.SendCommand, which fills a list of ImapResponse objects and returns a status that the
 * code treats as success when 0. The methods then scan the response lines for UIDs or take the
 * first literal as message text. select records the folder that later UID FETCH, STORE and EXPUNGE
 * commands act on, and delete relies on it to return to that folder after working in the trash.
 */
package com.melviza.common.imap;

import com.melviza.common.DBG;
import com.melviza.common.JoshuaException;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.StringTokenizer;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class ImapMgr {

    /**
     * conn, rd and wr are created together in connect from the socket streams; sock is kept only
     * so disconnect can close it.
     */
    private ImapConn conn;
    private ConnReader rd;
    private ConnWriter wr;
    private SSLSocket sock;
    /**
     * Null until a select succeeds; select clears it first, so a failed select leaves it null
     * rather than naming the old folder.
     */
    private String currentFolder = null;
    private String username,password;

    private static void DBG(String s) {
        DBG.write("ImapMgr", s);
    }

    public ImapMgr(String username,String password) {
        this.username=username;
        this.password=password;
    }

    /**
     * Returns only the first line after the first blank line, e.g. "A: b\r\n\r\nhi\r\nthere" gives
     * "hi"; gives "" when there is no separator or the message starts with it, and the whole
     * remainder when no later CRLF exists.
     */
    public static String extractBody(String msg) {
        String body="";
        int sepIdx=msg.indexOf("\r\n\r\n");
        if(sepIdx>0) {
            body=msg.substring(sepIdx+4);
            int lineEndIdx=body.indexOf("\r\n");
            if(lineEndIdx>0)
                body=body.substring(0,lineEndIdx);
        }
        return body;
    }

    /**
     * Plain case-sensitive substring search for "hdr: ", so the first occurrence wins; a match
     * past the header/body separator, an empty value or a value with no closing CRLF all give "".
     */
    public static String extractHeader(String hdr, String msg) {
        int sep=msg.indexOf("\r\n\r\n");
        int startIdx=msg.indexOf(hdr+": ");
        if(startIdx>=0) {
            if(startIdx>sep && sep>=0)
                return "";
            startIdx+=hdr.length()+2;
            int endIdx=msg.indexOf("\r\n",startIdx);
            if(endIdx>startIdx)
                return msg.substring(startIdx,endIdx);
        }
        return "";
    }

    /**
     * The default SSLSocketFactory does not check the host name itself, so the session is verified
     * with the default HTTPS hostname verifier before any credentials are sent; on mismatch the
     * socket is closed and an exception thrown.
     */
    public void connect() throws Exception {
        SSLSocketFactory sslFactory=(SSLSocketFactory)SSLSocketFactory.getDefault();
        SSLSocket sslsocket=(SSLSocket)sslFactory.createSocket("imap.gmail.com", 993);
        if(!HttpsURLConnection.getDefaultHostnameVerifier().verify("imap.gmail.com", sslsocket.getSession())) {
            sslsocket.close();
            throw new SSLPeerUnverifiedException("Certificate does not match imap.gmail.com");
        }
        sock=sslsocket;
        rd=new ConnReader(sslsocket.getInputStream());
        wr=new ConnWriter(sslsocket.getOutputStream());
        conn=new ImapConn(rd, wr);
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        conn.SendCommand(results, "login "+username, password);
        for(int i=0;i<results.size();i++)
            DBG(i+": "+results.get(i).getLine());
        results.clear();
    }

    /**
     * The finally block closes the socket even when LOGOUT throws, and clearing sock stops a later
     * call from closing it twice.
     */
    public void disconnect() throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        try {
            conn.SendCommand(results, "logout");
        } finally {
            if(sock!=null) {
                sock.close();
                sock=null;
            }
        }
    }

    /**
     * COPY leaves the original in the selected folder; the trash UID comes from the COPYUID
     * response code, e.g. "OK [COPYUID 123 45 678] done" yields tokens COPYUID, 123, 45 and 678],
     * so the fourth token trimmed at "]" gives 678. Returns -1 when COPY fails, no COPYUID
     * appears, there are too few tokens or the UID will not parse.
     */
    private int moveToGmailTrash(int uid) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        DBG("Move to [Gmail]/Trash: "+uid);
        int newUid=-1;
        if(conn.SendCommand(results, "UID COPY "+uid+" \"[Gmail]/Trash\"")==0) {
            DBG("COPY Results");
            for(int i=0;i<results.size();i++) {
                ImapResponse rsp=results.get(i);
                DBG(i+": "+rsp.getLine());
                for(int j=0;j<rsp.getLiterals().size();j++)
                    DBG("    ["+j+"] "+rsp.getLiterals().get(j));
                int idx=rsp.getLine().indexOf("COPYUID ");
                if(idx!=-1) {
                    StringTokenizer st=new StringTokenizer(rsp.getLine().substring(idx));
                    if(st.countTokens()<4) {
                        DBG("Not enough tokens in response to find UID");
                        return -1;
                    }
                    st.nextToken();
                    st.nextToken();
                    st.nextToken();
                    String uidText=st.nextToken();
                    try {
                        idx=uidText.indexOf("]");
                        if(idx!=-1)
                            uidText=uidText.substring(0,idx);
                        newUid=Integer.parseInt(uidText);
                        DBG("UID of new message: "+newUid);
                    } catch(NumberFormatException e) {
                        DBG("Failed to parse '"+uidText+"' as UID");
                        return -1;
                    }
                }
            }
        }
        return newUid;
    }

    /**
     * Every response line containing "UID" is read by taking the next token and cutting it at ")",
     * so "(UID 57 BODY[...]" and "UID 57)" both give 57, paired with that response's literals; an
     * unparseable token makes Integer.valueOf throw out of the method.
     */
    private ImapHeaderBundle[] getHeadersRange(int startPoint, String endPoint, String header) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        ArrayList<ImapHeaderBundle> hdrList=new ArrayList<ImapHeaderBundle>();
        conn.SendCommand(results, "UID FETCH "+startPoint+":"+endPoint+" (UID body[header.fields ("+header+")])");
        DBG("FETCH Results");
        for(int i=0;i<results.size();i++) {
            ImapResponse rsp=results.get(i);
            String line=rsp.getLine();
            DBG(i+": "+line);
            int idx=line.indexOf("UID");
            if(idx!=-1) {
                StringTokenizer st=new StringTokenizer(line.substring(idx));
                if(st.countTokens()>=2) {
                    st.nextToken();
                    String uidText=st.nextToken();
                    idx=uidText.indexOf((int)')');
                    if(idx!=-1)
                        uidText=uidText.substring(0,idx);
                    int uid=Integer.valueOf(uidText);
                    String literals[] = rsp.getLiterals().toArray(new String[0]);
                    for(int j=0;j<literals.length;j++)
                            DBG("    '"+literals[j]+"'");
                        hdrList.add(new ImapHeaderBundle(uid, literals));
                }
            }
        }
        return hdrList.toArray(new ImapHeaderBundle[0]);
    }

    /**
     * The range "uid:uid" asks for a single message; null means no FETCH line was parsed, e.g. the
     * UID is not in the selected folder.
     */
    public ImapHeaderBundle getHeader(int UID, String header) throws Exception {
        ImapHeaderBundle ihbArr[]=getHeadersRange(UID, String.valueOf(UID), header);
        return ihbArr.length==0 ? null : ihbArr[0];
    }

    /**
     * In IMAP a range ending in "*" always includes the newest message, so when startPoint is
     * above every UID the result can still hold one bundle with a lower UID.
     */
    public ImapHeaderBundle[] getHeadersStartingAt(int startPoint, String header) throws Exception {
        return getHeadersRange(startPoint,"*",header);
    }

    /**
     * The header field is fetched only so each message produces a FETCH line to read the UID from;
     * the literals are just logged, and the UIDs come back in server order with the same "start:*"
     * rule as getHeadersStartingAt.
     */
    public int[] getUIDsStartingAt(int startPoint) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        ArrayList<String> uidList = new ArrayList<String>();
        conn.SendCommand(results, "UID FETCH "+startPoint+":* (UID body[header.fields (x-SmS-dbKey)])");
        DBG("FETCH Results");
        for(int i=0;i<results.size();i++) {
            ImapResponse rsp=results.get(i);
            String line=rsp.getLine();
            DBG(i+": "+line);
            int idx=line.indexOf("UID");
            if(idx!=-1) {
                StringTokenizer st=new StringTokenizer(line.substring(idx));
                if(st.countTokens()>=2) {
                    st.nextToken();
                    String uidText=st.nextToken();
                    idx=uidText.indexOf((int)')');
                    if(idx!=-1)
                        uidText=uidText.substring(0,idx);
                    uidList.add(uidText);
                }
            }
            String literals[] = rsp.getLiterals().toArray(new String[0]);
            for(int j=0;j<literals.length;j++)
                DBG("    '"+literals[j]+"'");
        }
        String uidStrs[]=uidList.toArray(new String[0]);
        int uids[]=new int[uidStrs.length];
        for(int idx=0;idx<uidStrs.length;idx++)
            uids[idx]=Integer.valueOf(uidStrs[idx]);
        return uids;
    }

    /**
     * The folder name is placed inside double quotes as given; returns 0 on success and -1 when
     * the server rejects it, leaving no folder recorded.
     */
    public int select(String folder) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        currentFolder=null;
        DBG("Select folder '"+folder+"'");
        if(conn.SendCommand(results, "SELECT \""+folder+"\"")!=0) {
            DBG("Select failed");
            return -1;
        }
        DBG("SELECT Results");
        for(int i=0;i<results.size();i++) {
            ImapResponse rsp=results.get(i);
            DBG(i+": "+rsp.getLine());
            for(int j=0;j<rsp.getLiterals().size();j++)
                DBG("    ["+j+"] "+rsp.getLiterals().get(j));
        }
        currentFolder=folder;
        return 0;
    }

    public int add(String folder, String payload) throws Exception {
        return add(folder, payload, false, 0);
    }

    public int add(String folder, String payload, boolean read) throws Exception {
        return add(folder, payload, read, 0);
    }

    /**
     * A timestamp of 0 sends no internal date so the server chooses one; otherwise the JVM time
     * zone is used and Locale.US keeps month names in English as IMAP expects.
     */
    public int add(String folder, String payload, boolean read, long timestamp) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        int uid=-1;
        String cmd="APPEND \""+folder+"\""+(read ? " (\\Seen)" : "");
        if(timestamp!=0) {
            SimpleDateFormat fmt=new SimpleDateFormat("dd-MMM-yyyy HH:mm:ss Z", Locale.US);
            cmd+=" \""+fmt.format(new Date(timestamp))+"\"";
        }
        // The payload is passed separately from the command line so it goes out as the message
        // body.
        int rc=conn.SendCommand(results, cmd, payload);
        if(rc!=0) {
            for(int i=0;i<results.size();i++) {
                String line=results.get(i).getLine();
                DBG.write("APPEND-ERROR: "+i+": "+line);
            }
            throw new JoshuaException("append failed");
        }
        DBG("APPEND Results: "+results.size());
        for(int i=0;i<results.size();i++) {
            String line=results.get(i).getLine();
            DBG(i+": "+line);
            // For "OK [APPENDUID 38505 3955] done" the tokens are APPENDUID, 38505 and 3955], so
            // the third token trimmed at "]" gives 3955; with no APPENDUID line the method returns
            // -1.
            int idx=line.indexOf("APPENDUID ");
            if(idx!=-1) {
                StringTokenizer st=new StringTokenizer(line.substring(idx));
                if(st.countTokens()<3) {
                    DBG("Not enough tokens in response to find UID");
                    throw new JoshuaException("Not enough tokens in append response");
                }
                st.nextToken();
                st.nextToken();
                String uidText=st.nextToken();
                try {
                    idx=uidText.indexOf("]");
                    if(idx!=-1)
                        uidText=uidText.substring(0,idx);
                    uid=Integer.parseInt(uidText);
                } catch(NumberFormatException e) {
                    DBG("Failed to parse '"+uidText+"' as UID");
                    throw new JoshuaException("Append succeeded, UID not in '"+uidText+"'");
                }
            }
        }
        results.clear();
        DBG("New message has UID: "+uid);
        return uid;
    }

    /**
     * +FLAGS adds the flag without removing existing ones and acts on the selected folder; the raw
     * SendCommand status is returned.
     */
    public int addFlag(int uid, String flag) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        DBG("Set flag '"+flag+"' for "+uid);
        int rc=conn.SendCommand(results, "UID STORE "+uid+" +FLAGS ("+flag+")");
        DBG("STORE Results");
        for(int i=0;i<results.size();i++) {
            String line=results.get(i).getLine();
            DBG(i+": "+line);
        }
        return rc;
    }

    /**
     * BODY[TEXT] is the message without its headers; null is returned on a failed fetch or when
     * the first response carries no literal.
     */
    public String getBody(int uid) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        String body=null;
        DBG("Get Body for "+uid);
        int rc=conn.SendCommand(results, "UID FETCH "+uid+" BODY[TEXT]");
        if(rc==0) {
            DBG("Results: "+results.size());
            if(results.size()>=1) {
                ImapResponse rsp=results.get(0);
                if(rsp.getLiterals().size()>=1) {
                    body=rsp.getLiterals().get(0);
                    DBG("Data: "+body);
                }
            }
        }
        return body;
    }

    /**
     * BODY[] returns headers and body together, the form extractHeader and extractBody parse; like
     * getBody it fetches without PEEK, so the server may mark the message as seen.
     */
    public String get(int uid) throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        String data=null;
        DBG("Get everything for "+uid);
        int rc=conn.SendCommand(results, "UID FETCH "+uid+" BODY[]");
        if(rc==0) {
            DBG("Results: "+results.size());
            if(results.size()>=1) {
                ImapResponse rsp=results.get(0);
                if(rsp.getLiterals().size()>=1) {
                    data=rsp.getLiterals().get(0);
                    DBG("Data: "+data);
                }
            }
        }
        return data;
    }

    public int markAsRead(int uid) throws Exception {
        return addFlag(uid, "\\Seen");
    }

    /**
     * Permanently removes every message flagged as deleted in the selected folder.
     */
    public int expunge() throws Exception {
        List<ImapResponse> results=new ArrayList<ImapResponse>();
        DBG("Sending EXPUNGE");
        int rc=conn.SendCommand(results, "EXPUNGE");
        DBG("EXPUNGE Results");
        for(int i=0;i<results.size();i++) {
            String line=results.get(i).getLine();
            DBG(i+": "+line);
        }
        return rc;
    }

    public int delete(int uid) throws Exception {
        // Both switches are fixed locals, so only the Gmail branch runs, and it returns 0 whatever
        // the individual steps return.
        boolean usingGmail=true;
        boolean leaveInTrash=false;
        int result;
        if(usingGmail) {
            // Gmail only really deletes a message once its copy in the trash is expunged too
            int newUid=moveToGmailTrash(uid);
            if(newUid>0 && !leaveInTrash) {
                // The trash copy is removed in the trash itself, then the old folder is selected
                // again before the original UID is flagged, because that UID only exists there.
                String tmp=currentFolder;
                select("[Gmail]/Trash");
                addFlag(newUid, "\\Deleted");
                expunge();
                select(tmp);
            }
            addFlag(uid, "\\Deleted");
            expunge();
            result=0;
        } else
            result=addFlag(uid, "\\Deleted");
        return result;
    }

}
