/*
 * Keeps at most one SmsInfoServerForWeb for the signed-in account and rebuilds it when the
 * credentials change. maybeCreateInfoServer creates a server and starts it connecting only when
 * getGPlusId returns a non-empty id. With no server, the status queries report not connected and a
 * zero web count. Changes to the server go through syncObj, while the getters read the field once
 * without locking.
 */
package com.elsalin.core.phone;

import com.elsalin.core.common.DinamoCoreActivity;
import com.melviza.common.comms.SocketManager;

public class WebConnectionManager {
	private PhoneController ctrlr;
	private SocketManager socketManager;
	
	private SmsInfoServerForWeb infoServer;
	private Object syncObj = new Object();

	private void maybeCreateInfoServer()
	{
		synchronized(syncObj)
		{
			if (infoServer == null)
			{
				String userId = DinamoCoreActivity.getGPlusId(ctrlr.context);
				if (userId.length() > 0)
				{
					infoServer = new SmsInfoServerForWeb(ctrlr, socketManager,userId);
					infoServer.startConnecting();
				}
			}
		}
	}
	
	/**
	 * Shuts down the old server before creating one for the current account; Java monitors are
	 * reentrant, so the nested lock in maybeCreateInfoServer does not block.
	 */
	public void credentialsChanged()
	{
		synchronized(syncObj)
		{
			if (infoServer != null)
			{
				infoServer.shutdown();
				infoServer = null;
			}
			maybeCreateInfoServer();
		}
	}
	
	public boolean isConnected()
	{
		// Read once into a local, so a concurrent credentialsChanged that nulls the field cannot
		// make the call run on null after the check.
		SmsInfoServerForWeb server = infoServer;
		return (server == null)
			? false
			: server.connectedToDWI();
	}
	
	public int getWebCount()
	{
		SmsInfoServerForWeb server = infoServer;
		return (server == null)
			? 0
			: server.getWebCount();
	}
	
	public void killBrowsers()
	{
		synchronized(syncObj)
		{
			if (infoServer != null)
				infoServer.killBrowsers();
		}
	}
	
	public WebConnectionManager(PhoneController ctrlr, SocketManager socketManager)
	{
		this.ctrlr = ctrlr;
		this.socketManager = socketManager;
		
		maybeCreateInfoServer();
	}
	
	
}
