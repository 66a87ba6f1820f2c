/*
 * Represents one log line with an index, a timestamp and text, and turns a raw message into zero
 * or more such entries. New entries take consecutive indexes from a static counter that initIndex
 * seeds. Entries read back from storage use the package-private constructor, which keeps their
 * stored values.
 */
package com.melviza.common.logging;

import android.text.format.DateFormat;

import java.util.ArrayList;
import java.util.Date;
import java.util.StringTokenizer;

public class LogEntry {
    private static long nextIndex = 0;
    
    public static void initIndex() {
        nextIndex = System.currentTimeMillis();
    }

    private long index;
    public long getIndex() { return index; }
    
    private long timestamp;
    public long getTimestamp() { return timestamp; }
    public String getTimestampAsString() {
        long ts = timestamp;
        
        String dstr = DateFormat.format("kk:mm:ss", new Date(ts)).toString();
        return dstr;
    }
    private String text;
    public String getText() { return text; }
    
    LogEntry(long index, long timestamp, String text) {
        this.index = index;
        this.timestamp = timestamp;
        this.text = text;
    }
    
    private LogEntry(String text) {
        // The counter is not locked here; LOG.write calls create while holding its own lock.
        index = nextIndex++;
        timestamp = System.currentTimeMillis();
        this.text = text;
    }
    
    public static LogEntry[] create(String message) {
        return create(null, message);
    }
    
    public static LogEntry[] create(String prefix, String message) {
        
        if (prefix == null) {
            prefix = "";
        } else if (prefix.length() < 8) {
            // A prefix shorter than 8 characters is right-aligned to width 8 and followed by ": ".
            // For example, "net" becomes 5 spaces + "net: ". Longer prefixes are used unchanged.
            prefix = "        ".substring(prefix.length()) + prefix + ": ";
        }
        
        LogEntry[] res;
        
        // An empty message yields no entries.
        if (message.length() == 0) {
            res = new LogEntry[0];
        } else {
            int idx = message.indexOf('\n');
            // A message starting with a newline becomes a single entry holding the whole message,
            // embedded newlines included.
            if (idx == 0) {
                if (message.charAt(0) != ' ' || message.trim().length() != 0) {
                    res = new LogEntry[]{new LogEntry(prefix + message)};
                } else {
                    res = new LogEntry[0];
                }
            } else if (idx > 0 && message.charAt(0) != ' ' && idx == message.length() - 1) {
                res = new LogEntry[]{new LogEntry(prefix + message.substring(0,message.length() - 1))};
            } else {
                // Otherwise the message is split on newlines, and empty or blank lines are
                // dropped. For example, "a\n  \nb" gives "a" and "b". A message with no newline
                // gives one entry, or none if it is blank.
                StringTokenizer stk = new StringTokenizer(message, "\n");
                ArrayList<LogEntry> al = new ArrayList<LogEntry>();
                while (stk.hasMoreTokens()) {
                    String s = stk.nextToken();
                    if (s.trim().length() == 0) {
                        continue;
                    }
                    al.add(new LogEntry(prefix + s));
                }
                res = al.toArray(new LogEntry[0]);
            }
        }
        
        return res;
    }
    
}
