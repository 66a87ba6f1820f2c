/*
 * Checks a user-entered activation code locally, sends valid codes to an activation server on a
 * worker thread, and stores the settings in the reply as shared preferences. The calling thread
 * reduces the input to digits and validates its check digit. It then starts NetworkThread and
 * waits on a shared NwSync monitor until the thread sets the completion flag. The thread parses
 * the reply into a Hashtable of name/value pairs, which processActivationHash then writes as typed
 * preferences.
 */
package com.melviza.common.activation;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melviza.common.DBG;
import com.melviza.common.comms.ActivationConn;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.StringTokenizer;

public class ActivationCode
{
    /**
     * Monitor and completion flag shared by the waiting caller and the network thread. The flag is
     * read and written only while the monitor is held.
     */
    private static class NwSync
    {
        boolean netCommsComplete = false;
    }
    
    private static class NetworkThread extends Thread
    {
        private Hashtable<String, String> hash;
        private String key;
        private NwSync nwSync;
        
        @Override
        public void run()
        {  
            // The thread holds the monitor for the whole exchange, so it cannot enter this block
            // until the caller has called wait and released the lock. As a result the notify
            // cannot be missed.
            synchronized(nwSync) {
                DBG.write("Network Thread Running");
                ActivationConn ac = new ActivationConn("activation.example", 19501);
                DBG.write("Send activation code '" + key + "'");
                String s = ac.getActivationString(key);
                
                DBG.write("String: '" + s + "'");
                StringTokenizer stk = new StringTokenizer(s, "\n");
                while (stk.hasMoreTokens()) {
                    String l = stk.nextToken();
                    // Reply lines have the form "name: value". The check idx > 0 skips lines
                    // without the separator or with an empty name, and a repeated name keeps its
                    // last value.
                    int idx  = l.indexOf(": ");
                    if (idx > 0) {
                        hash.put(l.substring(0, idx), l.substring(idx + 2));
                    }
                }
                
                nwSync.netCommsComplete = true;
                nwSync.notifyAll();
            }
        }
        
        NetworkThread(Hashtable<String, String>hash, String key, NwSync nwSync)
        {
            this.hash = hash;
            this.key = key;
            this.nwSync = nwSync;
        }
    }
    
    /**
     * Keeps only ASCII digits, so "123-405-678" becomes "123405678".
     */
    private static String cleanupCode(String c)
    {
        StringBuffer sb = new StringBuffer();
        
        for (int i = 0; i < c.length(); i++) {
            char ch = c.charAt(i);
            if ((ch >= '0') && (ch <= '9'))
                    sb.append(ch);
        }
        return sb.toString();
    }
    
    /**
     * Accepts exactly nine digits whose fifth digit equals the sum of the other eight, mod 13,
     * then mod 10. For 123405678 the other digits sum to 36; 36 mod 13 = 10 and 10 mod 10 = 0,
     * which matches the fifth digit 0.
     */
    private static boolean validateCode(String c)
    {
        boolean valid;
        
        if (c.length() != 9)
            valid = false;
        else {
            int sum = 0;
            for (int i = 0; i < 9; i++) {
                if (i != 4) {
                    char ch = c.charAt(i);
                    sum += ch - '0';
                }
            }
            
            sum = (sum % 13) % 10;
            if (c.charAt(4) == ('0' + sum))
                valid = true;
            else
                valid = false;
        }
        
        if (!valid)
            DBG.write("Validation of '" + c + "' failed");
        else
            DBG.write("Validation of '" + c + "' succeeded");
        
        return valid;
    }    
    
    // Returns: success if activated properly, failure otherwise
    // Can block network communications, so call this from another thread
    public static boolean processActivationCode(Activity activity, String c)
    {
        boolean ok = false;
        NwSync nwSync = new NwSync();

        // Keep only the digits, dropping the '-' separators and any other characters
        String s = cleanupCode(c);
        
        if ( !validateCode(s)) {
                // An invalid code blocks the caller for about five seconds before false is
                // returned, because nothing notifies this monitor.
                synchronized(nwSync) {
                    try {
                        nwSync.wait(5000);
                    }
                    catch (InterruptedException e) {
                    }
                }
        }
        else {
            Hashtable<String, String> actiHash = new Hashtable<String, String>();
            NetworkThread nt = new NetworkThread(actiHash, s, nwSync);
            
            // The thread is started while the lock is held, so it cannot finish and notify before
            // this thread waits. The loop keeps waiting through spurious wakeups and interrupts
            // until the flag is set.
            synchronized(nwSync) {
                nwSync.netCommsComplete = false;
                nt.start();
                while (!nwSync.netCommsComplete) {
                    try {
                        nwSync.wait();
                    }
                    catch (InterruptedException e) {
                    }
                }
            }

            processActivationHash(activity, actiHash);
            // True is returned after any completed exchange, even if the reply held no usable
            // lines.
            ok = true;
        }
        
        return ok;
    }

    private static void processActivationHash(Activity activity, Hashtable<String, String>hash)
    {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        
        Set<String> keys = hash.keySet();
        String key, val, type;
        SharedPreferences.Editor editor = sharedPrefs.edit();
 
        for (Iterator<String> it = keys.iterator(); it.hasNext(); ) {
            key = it.next();
            val = hash.get(key);
            // Each name carries a three-character type prefix. For example, "[I]count" with "5"
            // stores int 5 under "count"; shorter names and unknown prefixes are skipped.
            if (key.length() > 3) {
                type = key.substring(0,3);
                key = key.substring(3);
                DBG.write("Key/Type/Val: '" + key + "'/'" + type + "'/'" + val + "'");
                if (type.compareToIgnoreCase("[S]") == 0) {
                    editor.putString(key, val);
                } 
                else if (type.compareToIgnoreCase("[I]") == 0) {
                    try {
						// A non-numeric value for an int entry is dropped silently.
						int iVal = Integer.parseInt(val);
                        editor.putInt(key, iVal);
                    }
                    catch(NumberFormatException nfe) {
                    }
                }
                else if (type.compareToIgnoreCase("[B]") == 0) {
                    // Only the exact value "1" stores true; any other value stores false.
                    editor.putBoolean(key, ((val.compareTo("1") == 0) ? true : false));
                }
                
            }
        }
        // All entries are applied in a single commit after the loop.
        editor.commit();
    }
}
