package com.zalmerix.android.elsalin;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.PlayStoreBilling;
import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.common.DinamoGuiUser;
import com.elsalin.core.common.DraftMessageDB;
import com.elsalin.core.common.GPlusService;
import com.elsalin.core.common.MessageBackupManager;
import com.elsalin.core.inbox.ShortMessage;
import com.elsalin.core.inbox.ShortMessageInbox;
import com.elsalin.core.inbox.ShortMessageThread;
import com.elsalin.core.tablet.RawMsgDb;
import com.elsalin.core.tablet.RawMsgDbUser;
import com.elsalin.core.tablet.RawShortMessage;
import com.elsalin.core.tablet.SmsSyncer;
import com.elsalin.core.ui.CustomOptionsButton;
import com.elsalin.core.ui.UIOptionsButtonUser;
import com.elsalin.core.ui.UIStateMachine;
import com.google.android.gms.common.ConnectionResult;
import com.melviza.common.DBG;
import com.melviza.common.appstate.PrefsManager;
import com.melviza.common.ui.JoshuaDisplayMetrics;
import com.zalmerix.android.elsalin.cheese.CheeseActionBar;
import com.zalmerix.android.elsalin.cheese.CheeseOptionsButton;
import com.zalmerix.android.elsalin.cheese.CheeseTabletUIStateMachine;
import com.zalmerix.android.elsalin.paper.PaperInboxHelper;
import com.zalmerix.android.elsalin.paper.PaperPhoneUIStateMachine;
import com.zalmerix.android.elsalin.paper.PaperTabletUIStateMachine;
import com.zalmerix.android.elsalin.vanilla.VanillaTabletUIStateMachine;
import com.zalmerix.android.toolbox.vsm.VisualState;
import com.zalmerix.android.toolbox.vsm.VisualStateMachine;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The app's start. It picks the role from the screen size (a phone up to 6.4 inches, else a
 * tablet) and the tablet's theme from the UI preferences, builds the AppState and the UI state
 * machine for them, starts the device's service and hands the service's and the user's events on
 * to the state machine and the GUI state on screen.
 */
public class LaunchActivity extends DinamoCoreActivity implements UIOptionsButtonUser
{
	/**
	 * Preference keys: the tablet's theme ("paper", "vanilla" or "xmas") and the vanilla colour
	 * flavour ("0" to "8"), and the role ("phone" or "tablet") the app last started in.
	 */
	public static final String UI_THEME   = "uiTheme";
	public static final String UI_FLAVOUR = "uiFlavour";
	public static final String ROLE       = "ROLE";

	/**
	 * Written by TabletController for a new message's notification: the intent's extra, and the
	 * preference with the message's key.
	 */
	private static final String FROM_NOTIFICATION = "com.zalmerix.android.elsalin.INTENT_COMES_FROM_NFN";
	private static final String MSG_KEY_TO_OPEN   = "com.zalmerix.android.elsalin.RAW_MSG_KEY_TO_OPEN_FOR";

	public static final String SKU_ADV_FREE_299 = "com.zalmerix.android.elsalin.adv.free.2.99";
	public static final String SKU_ADV_FREE_399 = "com.zalmerix.android.elsalin.adv.free.3.99";
	public static final String SKU_ADV_FREE_499 = "com.zalmerix.android.elsalin.adv.free.4.99";
	public static final String SKU_XMAS_THEME   = "com.zalmerix.android.elsalin.xmas.theme";

	private static final int[] TINSELS = {
		R.drawable.cheese_xmas_tinselframe_1, R.drawable.cheese_xmas_tinselframe_2,
		R.drawable.cheese_xmas_tinselframe_3, R.drawable.cheese_xmas_tinselframe_4,
		R.drawable.cheese_xmas_tinselframe_5 };

	private static String pwd;

	public AppState appState;
	public UIStateMachine uism;
	private Hashtable<String, GuiState> guiStateHash = new Hashtable<String, GuiState>();
	private boolean resumedWithIntent;
	private boolean paused;
	private AlertDialog deleteThreadDialog;
	private AlertDialog customDialog;
	private AdServer adServer;

	private static void DBG(String s) { DBG.write("LA", s); }

	public static LaunchActivity getInstance()
	{
		DinamoCoreActivity dca = DinamoCoreActivity.getInstance();
		return dca instanceof LaunchActivity ? (LaunchActivity) dca : null;
	}

