/*
 * Interface whose implementers supply two strings: a service UUID and an RfComm name.
 */
package com.elsalin.core.common;

public interface BluetoothIdProvider {
	String getServiceUUID();
	
	String getRfCommName();
	
}
