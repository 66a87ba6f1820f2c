/*
 * Sends SMS through the platform SmsManager and routes the sent and delivery broadcasts back to
 * the instance that sent them. sendWorker tags each PendingIntent with a random per-process token
 * and this instance's identifier, and stores the caller's listener under the message timestamp.
 * The receivers registered in the constructor drop broadcasts that lack the token. The handlers
 * then drop broadcasts carrying another identifier, so several instances can share the two
 * actions. A successful new send is recorded in SmsInfoServer before the listener hears of it, and
 * a delivery report marks the stored message delivered by number and timestamp.
 */
package com.elsalin.core.phone;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.telephony.SmsManager;

import com.melviza.common.DBG;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Hashtable;

public class SmsSender {

	/**
	 * Last request code handed out; it is static so all instances draw from one sequence.
	 */
	private static int _intentId;
	private static final String SENT_ACTION = 		"SMSSENDER_SMS_SENT_ACTION";
	private static final String DELIVERED_ACTION = 	"SMSSENDER_SMS_DELIVERED_ACTION";
	/**
	 * Random per class load, so a broadcast from a PendingIntent made under an earlier load
	 * carries a different token and isOwnBroadcast rejects it.
	 */
	private static final String SENDER_TOKEN = new BigInteger(130, new SecureRandom()).toString(32);
	
	/**
	 * Guards the static _intentId and brHash across instances.
	 */
	private static Object syncObj= new Object();
	private Context context;
	private SmsInfoServer smsInfoServer;
	/**
	 * Listeners waiting for a sent result, keyed by the message timestamp as a string; the entry
	 * is removed when its result is handled.
	 */
	private Hashtable<String, SmsSenderListener> lsnrHash	= new Hashtable<String,SmsSenderListener>();

	/**
	 * Receivers stored under id+":sent" and id+":delivered", so a later SmsSender with the same id
	 * can find and unregister the earlier pair.
	 */
	private static Hashtable<String, BroadcastReceiver>brHash	= new Hashtable<String, BroadcastReceiver>();

	/**
	 * Written into every outgoing intent; the handlers compare it with the incoming extra because
	 * every registered receiver in the app sees each broadcast.
	 */
	private String smsSenderIdentifier;
	
	private static boolean isOwnBroadcast(Intent intent)
	{
		return SENDER_TOKEN.equals(intent.getStringExtra("com.elsalin.senderToken"));
	}

	/**
	 * Distinct request codes stop PendingIntent.getBroadcast from returning an earlier
	 * PendingIntent with another message's extras, since intents that differ only in extras count
	 * as equal.
	 */
	private int getNextIntentId()
	{
		synchronized (syncObj) {
			// Seeded from the clock in seconds; overflow is not handled.
			if (_intentId == 0)
				_intentId = (int)(System.currentTimeMillis()/1000);
				
			return ++_intentId;
		}
	}
	
	/**
	 * Handles a sent result of OK: it ignores intents with no identifier or another one, records a
	 * new message through insertSentMsg when needInsert is true, then removes and calls the
	 * listener stored under the timestamp.
	 */
	private void sendSuccess(Intent intent)
	{
		boolean needInsert = intent.getBooleanExtra("com.elsalin.needInsert", true);
		String num = intent.getStringExtra("com.elsalin.num");
		String msgText = intent.getStringExtra("com.elsalin.msgText");
		long timestamp = intent.getLongExtra("com.elsalin.timestamp",0);
		String id = intent.getStringExtra("com.elsalin.senderIdentifier");
		DBG.write("SMS Send Success, timestamp: "+timestamp);
		if (id == null)
		{
			DBG.write("SMS Send was performed by someone else, no ID, ignornig");
			return;
		}
		else if (id.compareTo(smsSenderIdentifier) != 0)
		{
			DBG.write("SMS Send Success Not for us '"+id+"' != '"+smsSenderIdentifier+"'");
			return;
		}
		else
		{
			DBG.write("SMS Send Success is for us '"+id+"'");
		}
		if (timestamp != 0) {
			if (needInsert){
				DBG.write("SMS Inserting message for '"+id+"'");
				smsInfoServer.insertSentMsg(num,timestamp,msgText);
			}

			// Removing the timestamp sends any later pass over this same Intent object into the
			// zero branch, so the insert and callback run once per object.
			intent.removeExtra("com.elsalin.timestamp");
			SmsSenderListener lsnr = lsnrHash.remove(String.valueOf(timestamp));
			if (lsnr != null) {
				DBG.write("Calling smsSendSuccess() on listener: "+lsnr);
				lsnr.smsSendSuccess();				
			}
			else
			{
				DBG.write("Sob, nobody cares about success");
			}
		}
		else
		{
			DBG.write("Not inserting message, looks like a multiple broadcast");
		}
	}
	