	//--------------------------------------------------------------
	// Statics for the receivers, services and other activities

	/**
	 * Starts the service of the role the app last started in; nothing before the first start.
	 */
	public static void startDeviceSpecificService(Context context)
	{
		String role = new PrefsManager(context).getPrefString(ROLE, "");
		if (role.length() > 0)
		{
			boolean isPhone = role.equals("phone");
			DBG("Starting the " + role + " service");
			context.startService(new Intent(context, isPhone ? PhoneController.class : TabletController.class));
		}
	}

	/**
	 * The Xmas theme is used only once it is bought; until then the default theme stands.
	 */
	private static String getUITheme(Context context)
	{
		String theme = PreferenceManager.getDefaultSharedPreferences(context).getString(UI_THEME, "paper");
		return theme.equals("xmas") && !PlayStoreBilling.isPurchased(SKU_XMAS_THEME) ? "paper" : theme;
	}

	public static String getUIFlavour(Context context)
	{
		return PreferenceManager.getDefaultSharedPreferences(context).getString(UI_FLAVOUR, "0");
	}

	public static boolean currentThemeIsPaper(Context context)
	{
		return getUITheme(context).equals("paper");
	}

	public static boolean currentThemeIsXMas(Context context)
	{
		return getUITheme(context).equals("xmas");
	}

	public static boolean currentThemeIsOriginalVanilla(Context context)
	{
		return getUITheme(context).equals("vanilla") && getUIFlavour(context).equals("0");
	}

	public static int getTinselId(String name)
	{
		return TINSELS[(name.hashCode() & 0x7fffffff) % TINSELS.length];
	}

	public static String getPWD()
	{
		return pwd;
	}

	public static void setPWD(String newPwd)
	{
		pwd = newPwd;
	}

	//--------------------------------------------------------------
	// Start-up

