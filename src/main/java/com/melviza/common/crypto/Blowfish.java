/*
 * Turns strings into Base64 ciphertext and back, passing the block encryption to a BlowfishImpl
 * that is created in the constructor and given its key through init. encrypt pads the UTF-8 bytes
 * to a multiple of 8, stores the pad count in the final byte, encrypts and Base64-encodes the
 * result. decrypt reverses each step and strips the padding.
 */
package com.melviza.common.crypto;

import com.melviza.common.Base64;
import com.melviza.common.DBG;

import java.io.UnsupportedEncodingException;

public class Blowfish
{
    BlowfishImpl blowfish;

    public void init(String secretKey)
        throws
            Exception
    {
        blowfish.init(secretKey);
    }

    public String encrypt(String s)
    {
        byte[] bytes;
        try
        {
            bytes = s.getBytes("UTF-8");
        }
        catch (UnsupportedEncodingException uee)
        {
            bytes = new byte[0];
        }

        int sz = bytes.length;

        // Round up to multiple of 8
        int encSz = sz + 8 - (sz % 8);

        // For sz = 5, encSz = 8 and spare = 3. For sz = 8 a whole extra block is added, giving
        // encSz = 16 and spare = 8, so there is always at least one spare byte to carry the count.
        int spare =  encSz - sz;

        byte[] encBytes = new byte[encSz];
        System.arraycopy(bytes, 0, encBytes, 0, sz);

        // The number of spare bytes is written into the last byte

        encBytes[encSz - 1] = (byte) spare;

        byte[] result = blowfish.encrypt(encBytes);

        return Base64.encode(result);
    }

    public String decrypt(String s)
    {
        boolean dbg = false;

        byte[] bytes = Base64.decode(s);
        if (dbg)
            DBG.write("After base64 decode, cipherData is " + bytes.length);

        byte[] decrypted = blowfish.decrypt(bytes);

        // A count outside 0 to length-1 fails the check below, and decrypt then returns an empty
        // string instead of throwing.
        int spare = (int) decrypted[decrypted.length - 1];

        if (dbg)
            DBG.write("There are allegedly " + spare + " spare data bytes");
        String ret = "";

        if ((spare >= 0) && (spare < decrypted.length))
        {
            try
            {
                ret =
                    new String(decrypted, 0, decrypted.length - spare, "UTF-8");
            }
            catch (UnsupportedEncodingException uee)
            {
            }
        }
        else
        {
            if (dbg)
                DBG.write("Zoikes, spare looks rubbish");
        }

        return ret;
    }

    public Blowfish()
    {
        blowfish = new BlowfishImpl();
    }
};
