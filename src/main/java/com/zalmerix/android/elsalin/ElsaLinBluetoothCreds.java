/*
 * Fixed RFCOMM service name and UUID for the Bluetooth link; both ends must use the same UUID to
 * find each other.
 */
package com.zalmerix.android.elsalin;

import com.elsalin.core.common.BluetoothIdProvider;

public class ElsaLinBluetoothCreds implements BluetoothIdProvider
{
	private ElsaLinBluetoothCreds(){}
	
	@Override
	public String getRfCommName()
	{
		return "ELSALIN";
	}
	
	@Override
	public String getServiceUUID()
	{
		return "df3bfc70-36e4-11e2-81c1-0800200c9a66";
	}
	
	/**
	 * The only way to get an instance, since the constructor is private.
	 */
	public static BluetoothIdProvider getProvider()
	{
		return new ElsaLinBluetoothCreds();
	}
}
