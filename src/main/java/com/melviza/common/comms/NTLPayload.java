/*
 * Holds a protocol message as an ordered list of text lines, where a line holding only ","
 * separates sections, and supplies static helpers to format and parse the values placed in those
 * lines. Lines are appended with addLine, addString or addSep, then consumed through one shared
 * read cursor by nextLine, eatToSep, getToNextSep or the iterator, while numSeps tracks how many
 * separators remain unread. reset rewinds the cursor and empties the list but keeps the array for
 * reuse.
 */
package com.melviza.common.comms;

import java.io.UnsupportedEncodingException;
import java.util.Iterator;
import java.util.StringTokenizer;

public class NTLPayload {

	/**
	 * Guards the static utf8arr buffer, which every call to utf82unicode reuses.
	 */
	static Object utf8SyncObj = new Object();
	static byte[] utf8arr = new byte[1024];

	/**
	 * Zero-pads to three digits: 7 gives "007", 42 gives "042", and 123 stays "123".
	 */
	public static String listIndex(int indx) {
		String rc;

		if (indx < 10)
			rc = "00"+indx;
		else if (indx < 100)
			rc = "0" + indx;
		else rc = ""+indx;

		return rc;
	}

	/**
	 * For a line such as key: "a\"b" the substring keeps both surrounding quotes, and decodeString
	 * then strips them and unescapes the body. A line with no ': "' or no quote yields an empty
	 * string.
	 */
	public static String extractStringArg(String line) {
		String rc;

		int q1 = line.indexOf(": \"");
		int q2 = line.lastIndexOf('"');
		if (q1 >= 0 && q2 >= 0) {
			rc = line.substring(q1+2,q2+1);
			rc= NTLPayload.decodeString(rc);
		} else rc = "";

		return rc;
	}

	public static int extractIntegerArg(String line) {
		int rc = 0;

		// Everything after ": " must parse as a whole int, so any trailing text makes the result
		// fall back to 0, as does a missing ": ".
		int pos = line.indexOf(": ");

		if (pos >= 0) {
			String num = line.substring(pos+2);
			try {
				rc = Integer.valueOf(num);
			} catch (NumberFormatException ex) {
			}
		}

		return rc;
	}

	private int numSeps = 0;
	private int index = 0;
	private int size = 0;
	private String[] lines;

	/**
	 * The iterator advances the same index used by nextLine, so iterating consumes lines. Unlike
	 * nextLine, it returns "," separators and leaves numSeps unchanged.
	 */
	public Iterator iterator() {
		Iterator rc = new Iterator() {
			public boolean hasNext() {
				return index < size;
			}

			public Object next() {
				return lines[index++];
			}

			public void remove() {
				throw new UnsupportedOperationException();
			}
		};

		return rc;
	}

	/**
	 * Reverses unicode2utf8: the low eight bits of each char are taken as one UTF-8 byte, and the
	 * bytes are then decoded.
	 */
	public static String utf82unicode(String utf8Str) {
		synchronized(utf8SyncObj) {
			String uStr;

			// Grows the shared buffer only when needed; it is never shrunk.
			if (utf8arr.length < utf8Str.length())
				utf8arr = new byte[utf8Str.length()];

			for (int i=0; i<utf8Str.length(); i++)
				utf8arr[i] = (byte)utf8Str.charAt(i);

			try {
				uStr = new String(utf8arr, 0, utf8Str.length(), "UTF-8");
			} catch (UnsupportedEncodingException uee) {
				uStr = utf8Str+": <Failed UTF-8 Conversion> : "+uee;
			}

			return uStr;
		}
	}

	/**
	 * Each UTF-8 byte becomes one char, so multi-byte characters expand into several chars.
	 * Casting those chars back to byte in utf82unicode restores the bytes.
	 */
	public static String unicode2utf8(String str) {
		byte[] byteArray;
		StringBuffer sb = new StringBuffer();
		
		try {
			byteArray = str.getBytes("UTF-8");
			sb = new StringBuffer();
			for (int i=0; i<byteArray.length; i++)
				sb.append((char)byteArray[i]);
		} catch (UnsupportedEncodingException une) {
		}
		
		return sb.toString();
	}
	
	/**
	 * Wraps the text in double quotes and escapes quote, backslash, CR and LF, so the result stays
	 * on one line; decodeString undoes this.
	 */
	public static String encodeString(String str) {
		StringBuilder sb = new StringBuilder();
		char[] chars = str.toCharArray();
		
		sb.append("\"");
		for (int i=0; i<chars.length; i++) {
			char c = chars[i];
			switch (c) {
			case '"': sb.append("\\\""); break;
			case '\\': sb.append("\\\\"); break;
			case '\r': sb.append("\\r"); break;
			case '\n': sb.append("\\n"); break;
			default: sb.append(c);
			}
		}
		sb.append("\"");

		return sb.toString();
	}
	
