/*
 * Base activity that keeps the one live instance in a static field, so the static event methods
 * can post keyed messages to its handler from any thread. The handler then calls the matching
 * DinamoGuiUser method on the activity's own thread. Subclasses must call the two-argument
 * onCreate to register the instance and GUI user, and onDestroy unregisters it. The remaining
 * static helpers use default shared preferences and PrefsManager to store pairing data, the
 * hardware ID, terms acceptance, the Google+ ID and the notification sound. Further helpers fetch
 * Google tokens and take view snapshots.
 */
package com.elsalin.core.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;

import com.elsalin.core.phone.PhoneController;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.plus.PlusClient;
import com.melviza.common.DBG;
import com.melviza.common.TBX;
import com.melviza.common.appstate.PrefsManager;

import java.io.IOException;
import java.util.Set;

public class DinamoCoreActivity extends Activity
{
	public static final String COMMS_PASSWD          = "COMMS_PASSWD";
	public static final String GPLUSID               = "GPLUSID";
	public static final String BTDEVID               = "BTDEVID";
	public static final String STORED_PLAIN_PASSWORD = "STORED_PLAIN_PASSWORD";
	public static final String SIGNIN_SPLASH_SHOWN   = "SIGNIN_SPLASH_SHOWN";
	
	public static final String RN_FIRST_LINE         = "RN_FIRST_LINE";

	public static final String BACKUP_PREFIX         = "msgs.";
	public static final String BACKUP_SUFFIX         = ".msgbackup";


	
	//################################################
	//Stuff for the alpha release
	public static final int NUM_BETA_SLOTS        = 997;//Prime
	public static boolean CHRISTMAS_IS_OVER       = true;//TODO=ALPHA
	public static final String HARDWARE_ID        = "HARDWARE_ID";


	//--------------------------------------------
	//Statics
	private static void DBG(String str){ DBG.write(str); }
	private static Object syncObj = new Object();
	private static DinamoCoreActivity theInstance;
	private static int betaSlot               = -1;
	private static String hwId;
	private static GPlusService gPlusService;
	
	//---------------------------------------------------------
	//Handlers
	private DinamoGuiUser dgu; 
	private boolean inFocus;
	
