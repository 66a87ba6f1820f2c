/*
 * String-to-string Hashtable that also carries an MD5 sum string, empty until set.
 */
package com.elsalin.core.phone;

import java.util.Hashtable;

public class SmsHashtable extends Hashtable<String, String>{
	private String md5Sum = "";
	public String getMd5Sum() {
		return md5Sum;
	}
	public void setMd5Sum(String md5Sum) {
		this.md5Sum = md5Sum;
	}
}
