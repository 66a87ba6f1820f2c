/*
 * Broadcast receiver that only logs the action of each intent it receives under the "OMN" tag.
 */
package com.zalmerix.android.elsalin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class BluetoothReceiver extends BroadcastReceiver
{

	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.i("OMN", "Bluetooth Receiver: '" + intent.getAction() + "'");

	}
}