	private int getFlavourStyle()
	{
		switch (getUIFlavour(this).charAt(0))
		{
		case '1': return R.style.VanillaPinkFlavour;
		case '2': return R.style.VanillaEmeraldFlavour;
		case '3': return R.style.VanillaOrangeFlavour;
		case '4': return R.style.VanillaBlueFlavour;
		case '5': return R.style.VanillaRedFlavour;
		case '6': return R.style.VanillaYellowFlavour;
		case '7': return R.style.VanillaVioletFlavour;
		case '8': return R.style.VanillaSteelFlavour;
		default:  return R.style.VanillaOriginalFlavour;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean isPhone = new JoshuaDisplayMetrics(this).sizeInInches <= 6.4f;
		new PrefsManager(this).setPrefString(ROLE, isPhone ? "phone" : "tablet");
		String theme = getUITheme(this);
		boolean vanillaUi = !isPhone && !theme.equals("paper");
		boolean cheeseUi = vanillaUi && theme.equals("xmas");
		setTheme(vanillaUi ? getFlavourStyle() : R.style.AppTheme);
		onCreate(savedInstanceState, guiUser);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		pwd = prefs.getString("PWD", "");

		appState = new AppState(this);
		appState.launchActivity = this;
		appState.layoutInflater = getLayoutInflater();
		appState.displayMetrics = getResources().getDisplayMetrics();
		appState.resources = getResources();
		appState.isPhone = isPhone;
		appState.vanillaUi = vanillaUi;
		appState.cheeseUi = cheeseUi;
		appState.orientation = getResources().getConfiguration().orientation;
		appState.betaSlot = getBetaSlot(this);
		appState.themeInfoForLogging = isPhone ? -1 : vanillaUi ? (cheeseUi ? 20 : getUIFlavour(this).charAt(0) - '0') : 10;
		appState.setupTypefaces();
		appState.anonPhotoFactory = new DinamoAnonPhotoFactory(appState);
		adServer = new AdServer(appState);
		appState.ourActionBar = cheeseUi ? new CheeseActionBar(appState) : new OurActionBar(appState);
		appState.customOptionsButton = cheeseUi ? new CheeseOptionsButton(appState) : new CustomOptionsButton(this);
		if (!isPhone && !vanillaUi)
			appState.paperInboxHelper = new PaperInboxHelper(appState);
		loadPurchases();
		if (!isPhone)
			CohortUtil.turnOnCohort(appState);

		uism = isPhone ? new PaperPhoneUIStateMachine(appState)
				: cheeseUi ? new CheeseTabletUIStateMachine(appState)
				: vanillaUi ? new VanillaTabletUIStateMachine(appState)
				: new PaperTabletUIStateMachine(appState);
		uism.setupGuiStateHash(guiStateHash);
		Enumeration<GuiState> states = guiStateHash.elements();
		while (states.hasMoreElements())
			states.nextElement().setUIStateMachine(uism);
		uism.start();

		startDeviceSpecificService(this);
		if (!isPhone)
			countLaunch(prefs);

		// After an upgrade, the notes of what changed since the version last seen.
		String seen = getSavedRnFirstLine(this);
		if (seen.length() == 0)
			saveRnFirstLine(this, DinamoReleaseNotes.getFirstLine());
		else if (!seen.equals(DinamoReleaseNotes.getFirstLine()))
			showReleaseNotes(seen);
	}

	/**
	 * NotificationService's reminder: the launches are counted, and the first one opens the
	 * reminder's window and sets its daily alarm.
	 */
	private void countLaunch(SharedPreferences prefs)
	{
		SharedPreferences.Editor ed = prefs.edit().putInt("launchCount", prefs.getInt("launchCount", 0) + 1);
		if (prefs.getLong("alarmStartDate", 0) == 0)
		{
			long now = System.currentTimeMillis();
			ed.putLong("alarmStartDate", now).putLong("alarmEndDate", now + 7 * AlarmManager.INTERVAL_DAY);
			((AlarmManager) getSystemService(ALARM_SERVICE)).setRepeating(AlarmManager.RTC, now + AlarmManager.INTERVAL_DAY,
					AlarmManager.INTERVAL_DAY, PendingIntent.getBroadcast(this, 0, new Intent(this, NotificationReceiver.class), 0));
		}
		ed.commit();
	}

	private boolean serviceIsStarted()
	{
		return appState.isPhone ? PhoneController.isStarted() : TabletController.isStarted();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The settings may have changed while the app was away.
		appState.reducedAnimations = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("minAnim", false);
		// Back from the background, the lock asks for its password again.
		if (paused && lockIsOn())
			askForPassword(null);
		paused = false;
		if (resumedWithIntent)
			uism.appResumedWithIntent();
		else
			uism.appResumed();
		resumedWithIntent = false;
		// The machine leaves "start" only on serviceStarted, which the service sends once, when
		// it starts; a service already running gets it again here.
		if (serviceIsStarted())
			serviceStarted();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		paused = true;
		uism.appPaused();
		if (appState.isPhone)
			PhoneController.guiStopped();
		else
			TabletController.guiStopped();
	}

	@Override
	public void onDestroy()
	{
		if (appState.rawMsgDb != null)
			appState.rawMsgDb.removeUser(inboxFeeder);
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		resumedWithIntent = true;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		appState.orientation = newConfig.orientation;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		GPlusService gps = appState.gPlusService;
		if (gps == null)
			return;
		if (requestCode == GPlusService.GPLUS_RESOLVE_ERR_ACTIVITY)
		{
			// The user has dealt with the sign-in problem; try again.
			if (resultCode == RESULT_OK)
				gps.gPlusReconnect();
		}
		else if (requestCode == GPlusService.GPLUS_GRANT_SSIDE_ACCESS_ACTIVITY)
		{
			if (resultCode == RESULT_OK)
				gps.setServerSidePermission();
			else
				gps.clearServerSidePermission();
		}
	}

	@Override
	public void onBackPressed()
	{
		GuiState gs = appState.currentGuiState;
		if (gs == null || !gs.backPressed(this))
			super.onBackPressed();
	}

	//--------------------------------------------------------------
	// GUI states

	/**
	 * Called by the state machine as it enters each state. The new state is readied while the old
	 * one is still current, then the old one goes and the new one is shown. "start" has no screen.
	 */
	public void enteredNewGuiState(final String name)
	{
		// A screen entered by name from outside the UI state machine puts the machine in that
		// state too, in the caller's thread, so that the screen's events take that state's paths
		// and a screen shown later on the main thread can't set back a machine that has moved on.
		// For the machine's own calls the state is already the current one.
		VisualState state = ((VisualStateMachine) uism).getState(name);
		if (state != null)
			((VisualStateMachine) uism).setCurrentState(state);
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			runOnUiThread(new Runnable() {
				public void run() { showGuiState(name); }
			});
			return;
		}
		showGuiState(name);
	}

