/*
 * Checked exception carrying either a message or a cause.
 */
package com.melviza.common;

public class JoshuaException extends Exception {
	public JoshuaException(String txt) {
		super(txt);
	}

	public JoshuaException(Throwable t) {
		super (t);
	}
}