	//------------------------------------------
	//Callback
	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			// Each posted bundle carries one key; the first matching key wins and unknown keys are
			// ignored. dgu must already be set by the two-argument onCreate when a message
			// arrives.
			Bundle d = msg.getData();
			if(d.containsKey("SERVICESTARTED"))
				dgu.serviceStarted();
			else if(d.containsKey("PHONENEEDSUPDATE"))
				dgu.phoneNeedsUpdate();
			else if(d.containsKey("RESTORESTARTED"))
				dgu.restoreStarted();
			else if(d.containsKey("PAIRINGSUCCESS"))
				dgu.pairingSuccess();
			else if(d.containsKey("PAIRINGFAILURE"))
				dgu.pairingFailure();
			else if(d.containsKey("PAIRINGDISCARDED"))
				dgu.pairingDiscarded();
			else if(d.containsKey("PAIREDALREADY"))
				dgu.pairedAlready();
			else if(d.containsKey("LINKUP"))
				dgu.linkUp();
			else if(d.containsKey("LINKDOWN"))
				dgu.linkDown();
			else if(d.containsKey("GUIREFRESH"))
				dgu.guiRefresh();
			else if(d.containsKey("COMMSEVENT"))
				dgu.commsEvent();
		}
	};
	
	
	/**
	 * Null before the two-argument onCreate runs and after the registered activity is destroyed,
	 * so every caller checks it.
	 */
	public static DinamoCoreActivity getInstance(){ return theInstance; }

	/**
	 * False when no activity is registered; otherwise the last value given to
	 * onWindowFocusChanged.
	 */
	public static boolean activityInFocus()
	{
		boolean res = false;
		if(theInstance != null)
			res = theInstance.inFocus;
		return res;
	}

	public static void setGPlusService(GPlusService gps)
	{
		gPlusService = gps;
	}
	
	public void reportHeapSize()
	{
		ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService( Context.ACTIVITY_SERVICE );
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo( memoryInfo );
		
		int[] pid = {android.os.Process.myPid()};
		activityManager.getProcessMemoryInfo(pid);
		
		int memoryClass = activityManager.getMemoryClass();
		// getMemoryClass is in megabytes, so a class of 64 logs 64*1024*1024 = 67108864 bytes.
		long available_bytes = memoryClass * 1024 * 1024;
		
		DBG("Heap size: " + available_bytes);
	}

	/**
	 * Not an Activity override: subclasses must call it from their own onCreate, or getInstance
	 * stays null and events are dropped. The most recently created activity replaces any earlier
	 * one.
	 */
	public void onCreate(Bundle savedInstanceState, DinamoGuiUser dgu)
	{
		super.onCreate(savedInstanceState);
		this.dgu = dgu;
		
		synchronized(syncObj)
			{ theInstance = this; }
		reportHeapSize();
	}
	
	@Override
	public void onWindowFocusChanged(boolean focus)
	{ inFocus = focus; }
	
	@Override
	public void onResume() { super.onResume(); }
	@Override
	public void onPause() { super.onPause(); }
	@Override
	public void onStop() { super.onStop(); }
	@Override
	public void onRestart() { super.onRestart(); }
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		synchronized(syncObj)
		{
			// Clears only when this is still the registered instance, so destroying an older
			// activity does not unregister a newer one that has already replaced it.
			if(theInstance == this)
				theInstance = null;
		}
	}


	//############################################################
	//Callbacks for exents
	public static void serviceHasStarted()
	{
		// Same as maybeSendMessage, except that the event is dropped without logging when no
		// activity is registered.
		DinamoCoreActivity dca = getInstance();
		if(dca != null)
		{
			DBG("The service has started");
			Bundle bundle = new Bundle();
			bundle.putString("SERVICESTARTED", "");
			Message msg = new Message();
			msg.setData(bundle);
			dca.handler.sendMessage(msg);
		}
	}
	
	public static void pairingDiscarded()
	{
		DinamoCoreActivity dca = getInstance();
		if(dca != null)
		{
			DBG("The Pairing has been discarded");
			Bundle bundle = new Bundle();
			bundle.putString("PAIRINGDISCARDED", "");
			Message msg = new Message();
			msg.setData(bundle);
			dca.handler.sendMessage(msg);
		}
	}

	/**
	 * Events sent while no activity exists are logged and lost; nothing is queued for a later
	 * instance.
	 */
	private static void maybeSendMessage(String msgKey, String msgValue)
	{
		DinamoCoreActivity dca = getInstance();
		if(dca != null)
		{
			Bundle bundle = new Bundle();
			bundle.putString(msgKey, msgValue);
			Message msg = new Message();
			msg.setData(bundle);
			dca.handler.sendMessage(msg);
		}
		else
			DBG("Launch Activity is NULL for '" + msgKey + "': '" + msgValue + "'");
	}
	
	public static void setLinkStatus(boolean connected)
	{
		maybeSendMessage(connected ? "LINKUP" : "LINKDOWN", "");
	}


	public static void pairingSuccess()
	{
		DBG("**********************************");
		DBG("********PAIRINGSUCCESS**********");
		maybeSendMessage("PAIRINGSUCCESS", "");
		DBG("**********************************");
		DBG("**********************************");
	}
	
	public static void phoneNeedsUpdate(){ maybeSendMessage("PHONENEEDSUPDATE", ""); }
	public static void restoreStarted()  { maybeSendMessage("RESTORESTARTED", ""); }
	public static void pairingFailure()  { maybeSendMessage("PAIRINGFAILURE", ""); }
	public static void pairedAlready()   { maybeSendMessage("PAIREDALREADY", ""); }

	/**
	 * Posts rather than calling dgu directly, so the refresh runs on the handler's thread even
	 * when it is requested from another thread.
	 */
	public void guiRefresh()
	{
		Bundle bundle = new Bundle();
		bundle.putString("GUIREFRESH", "");
		Message msg = new Message();
		msg.setData(bundle);
		handler.sendMessage(msg);
	}

	public static int getBetaSlot(Context context)
	{
		// Computed once per process and then cached. Each char code is added after a left shift,
		// e.g. "ab": 97, then 194+98=292, giving slot 292. Long IDs overflow int, and Java's
		// remainder keeps the dividend's sign, so the result lies in -996..996; a negative slot
		// fails this check and is recomputed on each call.
		if(betaSlot < 0)
		{
			//Hash the hardware id
			String hardwareId = getHwId(context);
			int tmp = 0;
			for(int i=0; i<hardwareId.length(); i++)
			{
				tmp = tmp << 1;
				tmp += (int)hardwareId.charAt(i);
			}
			betaSlot = tmp % NUM_BETA_SLOTS;
		}
		return betaSlot;
	}


	
	//###############################################################
	private static final String PAIRING_KEY              = "PAIRING_KEY";
	private static final String PAIRING_PASSWORD         = "PAIRING_PASSWORD";
	private static final String PAIRING_CRYPTO_BLOCK     = "PAIRING_CRYPTO_BLOCK";
	private static final String PAIRING_BLUETOOTH_DEVICE = "PAIRING_BLUETOOTH_DEVICE";
	private static final String PAIRING_DATA_VERSION_KEY = "PAIRING_DATA_VERSION";
	public  static final int PAIRING_DATA_VERSION        = 1;//Version 1
	/**
	 * Stores no Bluetooth device, so the saved address and BTDEVID become empty.
	 */
	public static void savePairingInfo(Context context, String key, String password, String blocksum)
	{
		savePairingInfo(context, key, password, blocksum, null);
	}
	public static void savePairingInfo(Context context, String key, String password, String blocksum, BluetoothDevice btDev)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = p.edit();
		String s = btDev == null ? "" : btDev.getAddress();
		DBG("Saving Pairing Key '" + key + "'");
		ed.putString(PAIRING_KEY, key);
		ed.putString(PAIRING_PASSWORD, password);
		ed.putString(PAIRING_CRYPTO_BLOCK, blocksum);
		ed.putString(PAIRING_BLUETOOTH_DEVICE, s);
		// getPairedData compares this version and treats data saved under any other value as
		// absent.
		ed.putInt(PAIRING_DATA_VERSION_KEY, PAIRING_DATA_VERSION);
		// commit writes synchronously, so getPairedData sees the new values immediately.
		ed.commit();
		// The Bluetooth sync looks the device up under BTDEVID.
		setBtDevId(context, s);
	}

	public static void saveRnFirstLine(Context context, String firstLine)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = p.edit();
		ed.putString(RN_FIRST_LINE, firstLine);
		ed.commit();
	}
	
	public static String getSavedRnFirstLine(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		return p.getString(RN_FIRST_LINE,  "");
	}
	
	//----------------------------------------------------------------
	//For the beta - legals
	private static final String TERMS_AND_CONDITIONS_TIMESTAMP = "TERMS_AND_CONDITIONS_TIMESTAMP";
	
	public static void saveTermsOk(Context context)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = p.edit();
		ed.putLong(TERMS_AND_CONDITIONS_TIMESTAMP, System.currentTimeMillis());
		ed.commit();
	}
	private static boolean termsAccepted_cached = false;
	/**
	 * Non-phone callers always get true. For phones, a true result is cached for the life of the
	 * process, while false re-reads the saved timestamp on every call, so saveTermsOk takes effect
	 * at the next check.
	 */
	public static boolean termsAccepted(Context context, boolean isPhone)
	{
		if(!isPhone)
			termsAccepted_cached = true;

		if(!termsAccepted_cached)
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			long okTimestamp = p.getLong(TERMS_AND_CONDITIONS_TIMESTAMP, 0L);
			if(okTimestamp > 0)
				termsAccepted_cached = true;
			else
				termsAccepted_cached = false;
		}
		return termsAccepted_cached;
	}

	private static void saveHwId(Context context, String id)
	{
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = p.edit();
		ed.putString(HARDWARE_ID, id);
		ed.commit();
	}
	/**
	 * Cached statically after the first call. An empty stored ID triggers generation and saving,
	 * so later runs reuse the same ID and therefore the same beta slot.
	 */
	public static String getHwId(Context context)
	{
		if(hwId == null)
		{
			SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
			hwId = p.getString(HARDWARE_ID, "");
			if(hwId.length() == 0)
			{
				hwId = TBX.generateHardwareId(context);
				saveHwId(context, hwId);
			}
		}
		return hwId;	
	}

	/**
	 * The empty pairing strings also clear BTDEVID through savePairingInfo, and the empty Google+
	 * ID notifies PhoneController. Clearing the stored password is what makes isPaired return
	 * false.
	 */
	public static void deletePairing(Context context)
	{
		savePairingInfo(context, "", "", "");
		setGPlusId(context, "");
		setStoredPlainPassword(context, "");
		DBG("DinamoCoreActiviry.deletePairing(): pairing info cleared");
	}

	/**
	 * Sums the char codes and picks one of ten hosts by the last digit, e.g. key "AB": 65+66=131,
	 * giving dt1. A null or empty key gets dt0.
	 */
	public static String generateHostName(String key)
	{
		String host = "dt0.msghost.example";//This is the default name
		if(key == null || key.length() == 0)
			DBG("DinamoCoreActivity.generateHostName(): key is empty, generating default host name = '" + host + "'");
		else
		{
			int num = 0;
			for(int i=0; i<key.length(); i++)
				num += Integer.valueOf(key.charAt(i));
			host = "dt" + String.valueOf(num%10) + ".msghost.example";
			DBG("DinamoCoreActivity.generateHostName(): generated host name ='" + host + "' from lsnr key='" + key + "' uniqueID=" + num + " = " + (num%10));
		}
		return host;
	}
	
	/**
	 * Depends only on the stored plain password, not on the pairing key or the device.
	 */
	public static boolean isPaired(Context context)
	{
		String pwd = getStoredPlainPassword(context);
		return pwd.length() > 0;
	}
	
	public static PairedData getPairedData(Context context)
	{
		PairedData pd;
		SharedPreferences p = PreferenceManager.getDefaultSharedPreferences(context);
		BluetoothAdapter btAdapter;
		BluetoothDevice btDev = null;
		String btMac = p.getString(PAIRING_BLUETOOTH_DEVICE, "");
		// A missing version reads as -1, so never-saved or differently versioned data yields a
		// default PairedData.
		if(p.getInt(PAIRING_DATA_VERSION_KEY, -1) != PAIRING_DATA_VERSION)
			pd = new PairedData();
		else
		{
			// The device stays null when Bluetooth is unsupported or off, when no address was
			// saved, or when the address is not among the bonded devices. The key, password and
			// block are returned in every case.
			btAdapter = BluetoothAdapter.getDefaultAdapter();
			if(btAdapter == null)
				DBG("Bluetooth not supported on device");
			else if(btAdapter.isEnabled() && btMac.length() > 0)
			{
				Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
				btDev = null;
				for(BluetoothDevice device : pairedDevices)
				{
					DBG("Compare '" + device.getAddress() + "' with '" + btMac + "'");
					if(device.getAddress().compareTo(btMac) == 0)
					{
						btDev = device;
						break;
					}
				}
			}
			DBG("Returning Paired Data with BluetoothDevice: " + (btDev == null ? "XXX" : btDev.getName()));
			pd = new PairedData(
					p.getString(PAIRING_KEY, ""),
					p.getString(PAIRING_PASSWORD, ""),
					p.getString(PAIRING_CRYPTO_BLOCK, ""),
					btDev);
		}
		return pd;
	}
	

	public static void invalidateGPlusAccessToken(Context context, String token)
	{
		DBG.write("Invalidating Google Token");
		if(token != null)
			GoogleAuthUtil.invalidateToken(context, token);
	}

	public static String getStoredPlainPassword(Context context)
	{
		PrefsManager pm = new PrefsManager(context);
		return pm.getPrefString(STORED_PLAIN_PASSWORD, "");
	}

	public static void setStoredPlainPassword(Context context, String password)
	{
		PrefsManager pm = new PrefsManager(context);
		pm.setPrefString(STORED_PLAIN_PASSWORD, password);
	}
	
	public static boolean getSignInSplashShown(Context context)
	{
		PrefsManager pm = new PrefsManager(context);
		return pm.getPrefBoolean(SIGNIN_SPLASH_SHOWN, false);
	}

	public static void setSignInSplashShown(Context context, boolean val)
	{
		PrefsManager pm = new PrefsManager(context);
		pm.setPrefBoolean(SIGNIN_SPLASH_SHOWN, val);
	}
	
	
	public static String getGPlusId(Context context)
	{
		PrefsManager pm = new PrefsManager(context);
		return pm.getPrefString(GPLUSID, "");
	}

	public static void setGPlusId(Context context, String newId)
	{
		PrefsManager pm = new PrefsManager(context);
		pm.setPrefString(GPLUSID, newId);
		
		PhoneController.credentialsChanged();
	}
	
	public static String getBtDevId(Context context)
	{
		PrefsManager pm = new PrefsManager(context);
		return pm.getPrefString(BTDEVID, "");
	}

	public static void setBtDevId(Context context, String newId)
	{
		PrefsManager pm = new PrefsManager(context);
		pm.setPrefString(BTDEVID, newId);
	}
	