	private void showGuiState(String name)
	{
		DBG("Entered GUI state '" + name + "'");
		GuiState old = appState.currentGuiState;
		GuiState next = guiStateHash.get(name);
		if (next != null)
			next.preDisplay(this);
		if (old != null)
			old.discard(this);
		adServer.shutdown();
		if (next != null)
		{
			RelativeLayout root = next.display(this);
			if (root != null && !isAdvFree())
				adServer.postDisplay(root);
		}
		if (old != null)
			old.postDiscard(this);
		appState.currentGuiState = next;
		if ("inbox".equals(name))
			appState.beenToInbox = true;
	}

	public GuiState getGuiState(String name)
	{
		return guiStateHash.get(name);
	}

	/**
	 * Picks the screen that follows the inbox build, once the lock, when it is on, has its
	 * password: the thread of the message whose notification was tapped; the message limit
	 * notice, once, when it is due and the theme has it; else the inbox.
	 */
	public void chooseStartingState()
	{
		ShortMessageThread notified;
		if (lockIsOn() && !unlocked)
		{
			askForPassword(new Runnable() {
				public void run()
				{
					chooseStartingState();
				}
			});
		}
		else if ((notified = notifiedThread()) != null)
		{
			appState.selectedThread = notified;
			uism.startInThread();
		}
		else if (CohortUtil.displayNotice(appState) && guiStateHash.containsKey("showMsgLimit") && !msgLimitShown)
		{
			msgLimitShown = true;
			uism.showMsgLimit();
		}
		else
			uism.startInInbox();
	}
	private boolean unlocked;

	/**
	 * The thread of the message whose notification opened the app, once; null otherwise.
	 */
	private ShortMessageThread notifiedThread()
	{
		Intent in = getIntent();
		if (in == null || !in.getBooleanExtra(FROM_NOTIFICATION, false) || appState.inbox == null)
			return null;
		in.removeExtra(FROM_NOTIFICATION);
		String key = appState.prefsMgr.getPrefString(MSG_KEY_TO_OPEN, "");
		for (ShortMessageThread thread : appState.inbox.threads)
			for (ShortMessage msg : thread.messages)
				if (msg.key.equals(key))
					return thread;
		return null;
	}
	private boolean msgLimitShown;

	/**
	 * Builds the inbox from the tablet's message store and keeps it up to date as messages
	 * arrive. Runs off the UI thread.
	 */
	public void createMessageData()
	{
		RawMsgDb rawMsgDb = TabletController.getRawMsgDb();
		appState.draftDB = new DraftMessageDB(this, getGPlusId());
		final ShortMessageInbox inbox = new ShortMessageInbox(TabletController.getInstance(), appState.anonPhotoFactory);
		inbox.sortOnFlush();
		if (appState.rawMsgDb != null)
			appState.rawMsgDb.removeUser(inboxFeeder);
		appState.inbox = inbox;
		appState.rawMsgDb = rawMsgDb;
		msgLimitShown = false;
		if (rawMsgDb != null)
			rawMsgDb.addUser(inboxFeeder);
	}

	private RawMsgDbUser inboxFeeder = new RawMsgDbUser() {
		private boolean changed;

		// addMessage takes new messages and also applies a known message's delivery, read and
		// delete flags.
		private void update(RawShortMessage msg)
		{
			appState.inbox.addMessage(msg);
			changed = true;
		}

		public void messageAdded(RawShortMessage msg) { update(msg); }
		public void messageDelivered(RawShortMessage msg) { update(msg); }
		public void messageRead(RawShortMessage msg) { update(msg); }
		public void messageDeleted(RawShortMessage msg) { update(msg); }

		public void flushUpdates()
		{
			appState.inbox.flushUpdates();
			if (changed)
			{
				changed = false;
				guiRefresh();
			}
		}
	};

	//--------------------------------------------------------------
	// The service's events. DinamoCoreActivity's static event senders share these names, so the
	// receiver is an object of its own.

	private DinamoGuiUser guiUser = new DinamoGuiUser() {
		public void serviceStarted()   { LaunchActivity.this.serviceStarted(); }
		public void pairingSuccess()   { uism.pairingSuccess(); }
		public void pairingFailure()   { uism.pairingFailed(); }
		public void pairingDiscarded() { uism.pairingDiscarded(); }
		public void phoneNeedsUpdate() { refreshGuiState(); }
		public void restoreStarted()   { refreshGuiState(); }
		public void pairedAlready()    { refreshGuiState(); }
		public void linkUp()           { refreshGuiState(); }
		public void linkDown()         { refreshGuiState(); }
		public void guiRefresh()       { refreshGuiState(); }
		public void commsEvent()       { refreshGuiState(); }
	};