	public static String decodeString(String str) {
		StringBuilder sb = new StringBuilder();
		char[] chars = str.toCharArray();
		
		// Everything before the first quote is skipped. Decoding then stops at the next unescaped
		// quote, and any escape other than the four known ones is dropped.
		int i;
		for (i=0; i<chars.length; i++)
			if (chars[i] == '"')
				break;
		
		for (i++; i<chars.length; i++) {
			char c = chars[i];
			if (c == '\\') {
				i++;
				switch (chars[i]) {
				case '"': sb.append("\""); break;
				case '\\': sb.append("\\"); break;
				case 'r': sb.append("\r"); break;
				case 'n': sb.append("\n"); break;
				}
				
			} else if (c == '"') {
				break;
			} else sb.append(c);
		}

		return sb.toString();
	}
	
	private static char[] hexlut = 
		{'0','1','2','3','4','5','6','7','8','9','a','b','c','d','e','f'};
	
	/**
	 * Writes each byte as two lowercase hex digits inside brackets. The & 0xf masks drop sign
	 * extension, so byte -1 gives "ff".
	 */
	public static String encodeData(byte[] data) {
		StringBuilder sb = new StringBuilder();
		
		sb.append('[');
		for (int i=0; i<data.length; i++) {
			int hi = (data[i] >> 4) & 0xf;
			int lo = (data[i] >> 0) & 0xf;
			sb.append(hexlut[hi]);
			sb.append(hexlut[lo]);
		}
		sb.append(']');

		return sb.toString();
	}
	
	public static byte[] decodeData(String str) {
		byte[] arr = null;
		char[] chars = str.toCharArray();

		if (chars.length >= 2 &&
		    chars[0] == '[' &&
		    chars[chars.length-1] == ']') {
		    // Two chars per byte, minus the brackets: "[0a1f]" has six chars, so it makes two
		    // bytes, and i = 1 and 3 store into arr[0] and arr[1]. Input without both brackets
		    // returns null.
		    arr = new byte[chars.length/2-1];
		    
		    for (int i=1; i<chars.length-1; i += 2) {
		    	byte val = 0;
		    	
		    	for (int j=0; j<2; j++) {
		    		val <<= 4;	
		    		char c = chars[i+j];
		    		
		    		if (c >= '0' && c <= '9')
		    			val |= (c - '0');
		    		else if (c >= 'a' && c <= 'f')
		    			val |= (c - 'a' + 10);
		    		else if (c >= 'A' && c <= 'F')
		    			val |= (c - 'A' + 10);
		    	}
		    	
		    	arr[i/2] = val;
		    }
		}
		
		return arr;
	}
	
	public int getNumSeps() {
		return numSeps;
	}

	/**
	 * Counts unread lines, separators included.
	 */
	public int getNumLines() {
		return size-index;
	}

	/**
	 * The lines array is kept, so later addLine calls overwrite old entries instead of
	 * reallocating.
	 */
	public void reset() {
		numSeps = 0;
		index = 0;
		size = 0;
	}

	public String nextLine() {
		String rc;

		// Separators are skipped, each one lowering numSeps. A null result means the cursor
		// reached the end.
		for(;;) {
			if (index >= size) {
				rc = null;
				break;
			} else if (! lines[index].equals(",")) {
				rc = lines[index++];
				break;
			} else {
				index++;
				numSeps--;
			}
		}

		return rc;
	}

	public String peekNextLine() {
		return (index < size)? lines[index] : null;
	}

	/**
	 * Only steps the cursor back one place, re-exposing the line last read; the argument is not
	 * stored.
	 */
	public void unPutLine(String l) {
		index--;
	}
	
	/**
	 * Starts at 20 slots and doubles once only one free slot remains: at size 19 in a 20-slot
	 * array, the next add copies into 38 slots.
	 */
	public void addLine(String str) {
		if (lines == null) {
			lines = new String[20];
		} else if (lines.length == size+1) {
			String[] tmp = lines;
			lines = new String[size*2];
			System.arraycopy(tmp, 0, lines, 0, size);
		}

		if (str.equals(","))
			numSeps++;

		lines[size++] = str;
	}
	
	/**
	 * Splits on any run of CR/LF chars, so empty lines are dropped.
	 */
	public void addString(String str) {
		StringTokenizer stk = new StringTokenizer(str, "\r\n");
		while (stk.hasMoreTokens())
			addLine(stk.nextToken());
	}

	public void addSep() {
		addLine(",");
	}

	/**
	 * Discards lines up to and including the next separator, or up to the end.
	 */
	public void eatToSep() {
		for(;;) {
			if (index >= size)
				break;
			String l = lines[index++];
			if (l.equals(",")) {
				numSeps--;
				break;
			}
		}
	}

	/**
	 * Works like eatToSep, but returns the skipped lines, each followed by a newline.
	 */
	public String getToNextSep() {
		StringBuffer sb = new StringBuffer();
		
		for(;;) {
			if (index >= size)
				break;
			String l = lines[index++];
			if (l.equals(",")) {
				numSeps--;
				break;
			} else sb.append(l+"\n");
		}
	
		return sb.toString();
	}
	
	public String toString() {
		StringBuilder sb = new StringBuilder();
		
		for (int i=0; i<size; i++) {
			sb.append(lines[i]);
			sb.append("\n");
		}
		
		return sb.toString();
	}
	
	public void dump(String str) {
		System.out.println("Payload:");
		for (int i=0; i<size; i++)
			System.out.println(str+"]"+lines[i]);
		System.out.println();
	}
	
	public void dump() {
		dump("");
	}
}
