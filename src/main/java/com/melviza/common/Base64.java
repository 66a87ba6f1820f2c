/*
 * Converts between bytes and standard Base64 with the '+' and '/' alphabet and '=' padding. UTF-8
 * string helpers are built on top, plus a spaced hex dump. Encoding and decoding share two lookup
 * tables that are filled lazily, once, by init. Decoding returns null for a one-character input or
 * for any character outside the alphabet.
 */
package com.melviza.common;

import java.io.UnsupportedEncodingException;

/**
 * 
 * Base64 encoding and decoding.
 * 
 */
public class Base64 {

	/**
	 * Maps each 6-bit value 0..63 to its alphabet character; char2bits below is the reverse map,
	 * with -1 marking every non-alphabet byte.
	 */
	static private char[] bits2char = new char[64];
	static private byte[] char2bits = new byte[256];
	private static char[] hex = {'0', '1', '2', '3', '4', '5', '6', '7',
			 '8','9','A','B','C','D','E','F' };
	private static Object syncObj = new Object();
	private static volatile boolean initialised = false;

	/**
	 * Double-checked locking: initialised is volatile and is set only after both tables are
	 * filled, so no thread sees a half-built table.
	 */
	private static void init() {
		if ( !initialised ) {
			synchronized (syncObj) {
				if ( !initialised ) 
				{
					int i;
					for (i = 0; i < 64; i++) 
					{
						if (i < 26)
							bits2char[i] = (char) ('A' + i);
						else if (i < 52)
							bits2char[i] = (char) ('a' + (i - 26));
						else if (i < 62)
							bits2char[i] = (char) ('0' + (i - 52));
						else 
						{
							// Runs for both i = 62 and i = 63, writing both entries each time; the
							// second pass changes nothing.
							bits2char[62] = '+';
							bits2char[63] = '/';
						}
					}
					for (i = 0; i < char2bits.length; i++)
						char2bits[i] = -1;

					int j = 0;
					for (i = 'A'; i <= 'Z'; i++)
						char2bits[i] = (byte) j++;
					for (i = 'a'; i <= 'z'; i++)
						char2bits[i] = (byte) j++;
					for (i = '0'; i <= '9'; i++)
						char2bits[i] = (byte) j++;
					char2bits['+'] = (byte) j++;
					char2bits['/'] = (byte) j++;
					initialised = true;
				}
			}		
		}
	}

	public static byte[] decode(String s) 
	{
		// Removes newlines first, so line-wrapped input decodes the same as one long line.
		if (s.indexOf('\n') >= 0) 
		{
			StringBuffer sbtmp = new StringBuffer();
			int start = 0;
			for (int end; (end = s.indexOf('\n', start)) >= 0; start = end + 1)
				sbtmp.append(s.substring(start, end));
			if (start < s.length())
				sbtmp.append(s.substring(start));
			s = sbtmp.toString();
		}

		int len = s.length();
		// Each 4 characters yield 3 bytes, less one for each trailing '='. For example, "TWFu"
		// gives 3, "TWE=" gives 2 and "TQ==" gives 1.
		int dlen = (len / 4) * 3;

		init();
		
		// A lone character cannot form a byte and would also make charAt(len - 2) fail.
		if (len == 1)
			return null;
		if (len == 0)
			dlen = 0;
		else {
			if (s.charAt(len - 1) == '=')
				dlen--;
			if (s.charAt(len - 2) == '=')
				dlen--;
		}

		byte[] data = new byte[dlen];

		int val = 0;
		int bavail = 0;
		int tmp = 0;

		// Stops once dlen bytes are written, so padding characters are never looked up. Each
		// character adds 6 bits, and a byte is emitted whenever 8 or more are pending. For "TQ==":
		// T = 19 gives 6 bits; then 19*64+16 = 1232 with 12 bits, and 1232 >> 4 = 77 is the byte
		// 'M'.
		for (int i = 0, outPos = 0; outPos < dlen; i++) 
		{
			tmp = s.charAt(i) & 0xff;
			tmp = char2bits[tmp];
			if (tmp < 0) 
			{
				// Any non-alphabet character makes the whole result null.
				data = null;
				break;
			}
			val = (val << 6) + tmp;
			bavail += 6;

			if (bavail >= 8) {
				data[outPos++] = (byte) ((val >> (bavail -= 8)) & 0xff);
			}
		}

		return data;
	}
	