	private void serviceStarted()
	{
		GPlusService gps = appState.isPhone ? PhoneController.getInstance() : TabletController.getInstance();
		if (gps == null)
			return;
		appState.gPlusService = gps;
		appState.phoneController = PhoneController.getInstance();
		appState.tabletController = TabletController.getInstance();
		setGPlusService(gps);
		if (appState.isPhone)
			PhoneController.guiStarted(appState.themeInfoForLogging);
		else
			TabletController.guiStarted(appState.themeInfoForLogging);
		uism.serviceStarted();
	}

	private void refreshGuiState()
	{
		if (appState.currentGuiState != null)
			appState.currentGuiState.refresh(this);
	}

	//--------------------------------------------------------------
	// Calls from the GUI states, adapters and action bars

	public void helpPressed()
	{
		if (appState.currentGuiState != null)
			appState.currentGuiState.helpPressed();
	}

	public void switchToReply()
	{
		uism.switchToReply();
	}

	public String getGPlusId()
	{
		return getGPlusId(this);
	}

	public void setGPlusId(String id)
	{
		setGPlusId(this, id);
	}

	public long getGPlusSignInTime()
	{
		return appState.gPlusService == null ? 0L : appState.gPlusService.getGPlusSignInTime();
	}

	/**
	 * Lets the user resolve the last failed sign-in, e.g. by choosing an account; the answer
	 * comes back to onActivityResult. With nothing to resolve it simply connects again.
	 */
	public void startGPlusSignIn()
	{
		GPlusService gps = appState.gPlusService;
		gps.setGPlusSignInTime();
		ConnectionResult failure = gps.getGPlusConnectionResult();
		if (failure != null && failure.hasResolution())
		{
			try
			{
				failure.startResolutionForResult(this, GPlusService.GPLUS_RESOLVE_ERR_ACTIVITY);
				return;
			}
			catch (IntentSender.SendIntentException e)
			{
				DBG("Sign-in resolution failed: " + e);
			}
		}
		gps.gPlusReconnect();
	}

	public void startGPlusSignOut()
	{
		appState.gPlusService.clearGPlusSignInTime();
		appState.gPlusService.gPlusSignOut();
	}

	public void startGPlusRevoke()
	{
		appState.gPlusService.clearGPlusSignInTime();
		appState.gPlusService.gPlusRevoke();
	}

	public void showNoInternetConnectivityDialog()
	{
		new AlertDialog.Builder(this)
			.setTitle("No Internet Connection")
			.setMessage("Elsalin needs an internet connection to reach Google+. Please connect and try again.")
			.setPositiveButton("Ok", null)
			.show();
	}

