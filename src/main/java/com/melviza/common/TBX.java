/*
 * Static helpers that read device and Wi-Fi details from Android system services, hide the soft
 * keyboard, and produce random strings and MD5 digests. Some helpers also keep first-run values
 * and a normalized MAC in the default shared preferences. These build on the plain readers:
 * getMacAddr caches what getWifiMacAddress returns, generateHardwareId falls back to
 * genRandomString when no MAC is known, and getV0 relies on getT0 having stored the first-run
 * version. The class itself holds no state, and its methods can be called in any order.
 */
package com.melviza.common;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class TBX
{
    @TargetApi(4)
    public static String getHardwareModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        String res;

        // The prefix check is case-sensitive and avoids repeating the maker. For example, maker
        // "Acme" with model "Acme X1" gives "ACME X1", and model "X1" gives the same result
        // through the concatenation.
        if (model.startsWith(manufacturer))
            res = model.toUpperCase();
        else
            res = (manufacturer + " "  +  model).toUpperCase();
        return res.trim();
    }

    public static String getApplicationVersion(Context context)
    {
        // This placeholder is returned when the package lookup throws; otherwise the manifest's
        // versionName is returned unchanged.
        String vers = "X.XX";
        
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            vers = packageInfo.versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
        }
        
        return vers;
    }
    
    public static String getWifiMacAddress(Context context)
    {
        // Stays empty when the Wi-Fi service is unavailable or there is no connection info.
        String addr = "";
        WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifiMan != null) {
            WifiInfo wifiInf = wifiMan.getConnectionInfo();
            if (wifiInf != null)
                addr = wifiInf.getMacAddress();
        }
        return addr;
    }
 
    public static boolean connectedToWiFi(Context context) 
    {
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        DBG.write("WIFI: check connectivity");
        if (mWifi != null) {
            DBG.write("WIFI: mWifi not null: " + mWifi.isConnected());
            if (mWifi.isConnected())
                return true;
        }
        return false;
    }
    
    public static String getCurrentSSID(Context context)
    {
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        String ssid = "";
        if (wifi != null) {
            // The connection is queried only while Wi-Fi is enabled; otherwise the result is the
            // empty string.
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wi = wifi.getConnectionInfo();
                if (wi != null) {
                    ssid = wi.getSSID();
                    if (ssid == null)
                        ssid = "";
                }
            }
        }
        // Strip the surrounding quotes, if any
        if (ssid.length() >= 2) {
            int firstQuote = ssid.indexOf('"');
            int lastQuote = ssid.lastIndexOf('"');
            // Quotes are removed only when they are both the first and the last character, so
            // "\"Home\"" becomes Home and an unquoted name is left as it is.
            if ((firstQuote == 0) && ((lastQuote == ssid.length()-1))) {
                ssid = ssid.substring(firstQuote + 1, lastQuote);
            }
        }
        return ssid;
    }
    
    /**
     * Number of levels passed to calculateSignalLevel, which yields 0 to 19, so the clamp below
     * keeps the result within 0..20 in any case.
     */
    public final static int MAX_SIG_STRENGTH = 20;

    public static int getWifiSignalStrength(Context context)
    {
        int val = 0;
        WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            if (wifi.getWifiState() == WifiManager.WIFI_STATE_ENABLED) {
                WifiInfo wi = wifi.getConnectionInfo();
                if (wi != null) {
                    val = WifiManager.calculateSignalLevel(wi.getRssi(), MAX_SIG_STRENGTH);
                    if (val > MAX_SIG_STRENGTH)
                        val = MAX_SIG_STRENGTH;
                    else if (val < 0)
                        val = 0;
                }
            }
        }
        return val;
    }
    
    /**
     * Rescales the 0..20 level to 0..max with integer division. For example, level 15 with max 5
     * gives 15*5/20 = 3, and max 0 returns 0 without querying Wi-Fi.
     */
    public static int getWifiSignalStrength(Context context, int max)
    {
        int val = 0;
        
        if (max != 0) {
            val = getWifiSignalStrength(context) * max / MAX_SIG_STRENGTH;
        }
            
        return val;
    }
    
    // -------------------------------------------------------------------------------
    
    public static long getT0(Context context)
    {
        // The first run records the current time and the app version at that moment; later calls
        // return the stored time. A value of 0 serves as the "not yet recorded" marker.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        long t0 = prefs.getLong("__T0__", 0);
        if (t0 == 0) {
            t0 = System.currentTimeMillis();
            String v0 = getApplicationVersion(context);
            SharedPreferences.Editor ed = prefs.edit();
            ed.putLong("__T0__", t0);
            ed.putString("__V0__", v0);
            ed.commit();
        }
        
        return t0;
    }
    
    public static String getV0(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Called only for its side effect, so that __V0__ is written on first use before it is
        // read here.
        getT0(context);
        String v0 = prefs.getString("__V0__", "");
        // An empty value means no version was recorded, so a fixed fallback is stored and returned
        // from then on.
        if (v0.length() == 0) {
            v0 = "0.00.00";
            SharedPreferences.Editor ed = prefs.edit();
            ed.putString("__V0__", v0);
            ed.commit();
        }
        
        return v0;
    }
    
    // -----------------------------------------------------------------------------

	public static String getMacAddr(Context context)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String str = prefs.getString("__MACADDR__", "");
        // The cached value is reused only if it is exactly 12 characters with no colons; anything
        // else triggers a fresh read from Wi-Fi.
        if ((str.length() == 0) || (str.indexOf(':') != -1) || (str.length() != 12)) {
            str = getWifiMacAddress(context);
            if ((str == null) || (str.length() == 0)) {
                // This fallback is not written to preferences, so the next call tries the Wi-Fi
                // MAC again.
                str = "000000000000";
            } else {
                str = str.toUpperCase();
                StringBuffer sb = new StringBuffer();
                // Only hex digits are kept after upper-casing, so "aa:bb:cc:dd:ee:ff" becomes
                // "AABBCCDDEEFF".
                for (int i = 0; i < str.length(); i++) {
                    char ch = str.charAt(i);
                    if ((ch >= '0') && (ch <= '9'))
                        sb.append(ch);
                    else if ((ch >= 'A') && (ch <= 'F'))
                        sb.append(ch);
                }
                str = sb.toString();
                SharedPreferences.Editor ed = prefs.edit();
                ed.putString("__MACADDR__", str);
                ed.commit();
            }
        }
        
        return str;
    }   
    
    public static String genRandomString(int size)
    {
        String chars = "0123456789abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ";
        StringBuffer sb = new StringBuffer();
        int len = chars.length();
        while (size > 0) {
            // Math.random() is in [0,1), so the index runs from 0 to 61 over the 62 characters. A
            // size of zero or less yields an empty string.
            sb.append(chars.charAt((int)(Math.random() * (double)len)));
            size--;
        }
        return sb.toString();        
    }

    public static String generateHardwareId(Context context) 
    {
        String mac = TBX.getMacAddr(context);
        // A random id is not stored here, so each call without a usable MAC returns a different
        // value.
        if ((mac == null) || mac.equals("000000000000"))
            mac = TBX.genRandomString(12);
        return mac;
    }    
   
    @TargetApi(3)
	public static String getCellularDataType(Context context)
    {
        ConnectivityManager cmgr = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        
        NetworkInfo ni = cmgr.getActiveNetworkInfo();
        String res;
        // The result is empty unless the active network is a mobile one, in which case the subtype
        // name is returned.
        if (ni == null)
            res = "";
        else if (ni.getType() != ConnectivityManager.TYPE_MOBILE)
            res = "";
        else {
            res = ni.getSubtypeName();
        }
        
        return res;
    }
    
    public static String getWifiIp(Context context)
    {
        String s = null;
        StringBuffer sb = new StringBuffer();
        
        WifiManager wifi = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        DhcpInfo dhcp = (wifi != null) ? wifi.getDhcpInfo() : null;
        
        // Returns null, not an empty string, when Wi-Fi or DHCP info is unavailable.
        if (wifi != null && dhcp != null) {
            int ip = dhcp.ipAddress;
            for (int k = 0; k < 4; k++) {
                if (k != 0)
                    sb.append('.');
                // The address is packed lowest byte first, so shifts of 0, 8, 16 and 24 give the
                // dotted parts in order. For example, 0x0101A8C0 gives 192.168.1.1.
                sb.append("" + ((ip >> (k*8)) & 0xff));
            }
            s = sb.toString();
        }
        
        return s;
    }
    
    public static void hideKeyboard(Context context, View v)
    {
        InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }
    
    public static String MD5Sum(String str)
    {
        // The string is converted to bytes with the platform default charset.
        return MD5Sum(str.getBytes());
    }

    public static String MD5Sum(byte[] data)
    {
        byte [] mdbytes;
        String enc;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(data);
            mdbytes = md.digest();
            // The 16-byte digest is encoded with the package's Base64 helper. If no MD5 provider
            // exists, the literal "MD5-ERR" is returned instead.
            enc = Base64.encode(mdbytes);
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            enc = "MD5-ERR";
        }
        
        return enc;
    }
}