	/**
	 * Also called directly from sendWorker with the intent built there when SmsManager throws, so
	 * in that case the listener hears of the failure before sendWorker returns.
	 */
	private void sendFail(Intent intent)
	{
		long timestamp = intent.getLongExtra("com.elsalin.timestamp",0);
		String id = intent.getStringExtra("com.elsalin.senderIdentifier");
		
		DBG.write("SMS Send Fail, timestamp: "+timestamp);
		if (id == null || id.compareTo(smsSenderIdentifier) != 0)
		{
			DBG.write("SMS Send Fail Not for us '"+id+"' != '"+smsSenderIdentifier+"'");
			return;
		}
		else
		{
			DBG.write("SMS Send Fail is for us '"+id+"'");
		}
		// A zero timestamp means the intent was already handled, so no listener is removed or
		// called.
		if (timestamp != 0) {
			intent.removeExtra("com.elsalin.timestamp");
			SmsSenderListener lsnr = lsnrHash.remove(String.valueOf(timestamp));
			if (lsnr != null) {
				DBG.write("Calling smsSendFailure() on listener: "+lsnr);
				lsnr.smsSendFailure();				
			}
			else
			{
				DBG.write("Sob, nobody cares about failure");
			}
		}
	}
	
	/**
	 * Marks the stored message delivered, located by number and timestamp; it has no listener
	 * callback.
	 */
	private void messageDelivered(Intent intent)
	{
		String num = intent.getStringExtra("com.elsalin.num");
		@SuppressWarnings("unused")
		String msgText = intent.getStringExtra("com.elsalin.msgText");
		long timestamp = intent.getLongExtra("com.elsalin.timestamp",0);
		String id = intent.getStringExtra("com.elsalin.senderIdentifier");
		if (id == null)
		{
			DBG.write("SMS Send (Delivered) was performed by someone else, no ID, ignornig");
			return;
		}
		else if (id.compareTo(smsSenderIdentifier) != 0)
		{
			DBG.write("SMS Send (Deliered) Not for us '"+id+"' != '"+smsSenderIdentifier+"'");
			return;
		}
		else
		{
			DBG.write("SMS Send (Delivered) is for us '"+id+"'");
		}
		if (timestamp != 0)
			smsInfoServer.markAsDelivered(num, timestamp);	
	}
	
	/**
	 * New message: the timestamp is the current time, raised above minTimestamp if needed, and the
	 * message is inserted once the send succeeds.
	 */
	public void send(SmsSenderListener lsnr,
			String da,
			String text,
			boolean requestDeliveryReports,
			long minTimestamp)
	{
		sendWorker(lsnr, da, text, requestDeliveryReports,0,minTimestamp);
	}

	/**
	 * Resend of a stored message: scts becomes the timestamp, so results map to the existing
	 * record and nothing new is inserted; a zero scts is handled as a new send.
	 */
	public void reSend(SmsSenderListener lsnr,
			long scts, 
			String da, 
			String text, 
			boolean requestDeliveryReports)
	{
		sendWorker(lsnr, da, text, requestDeliveryReports, scts,0);
	}

