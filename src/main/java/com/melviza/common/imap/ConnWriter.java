/*
 * Writes strings to the connection's output stream as UTF-8 and reports their UTF-8 byte length.
 */
package com.melviza.common.imap;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

public class ConnWriter
{
    private OutputStream oStream;

    /**
     * Counts bytes, not characters, as an IMAP literal length needs, and returns -1 only if UTF-8
     * is unsupported.
     */
    int lengthInBytes(String msg)
    {
        int len;
        try
        {
            len = msg.getBytes("UTF-8").length;
        }
        catch (UnsupportedEncodingException uee)
        {
            len = -1;
        }

        return len;
    }

    void write(String data)
        throws
            IOException
    {
        try
        {
            oStream.write(data.getBytes("UTF-8"));
        }
        catch (UnsupportedEncodingException uee)
        {
        }
    }

    ConnWriter(OutputStream oStream)
    {
        this.oStream = oStream;
    }
}
