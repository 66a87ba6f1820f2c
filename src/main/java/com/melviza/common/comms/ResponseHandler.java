/*
 * Callback for a command's reply, carrying the status code, the status text and the reply payload
 * lines.
 */
package com.melviza.common.comms;

public interface ResponseHandler {
	public void result(int rc, String text, NTLPayload payload);
}