	@SuppressWarnings("deprecation")
	private void sendWorker(SmsSenderListener lsnr,
			String da,
			String text,
			boolean requestDeliveryReports,
			long timestamp, 
			long minTimestamp)
	{
		boolean needInsert;
		if (timestamp == 0)
		{
			needInsert = true;
			timestamp = System.currentTimeMillis();
			// Example: a current time of 5000 with minTimestamp 5000 gives 5001, keeping the new
			// message strictly after minTimestamp.
			if (timestamp <= minTimestamp)
				timestamp = minTimestamp+1;

		}
		else
			needInsert = false;

		Intent intent = new Intent(SENT_ACTION);
		// setPackage restricts the broadcast to this app, and the extras carry everything the
		// handlers read back.
		intent.setPackage(context.getPackageName());
		intent.putExtra("com.elsalin.senderToken", SENDER_TOKEN);
		intent.putExtra("com.elsalin.needInsert", needInsert);
		intent.putExtra("com.elsalin.num", da);
		intent.putExtra("com.elsalin.msgText", text);
		intent.putExtra("com.elsalin.timestamp", timestamp);
		intent.putExtra("com.elsalin.senderIdentifier", smsSenderIdentifier);
		// With a null listener the result is still processed, but there is no callback.
		if (lsnr != null)
			lsnrHash.put(String.valueOf(timestamp), lsnr);
		
		PendingIntent sentPI = PendingIntent.getBroadcast(context, getNextIntentId(), intent, 0);
		
		DBG.write("SMS Send on behalf of '"+smsSenderIdentifier+"'");
		PendingIntent deliveredPI = null;
		if (requestDeliveryReports)
		{
			Intent deliveryIntent = new Intent(DELIVERED_ACTION);
			deliveryIntent.setPackage(context.getPackageName());
			deliveryIntent.putExtra("com.elsalin.senderToken", SENDER_TOKEN);
			deliveryIntent.putExtra("com.elsalin.num", da);
			deliveryIntent.putExtra("com.elsalin.msgText", text);
			deliveryIntent.putExtra("com.elsalin.timestamp", timestamp);
			deliveryIntent.putExtra("com.elsalin.senderIdentifier", smsSenderIdentifier);
			deliveredPI = PendingIntent.getBroadcast(context, getNextIntentId(), deliveryIntent, 0);
		}

		SmsManager smsMgr = SmsManager.getDefault();
		ArrayList<String> segs = smsMgr.divideMessage(text);
		DBG.write("Thers are "+segs.size()+" segments");
		if (segs.size() == 1)
		{
			DBG.write("Send single");
			try {
				smsMgr.sendTextMessage(da,
					null,
					text,
					sentPI, 
					deliveredPI);
			} catch (Exception e) {
				e.printStackTrace();
				// The exception means no sent broadcast will arrive, so the failure is reported
				// here instead.
				sendFail(intent);
			}
		}
		else
		{
			DBG.write("Send multipart");
			
			try {
				// Both lists must match segs in length; three segments give [null, null, sentPI]
				// and [null, null, deliveredPI], and deliveredPI is null when no reports were
				// requested.
				ArrayList<PendingIntent> sentAL = new ArrayList<PendingIntent>();
				ArrayList<PendingIntent> deliveredAL = new ArrayList<PendingIntent>();

				// Only the last segment reports sent/delivered status
				for (int loop = segs.size();loop > 1;loop--)
				{
					sentAL.add(null);
					deliveredAL.add(null);
				}
				sentAL.add(sentPI);
				deliveredAL.add(deliveredPI);

				smsMgr.sendMultipartTextMessage(da,
						null,
						segs, 
						sentAL,
						deliveredAL);
			} catch (Exception e) {
				e.printStackTrace();
				DBG.write("Failed sending long SMS (> 160 characters)");
				sendFail(intent);
			}
		}
	}
	
	/**
	 * Unregisters any receivers left by an earlier instance with the same id, then registers a
	 * pair bound to this instance; otherwise the old instance would keep handling broadcasts with
	 * this id as well.
	 */
	public SmsSender(Context context,SmsInfoServer smsInfoServer,String id)
	{	
		this.context = context;
		this.smsInfoServer = smsInfoServer;
		smsSenderIdentifier = id;
		
		// Holding the lock makes the remove, unregister, put and register steps one unit against
		// another constructor call.
		synchronized(syncObj)
		{
			BroadcastReceiver sentBR = brHash.remove(id+":sent");
			BroadcastReceiver deliveredBR = brHash.remove(id+":delivered");

			if (sentBR != null)
				context.unregisterReceiver(sentBR);
			if (deliveredBR != null)
				context.unregisterReceiver(deliveredBR);

			
			sentBR = new BroadcastReceiver(){
				@Override
				public void onReceive(Context arg0, Intent intent) 
				{
					DBG.write("SMS sent intent received: "+this.getResultCode());
					if (!isOwnBroadcast(intent))
					{
						DBG.write("SMS sent intent not from this app, ignoring");
						return;
					}
					// -1 is Activity.RESULT_OK; any other code is a failure
					if (this.getResultCode() == -1)
						sendSuccess(intent);
					else
						sendFail(intent);
				}
			};
			brHash.put(id+":sent", sentBR);
			
			// Delivery reports ignore the result code, and every accepted one is passed to
			// messageDelivered.
			deliveredBR = new BroadcastReceiver(){
				@Override
				public void onReceive(Context arg0, Intent intent) {
					DBG.write("SMS delivered intent received: "+this.getResultCode());
					if (!isOwnBroadcast(intent))
					{
						DBG.write("SMS delivered intent not from this app, ignoring");
						return;
					}
					messageDelivered(intent);
				}
			};
			brHash.put(id+":delivered", deliveredBR);
			
			context.registerReceiver(sentBR, new IntentFilter(SENT_ACTION));
			context.registerReceiver(deliveredBR, new IntentFilter(DELIVERED_ACTION));
		}
	}

}