	/**
	 * Returns null when decode does, otherwise reads the bytes as UTF-8.
	 */
	public static String decodeToString(String input) {
		byte[] bytes = Base64.decode(input);
		String ret = null;
		try 
		{
			if (bytes != null)
				ret = new String(bytes, "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Do Nothing.
		}
		return ret;
	}

	public static String encode(String text) 
	{
		String encodedString = null;
		try 
		{
			encodedString = encode(text.getBytes("UTF-8"));
		} 
		catch (UnsupportedEncodingException e) 
		{
			// Nothing happens
		}
		return encodedString;
	}

	public static String encode(byte[] data) 
	{
		return encode(data, 0, data.length);
	}

	/**
	 * Encode the byte data to base 64 string.
	 * 
	 * @param data
	 *            byte[] data to be encoded
	 * @param off
	 *            int starting position
	 * @param len
	 *            int the length of data need to be encoded
	 * @return String encoded base64 String
	 */
	public static String encode(byte[] data, int off, int len) 
	{
		StringBuffer sb = new StringBuffer();

		init();
		
		int val;

		// Marks the end of the full 3-byte groups; with off 0 and len 5 it is 3, leaving 2 bytes
		// for the tail.
		int eod = off + len - (len % 3); // Length of data excluding trailing
		// odds.

		int i;
		for (i = off; i < eod; i += 3) 
		{
			val = 0;
			val += ((data[i + 0] & 0xff) << 16);
			val += ((data[i + 1] & 0xff) << 8);
			val += ((data[i + 2] & 0xff) << 0);

			sb.append(bits2char[(val >> 18) & 0x3f]);
			sb.append(bits2char[(val >> 12) & 0x3f]);
			sb.append(bits2char[(val >> 6) & 0x3f]);
			sb.append(bits2char[(val >> 0) & 0x3f]);
		}

		// A leftover byte is zero-filled and padded. For example, 'M' (77) gives 77 << 16, whose
		// first two 6-bit groups are 19 and 16, producing "TQ==".
		switch (len % 3) 
		{
		case 2: // 2 8-bit bytes left over to encode
			val = 0;
			val += ((data[i + 0] & 0xff) << 16);
			val += ((data[i + 1] & 0xff) << 8);

			sb.append(bits2char[(val >> 18) & 0x3f]);
			sb.append(bits2char[(val >> 12) & 0x3f]);
			sb.append(bits2char[(val >> 6) & 0x3f]);
			sb.append('=');
			break;

		case 1: // 1 8-bit byte left over to encode
			val = 0;
			val += ((data[i + 0] & 0xff) << 16);

			sb.append(bits2char[(val >> 18) & 0x3f]);
			sb.append(bits2char[(val >> 12) & 0x3f]);
			sb.append("==");
			break;

		case 0: // Nothing left over to encode
		default:
		}

		return sb.toString();
	}
	
	/**
	 * Writes two uppercase hex digits and a space per byte, so {0x4D, -1} gives "4D FF " with a
	 * trailing space.
	 */
	public static String byteArrayToString(byte[] data) 
	{
		StringBuffer sb = new StringBuffer();

		init();

		for ( int i = 0; i < data.length; i++ )
		{
			sb.append(hex[(data[i] >> 4) & 0xf]);
			sb.append(hex[(data[i] >> 0) & 0xf]);
			sb.append(' ');
		}

		return sb.toString();		
	}
}