static final int REQUEST_LOGIN = 8001;
	
	/**
	 * Returns null when no GPlusService is set, when it has no client, or when authorisation
	 * fails. GoogleAuthUtil.getToken blocks on the network and must not run on the main thread.
	 */
	public static String getGPlusAccessToken(Context context)
	{
		String token;
		PlusClient plusClient;
		token = null;
		if(gPlusService != null)
		{
			try
			{
				plusClient = gPlusService.getGPlusClient();
				if(plusClient != null)
				{
					token = GoogleAuthUtil.getToken(gPlusService.getOwnerContext(), plusClient.getAccountName(),
							"oauth2:https://www.googleapis.com/auth/plus.login");
					gPlusService.setServerSidePermission();
				}
			}
			catch(UserRecoverableAuthException e)
			{
				e.printStackTrace();
				// Starts the consent screen through theInstance when an activity exists; the result
				// comes back under REQUEST_LOGIN.
				DinamoCoreActivity dca = getInstance();
				if(dca != null)
					dca.startActivityForResult(e.getIntent(), REQUEST_LOGIN);
				token = null;
			}
			catch(IOException e)
			{
				e.printStackTrace();
				token = null;
			}
			catch(GoogleAuthException e)
			{
				e.printStackTrace();
				token = null;
			}
		}
		DBG.write("Returning Google Token: " + (token == null ? "none" : "present"));
		return token;
	}
	
	//####################################################
	//For image gathering code
	public Bitmap snapView(View v)
	{
		
		// The view must already be laid out: a zero width or height makes createBitmap throw.
		Bitmap bm = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bm);
		v.draw(canvas);
		return bm;
	}
	
	public Bitmap snapRoot()
	{
		// Captures only the content frame set by setContentView, not the title bar or status bar.
		View root = getWindow().getDecorView().findViewById(android.R.id.content);
		return snapView(root);
	}
	
	public void initialiseNotificationSound()
	{
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
		// Seeds newMsgSound with the system default notification URI the first time, so later
		// reads find a stored URI.
		String s = sharedPrefs.getString("newMsgSound", "");
		if(s.length() == 0)
		{
			// Set A Default Value For Our Ringtone Preferences
			s = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
			SharedPreferences.Editor ed = sharedPrefs.edit();
			ed.putString("newMsgSound", s);
			ed.commit();
		}
		DBG.write("Ringtone: " + sharedPrefs.getString("newMsgSound", ""));
	}
	
	/**
	 * Plays the chosen sound or the system default. Returns the Ringtone so the caller can stop
	 * it, or null when RingtoneManager cannot resolve the URI.
	 */
	public static Ringtone playNotification(Context context)
	{
		String s = "";
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		s = sharedPrefs.getString("newMsgSound", "");
		if(s.length() == 0)
			s = Settings.System.DEFAULT_NOTIFICATION_URI.toString();
		Ringtone r;
		if(s.length() > 0)
		{
			Uri notification = Uri.parse(s);
			r = RingtoneManager.getRingtone(context, notification);
			if(r != null)
				r.play();
		}
		else
			r = null;
		return r;
	}
}
