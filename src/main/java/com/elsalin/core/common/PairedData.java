/*
 * Holds the pairing values for a Bluetooth device, which are set only through the constructors: a
 * listener key, a password, a crypto block and the device. The no-argument form uses empty strings
 * and a null device.
 */
package com.elsalin.core.common;

import android.bluetooth.BluetoothDevice;

public class PairedData {
	private String lsnrKey;
	private String passwd;
	private String cryptoBlock;
	private BluetoothDevice btDev;

	public String getLsnrKey() {
		return lsnrKey;
	}

	public String getPasswd() {
		return passwd;
	}
	
	public BluetoothDevice getBluetoothDevice() {
		return btDev;
	}

	public PairedData(String lsnrKey, String passwd, String cryptoBlock,
			BluetoothDevice btDev) {
		this.lsnrKey = lsnrKey;
		this.passwd = passwd;
		this.cryptoBlock = cryptoBlock;
		this.btDev = btDev;
	}
	
	public PairedData() {
		this("", "", "", null);
	}
}
