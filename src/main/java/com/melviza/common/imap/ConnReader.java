/*
 * Buffers an InputStream so IMAP traffic can be read either as CRLF-terminated lines or as an
 * exact number of bytes for a literal. Both readers consume from the front of one growable buffer,
 * shift any leftover bytes down, and call readSomeBytes when too little is held.
 */
package com.melviza.common.imap;

import com.melviza.common.DBG;

import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;

public class ConnReader
{
    private static boolean verbose = false;

    private static void DBG(String msg)
    {
        if (verbose)
            DBG.write(msg);
    }

    /**
     * buffer[0, widx) holds bytes received but not yet consumed, and avail is the free space after
     * widx, so widx + avail always equals sz.
     */
    private InputStream iStream;
    private byte[] buffer;
    private int sz;
    private int widx;
    private int avail;

    /**
     * Reads at least minNumBytes bytes, or does a single read when minNumBytes is 0 or less. Each
     * read asks for available() bytes, or 16 when none are reported so the read blocks for at
     * least one, and end of stream becomes an IOException.
     */
    private void readSomeBytes(int minNumBytes)
        throws
            IOException
    {
        DBG("readSomeBytes(" + minNumBytes + ")");

        int totRead = 0;

        do
        {
            int avail_here = iStream.available();
            if (avail_here == 0)
                avail_here = 16;

            if (avail_here > avail)
            {
                // Grows just enough for this read to fit: sz 16, widx 10, avail 6 and 20 bytes
                // available give newSz 30 and avail 20.
                int newSz = sz + (avail_here - avail);

                byte[] newBuffer = new byte[newSz];

                for (int i = 0; i < widx; i++)
                    newBuffer[i] = buffer[i];

                avail = avail_here;
                sz = newSz;
                buffer = newBuffer;
            }

            int nread = iStream.read(buffer, widx, avail_here);
            if (nread <= 0)
                throw new IOException("End Of File");

            widx += nread;
            avail -= nread;
            totRead += nread;
            DBG("Read " + nread);

            if (minNumBytes <= 0)
                break;
        } while (totRead < minNumBytes);

        DBG("Total Read: " + totRead);
    }

    /**
     * Returns the text before the first CR LF, reading more until one is buffered. For buffered
     * 'A1 OK\r\nX' it returns 'A1 OK', moves X to index 0 and sets widx to 1.
     */
    public String readLine()
        throws
            IOException
    {
        DBG("readLine(): widx " + widx + " avail " + avail + " size " + sz);

        for ( ; ; )
        {
            int eolIdx = -1;

            for (int i = 0; i < widx - 1; i++)
            {
                if ((buffer[i] == 0x0d) && (buffer[i + 1] == 0x0a))
                {
                    eolIdx = i;
                    break;
                }
            }

            if (eolIdx != -1)
            {
                String line = null;

                try
                {
                    line = new String(buffer, 0, eolIdx, "UTF-8");
                }
                catch (UnsupportedEncodingException uee)
                {
                }

                eolIdx += 2; // Skip past the \r\n

                int j = 0;

                for (int i = eolIdx; i < widx; i++)
                    buffer[j++] = buffer[i];

                avail += eolIdx;
                widx -= eolIdx;

                DBG("Read a line: '" + line + "'");
                return line;
            }
            else
            {
                readSomeBytes(0);
            }
        }
    }

    /**
     * Decodes exactly nBytes bytes, because an IMAP literal length counts bytes, and reads more
     * first when fewer are buffered.
     */
    public String readStringFromBytes(int nBytes)
        throws
            IOException
    {
        DBG("Asked to read string from " + nBytes + " bytes");
        if (nBytes < 0)
            throw new IOException("Invalid byte count: " + nBytes);

        if (nBytes > widx)
        {
            DBG("Not enough bytes, reading " + (nBytes - widx) + " more");
            readSomeBytes(nBytes - widx);
        }

        DBG("Got'em there are now " + widx + " bytes in the buffer");
        try
        {
            String ret = new String(buffer, 0, nBytes, "UTF-8");
            int j = 0;
            int i = nBytes;
            while (i < widx)
                buffer[j++] = buffer[i++];

            avail += nBytes;
            widx -= nBytes;
            DBG("Remaining bytes: '" + new String(buffer, 0, widx, "UTF-8") + "'");

            return ret;
        }
        catch (UnsupportedEncodingException uee)
        {
            return null;
        }
    }

    /**
     * Starts with an empty 16-byte buffer, which is replaced only by a larger one and never
     * shrinks.
     */
    ConnReader(InputStream iStream)
    {
        this.iStream = iStream;
        sz = 16;
        widx = 0;
        avail = sz;
        buffer = new byte[sz];
    }
}
