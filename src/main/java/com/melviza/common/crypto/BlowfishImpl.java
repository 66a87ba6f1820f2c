package com.melviza.common.crypto;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The Blowfish block cipher on whole 8-byte blocks; the caller pads the data.
 */
public class BlowfishImpl
{
    private Cipher encrypter;
    private Cipher decrypter;

    public void init(String key) throws Exception
    {
        SecretKeySpec spec = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
        encrypter = Cipher.getInstance("Blowfish/ECB/NoPadding");
        encrypter.init(Cipher.ENCRYPT_MODE, spec);
        decrypter = Cipher.getInstance("Blowfish/ECB/NoPadding");
        decrypter.init(Cipher.DECRYPT_MODE, spec);
    }

    public byte[] encrypt(byte[] data)
    {
        return run(encrypter, data);
    }

    public byte[] decrypt(byte[] data)
    {
        return run(decrypter, data);
    }

    private static byte[] run(Cipher cipher, byte[] data)
    {
        try
        {
            return cipher.doFinal(data);
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }
    }
}