	/**
	 * Shows layoutId, with its titleTextView and bodyTextView filled in when there is text for
	 * them. The positive button sends 1 to the handler, the negative one, if any, 0.
	 */
	public AlertDialog showCustomDialog(String title, String body, String negTxt, String pveTxt,
			final Handler outcomeHandler, int layoutId)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(dialogView(layoutId, title, body)).setCancelable(false);
		if (pveTxt != null)
			builder.setPositiveButton(pveTxt, outcome(outcomeHandler, 1));
		if (negTxt != null)
			builder.setNegativeButton(negTxt, outcome(outcomeHandler, 0));
		if (customDialog != null && customDialog.isShowing())
			customDialog.dismiss();
		customDialog = builder.show();
		return customDialog;
	}

	private static DialogInterface.OnClickListener outcome(final Handler outcomeHandler, final int what)
	{
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				if (outcomeHandler != null)
					outcomeHandler.sendEmptyMessage(what);
			}
		};
	}

	public boolean deleteThreadVisible()
	{
		return deleteThreadDialog != null && deleteThreadDialog.isShowing();
	}

	/**
	 * Asks before deleting every message of the thread on the phone.
	 */
	public void showDeleteThreadDialog(final ShortMessageThread thread)
	{
		deleteThreadDialog = new AlertDialog.Builder(this)
			.setView(dialogView(R.layout.delete_thread_dialog_view, "Delete the conversation with " + thread.correspondent.name + "?", null))
			.setNegativeButton("Cancel", null)
			.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					SmsSyncer syncer = TabletController.getSmsSyncer();
					if (syncer == null)
						return;
					for (ShortMessage msg : thread.messages)
						syncer.delete(msg.key);
				}
			})
			.show();
	}

	//--------------------------------------------------------------
	// Purchases

	private void loadPurchases()
	{
		appState.advFreePurchased299 = PlayStoreBilling.isPurchased(SKU_ADV_FREE_299);
		appState.advFreePurchased399 = PlayStoreBilling.isPurchased(SKU_ADV_FREE_399);
		appState.advFreePurchased499 = PlayStoreBilling.isPurchased(SKU_ADV_FREE_499);
		appState.unlimitedPurchased299 = appState.advFreePurchased299;
		appState.xmasCheesePurchased = PlayStoreBilling.isPurchased(SKU_XMAS_THEME);
	}

	/**
	 * Ad-free when bought here, or bought on the other device, which tells this one.
	 */
	public boolean isAdvFree()
	{
		return appState.advFreePurchased099 || appState.advFreePurchased199 || appState.advFreePurchased299
				|| appState.advFreePurchased399 || appState.advFreePurchased499
				|| appState.advFreeSubV1Purchased || appState.advFreeSubV2Purchased
				|| appState.prefsMgr.getPrefBoolean("dontshowadvpopup")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_1_99")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_2_99")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_3_99")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_PURCHASED_4_99")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_SUB_V1_PURCHASED")
				|| appState.prefsMgr.getPrefBoolean("ADV_FREE_SUB_V2_PURCHASED");
	}

	/**
	 * Offers Elsalin without ads, and unlimited texts, at the price of the user's cohort.
	 */
	public void showBuyAdvFreeDialog()
	{
		final boolean cheap = FeatureLogic.isBuyAdFreeCheap(this);
		new AlertDialog.Builder(this)
			.setTitle("Elsalin Premium")
			.setMessage("Remove the ads and send as many texts as you like, for " + (cheap ? "$2.99" : "$4.99") + ".")
			.setNegativeButton("No thanks", null)
			.setPositiveButton("Buy", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					PlayStoreBilling.purchase(cheap ? SKU_ADV_FREE_299 : SKU_ADV_FREE_499, purchaseListener);
				}
			})
			.show();
	}

	private PlayStoreBilling.PurchaseListener purchaseListener = new PlayStoreBilling.PurchaseListener() {
		public void purchaseFinished(String sku, boolean purchased)
		{
			DBG("Purchase of " + sku + ": " + purchased);
			if (!purchased)
			{
				android.widget.Toast.makeText(LaunchActivity.this, "The purchase was not completed", android.widget.Toast.LENGTH_LONG).show();
				return;
			}
			loadPurchases();
			CohortUtil.turnOnCohort(appState);
			if (appState.isPhone)
				appState.phoneController.setSharedPrefOnTablet(sku);
			else
				appState.tabletController.setSharedPrefOnPhone(sku);
			refreshGuiState();
		}
	};

	//--------------------------------------------------------------
	// Options menu: UIOptionsButtonUser for the core options button, and the overload the cheese
	// options button calls.

	public int getLayoutId()
	{
		return appState.isPhone ? R.layout.vanilla_phone_options_button
				: appState.vanillaUi ? R.layout.vanilla_options_button : R.layout.custom_options_button;
	}

	public int getButtonViewId()
	{
		return R.id.customOptionsButtonView;
	}

	public int getPressedId()
	{
		return appState.isPhone ? R.drawable.phone_options_button_pressed
				: appState.vanillaUi ? R.drawable.vanilla_options_button_pressed : R.drawable.paper_options_button_pressed;
	}

	public int getUnpressedId()
	{
		return appState.isPhone ? R.drawable.phone_options_button
				: appState.vanillaUi ? R.drawable.vanilla_options_button : R.drawable.paper_options_button;
	}

	public android.app.Activity getActivity()
	{
		return this;
	}

	public void onCreateCustomOptionsMenu(PopupMenu menu)
	{
		onCreateOptionsMenu(menu);
	}

	public boolean onCustomOptionsItemSelected(MenuItem item)
	{
		return onOptionsItemSelected(item);
	}

	public void onCreateOptionsMenu(PopupMenu popup)
	{
		popup.getMenuInflater().inflate(appState.isPhone ? R.menu.phone_menu : R.menu.tablet_menu, popup.getMenu());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
		case R.id.MenuSettings:
			startActivity(new Intent(this, appState.isPhone ? PhoneSettings.class : TabletSettings.class));
			return true;
		case R.id.CreateLockPattern:
			// The lock's password is set up in the tablet's settings.
			startActivity(new Intent(this, TabletSettings.class));
			return true;
		case R.id.DevOptions:
			startActivity(new Intent(this, DeveloperOptions.class));
			return true;
		case R.id.PaperTheme:          switchTheme("paper", null); return true;
		case R.id.VanillaThemeOrig:    switchTheme("vanilla", "0"); return true;
		case R.id.VanillaThemePink:    switchTheme("vanilla", "1"); return true;
		case R.id.VanillaThemeEmerald: switchTheme("vanilla", "2"); return true;
		case R.id.VanillaThemeOrange:  switchTheme("vanilla", "3"); return true;
		case R.id.VanillaThemeBlue:    switchTheme("vanilla", "4"); return true;
		case R.id.VanillaThemeRed:     switchTheme("vanilla", "5"); return true;
		case R.id.VanillaThemeYellow:  switchTheme("vanilla", "6"); return true;
		case R.id.VanillaThemeViolet:  switchTheme("vanilla", "7"); return true;
		case R.id.VanillaThemeSteel:   switchTheme("vanilla", "8"); return true;
		case R.id.XmasTheme:
			PlayStoreBilling.purchase(SKU_XMAS_THEME, new PlayStoreBilling.PurchaseListener() {
				public void purchaseFinished(String sku, boolean purchased)
				{
					if (purchased)
						switchTheme("xmas", null);
					else
						toast("The Christmas theme has not been bought");
				}
			});
			return true;
		case R.id.BackupMessages:
			showBackupDialog();
			return true;
		case R.id.RestoreMessages:
			showBackupsDialog(true);
			return true;
		case R.id.RemoveBackup:
			showBackupsDialog(false);
			return true;
		case R.id.SelectBt:
			showBluetoothDevices();
			return true;
		case R.id.LockNow:
			if (lockIsOn())
				askForPassword(null);
			else
				toast("Set up the lock in the settings first");
			return true;
		case R.id.SignOut:
			startGPlusSignOut();
			if (appState.isPhone)
				appState.phoneController.pairingDiscardedFromUI();
			else
				appState.tabletController.pairingDiscardedFromUI();
			return true;
		case R.id.About:
			showReleaseNotes("");
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private void toast(String text)
	{
		android.widget.Toast.makeText(this, text, android.widget.Toast.LENGTH_LONG).show();
	}

	/**
	 * The screens come back in the chosen theme.
	 */
	private void switchTheme(String theme, String flavour)
	{
		SharedPreferences.Editor ed = PreferenceManager.getDefaultSharedPreferences(this).edit().putString(UI_THEME, theme);
		if (flavour != null)
			ed.putString(UI_FLAVOUR, flavour);
		ed.commit();
		recreate();
	}

	/**
	 * The notes of the versions newer than the one whose notes were shown last; all of them for
	 * an empty storedFirstLine.
	 */
	private void showReleaseNotes(String storedFirstLine)
	{
		android.app.Dialog d = new android.app.Dialog(this);
		d.setTitle("What's new in Elsalin");
		d.setContentView(DinamoReleaseNotes.getDialogView(d, this, storedFirstLine));
		d.show();
		saveRnFirstLine(this, DinamoReleaseNotes.getFirstLine());
	}

	//--------------------------------------------------------------
	// Backups of the tablet's messages

	/**
	 * A dialog's view from layoutId, with its titleTextView and bodyTextView filled in where the
	 * layout has them and there is text for them.
	 */
	private View dialogView(int layoutId, String title, String body)
	{
		View v = LayoutInflater.from(this).inflate(layoutId, null);
		setText(v, R.id.titleTextView, title);
		setText(v, R.id.bodyTextView, body);
		return v;
	}

	private static void setText(View v, int id, String text)
	{
		TextView tv = (TextView) v.findViewById(id);
		if (tv != null && text != null)
			tv.setText(text);
	}

	private void showBackupDialog()
	{
		View v = dialogView(R.layout.custom_backup_alert, "Back up messages", "Name of the backup:");
		final TextView nameEt = (TextView) v.findViewById(R.id.backupNameEditText);
		nameEt.setText(android.text.format.DateFormat.format("yyyy-MM-dd kk.mm", System.currentTimeMillis()));
		new AlertDialog.Builder(this).setView(v).setNegativeButton("Cancel", null).setPositiveButton("Back up", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which)
			{
				String name = nameEt.getText().toString().trim().replace('/', '-');
				MessageBackupManager mbm = new MessageBackupManager(LaunchActivity.this, appState.tabletController);
				if (name.length() == 0 || mbm.backupExists(name))
					toast("Choose a name that no backup has");
				else
				{
					mbm.doBackup(name);
					toast("Messages backed up as '" + name + "'");
				}
			}
		}).show();
	}

	/**
	 * Lists the backups; picking one restores it to the phone, or removes it.
	 */
	private void showBackupsDialog(final boolean restore)
	{
		final MessageBackupManager mbm = new MessageBackupManager(this, appState.tabletController);
		if (!mbm.restorePossible())
		{
			toast("There are no backups");
			return;
		}
		View v = dialogView(R.layout.backup_mgmt_alert, restore ? "Restore messages to the phone" : "Remove a backup", null);
		final AlertDialog d = new AlertDialog.Builder(this).setView(v).setNegativeButton("Cancel", null).show();
		ViewGroup list = (ViewGroup) v.findViewById(R.id.backupsLinearLayout);
		for (final String name : mbm.getBackupNames())
		{
			View entry = LayoutInflater.from(this).inflate(R.layout.backup_mgmt_entry, list, false);
			((TextView) entry.findViewById(R.id.nameTextView)).setText(name);
			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
					d.dismiss();
					if (restore ? mbm.restore(name) : mbm.removeBackup(name))
						toast(restore ? "Restoring '" + name + "' to the phone" : "Backup '" + name + "' removed");
				}
			});
			list.addView(entry);
		}
	}

	//--------------------------------------------------------------
	// Bluetooth link

	private void showBluetoothDevices()
	{
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		if (bt == null || !bt.isEnabled())
		{
			toast("Turn Bluetooth on and pair the phone with this tablet first");
			return;
		}
		View v = dialogView(R.layout.bt_select_alert, "Link with the phone by Bluetooth", null);
		final AlertDialog d = new AlertDialog.Builder(this).setView(v).setNegativeButton("Cancel", null).show();
		ViewGroup list = (ViewGroup) v.findViewById(R.id.devicesLinearLayout);
		for (final BluetoothDevice dev : bt.getBondedDevices())
		{
			View entry = LayoutInflater.from(this).inflate(R.layout.bt_devicelist_entry, list, false);
			((TextView) entry.findViewById(R.id.deviceEntryButton)).setText(dev.getName());
			entry.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view)
				{
					d.dismiss();
					TabletController.attemptPairingWith(dev.getAddress());
				}
			});
			list.addView(entry);
		}
	}

	//--------------------------------------------------------------
	// The password lock that the tablet's settings set up

	private boolean lockIsOn()
	{
		return !appState.isPhone && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("passwordLock", false)
				&& pwd != null && pwd.length() > 0;
	}

	/**
	 * Hides the screen until the password is given, then runs then, if any. A wrong password is
	 * refused and asked for again.
	 */
	private void askForPassword(Runnable then)
	{
		unlocked = false;
		if (then != null)
			afterUnlock = then;
		if (lockDialog != null && lockDialog.isShowing())
			return;
		final View content = findViewById(android.R.id.content);
		content.setVisibility(View.INVISIBLE);
		final View v = dialogView(R.layout.custom_password_alert, "Elsalin is locked", "Enter the password to see your messages:");
		lockDialog = new AlertDialog.Builder(this).setView(v)
			.setCancelable(false)
			.setPositiveButton("Unlock", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which)
				{
					lockDialog = null;
					String given = ((TextView) v.findViewById(R.id.backupNameEditText)).getText().toString();
					if (!given.equals(pwd))
					{
						toast("Wrong password");
						askForPassword(null);
						return;
					}
					unlocked = true;
					content.setVisibility(View.VISIBLE);
					Runnable then = afterUnlock;
					afterUnlock = null;
					if (then != null)
						then.run();
				}
			}).show();
	}
	private AlertDialog lockDialog;
	private Runnable afterUnlock;
}
