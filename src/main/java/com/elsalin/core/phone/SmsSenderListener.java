/*
 * Callback telling the caller of one send whether it succeeded or failed.
 */
package com.elsalin.core.phone;

public interface SmsSenderListener {
	public void smsSendSuccess();
	public void smsSendFailure();
}
