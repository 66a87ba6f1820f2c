package com.zalmerix.android.elsalin;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.telephony.SmsManager;
import android.preference.PreferenceManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.android.okhttp.internal.tls.OkHostnameVerifier;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowToast;

import standin.device.ContactsProvider;
import standin.device.DeviceStores;
import standin.device.SmsProvider;
import standin.server.StandInServers;

/**
 * Runs the app under Robolectric, which stands in for the device: the host's part only. It
 * builds LaunchActivity on a phone's or a tablet's screen, starts the services the app asks for,
 * runs the main looper, and carries out the user's steps from the command line, printing the GUI
 * state and the texts on screen after each, and a PNG of the window at the end.
 *
 * Arguments: phone|tablet [account:NAME] [phone-data:FILE] [wifi:IP] [theme:paper|vanilla|xmas]
 * [flavour:0..8] [png:FILE] then steps: wait:SECONDS, click:ID, tap:TEXT, hold:TEXT, swipe:TEXT=DX,
 * type:ID=TEXT, back, menu:ITEM_ID, notification, home, sms:NUMBER=TEXT.
 */
public class Launcher {
	public static final String PHONE_SCREEN = "w360dp-h640dp-port-xhdpi";
	public static final String TABLET_SCREEN = "w1280dp-h800dp-land-mdpi";

	private static final Map<ComponentName, ServiceController<? extends Service>> services =
			new HashMap<ComponentName, ServiceController<? extends Service>>();

	public static void main(String[] args) {
		System.setProperty("launcher.args", String.join("\u0001", args));
		Result result = new JUnitCore().run(Host.class);
		for (Failure f : result.getFailures())
			System.out.println(f.getTrace());
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Creates, or starts again, each service the app has asked to start. */
	@SuppressWarnings("unchecked")
	public static void startRequestedServices() {
		Application app = RuntimeEnvironment.getApplication();
		Intent intent;
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ServiceController<? extends Service> sc = services.get(intent.getComponent());
			if (sc == null) {
				try {
					Class<? extends Service> cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
					sc = Robolectric.buildService(cls, intent).create();
				} catch (ClassNotFoundException e) {
					throw new IllegalStateException(e);
				}
				services.put(intent.getComponent(), sc);
			}
			sc.withIntent(intent).startCommand(0, 1);
		}
	}

	/** LaunchActivity, and another of the app's activities that it opened over itself, if any. */
	public static ActivityController<LaunchActivity> screen;
	private static ActivityController<? extends Activity> over;

	static Activity current() {
		return over != null ? over.get() : screen.get();
	}

	/**
	 * The system's part when the app opens one of its activities: another one (its settings, say)
	 * comes on screen over LaunchActivity, which pauses until that one closes; one already on
	 * screen gets the intent as a new one, as singleTop activities do.
	 */
	@SuppressWarnings("unchecked")
	private static void openStartedActivity() {
		if (over != null && over.get().isFinishing())
			close();
		if (screen == null)
			return;
		Intent asked = shadowOf(current()).peekNextStartedActivity();
		if (asked == null || asked.getComponent() == null
				|| !asked.getComponent().getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName()))
			return;
		shadowOf(current()).getNextStartedActivity();
		try {
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(asked.getComponent().getClassName());
			if (cls == LaunchActivity.class && over != null)
				close();
			ActivityController<? extends Activity> on = cls == LaunchActivity.class ? screen
					: over != null && over.get().getClass() == cls ? over : null;
			if (on == screen && away) {
				away = false;
				screen.newIntent(asked).restart().resume().windowFocusChanged(true);
				return;
			}
			if (on != null) {
				on.pause().newIntent(asked).resume();
				return;
			}
			System.out.println("[screen] " + cls.getSimpleName() + " opens");
			if (!away)
				screen.windowFocusChanged(false).pause();
			over = Robolectric.buildActivity(cls, asked).setup().windowFocusChanged(true);
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void close() {
		over.pause().stop().destroy();
		over = null;
		if (!away)
			screen.resume().windowFocusChanged(true);
	}

	/** Away from the app, to the home screen. */
	private static boolean away;

	static void home() {
		if (over != null)
			close();
		screen.windowFocusChanged(false).pause().stop();
		away = true;
	}

	/** A text arriving on the phone, stored as the device's messaging app stores it. */
	static void receiveSms(String number, String text) {
		ContentValues sms = new ContentValues();
		sms.put("address", number);
		sms.put("body", text);
		sms.put("date", System.currentTimeMillis());
		sms.put("read", 0);
		RuntimeEnvironment.getApplication().getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
	}

	/** The app's message notification (id 88), or null. */
	static Notification messageNotification() {
		return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(88);
	}

	/** The app's message notification, as the user taps it. */
	static void tapNotification() throws PendingIntent.CanceledException {
		messageNotification().contentIntent.send();
	}

	static void back() {
		if (over == null)
			screen.get().onBackPressed();
		else
			close();
	}

	public static LaunchActivity start() {
		screen = Robolectric.buildActivity(LaunchActivity.class).setup().windowFocusChanged(true);
		return screen.get();
	}

	/**
	 * The device's account chooser, when the app has opened it: the user picks the first Google
	 * account, and the app is paused and resumed around it, as it is behind the chooser.
	 */
	private static void answerAccountChooser() {
		if (screen == null)
			return;
		ShadowActivity.IntentForResult asked = shadowOf(screen.get()).peekNextStartedActivityForResult();
		if (asked == null || asked.intent.getComponent() == null
				|| !asked.intent.getComponent().getClassName().endsWith("ChooseTypeAndAccountActivity"))
			return;
		shadowOf(screen.get()).getNextStartedActivityForResult();
		Account[] accounts = AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType("com.google");
		System.out.println("[account chooser] picked " + accounts[0].name);
		screen.windowFocusChanged(false).pause();
		shadowOf(screen.get()).receiveResult(asked.intent, Activity.RESULT_OK, new Intent()
				.putExtra(AccountManager.KEY_ACCOUNT_NAME, accounts[0].name)
				.putExtra(AccountManager.KEY_ACCOUNT_TYPE, accounts[0].type));
		screen.resume().windowFocusChanged(true);
	}

	/**
	 * The phone's radio: each text the app hands to SmsManager goes out and is delivered, and the
	 * app hears of both with a success code.
	 */
	private static void answerRadio() {
		ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
		ShadowSmsManager.TextSmsParams single = radio.getLastSentTextMessageParams();
		ShadowSmsManager.TextMultipartParams multi = radio.getLastSentMultipartTextMessageParams();
		radio.clearLastSentTextMessageParams();
		radio.clearLastSentMultipartTextMessageParams();
		if (single != null) {
			System.out.println("[radio] text to " + single.getDestinationAddress() + " sent and delivered");
			report(single.getSentIntent());
			report(single.getDeliveryIntent());
		}
		if (multi != null) {
			System.out.println("[radio] text to " + multi.getDestinationAddress() + " sent and delivered");
			report(multi.getSentIntents().get(multi.getSentIntents().size() - 1));
			report(multi.getDeliveryIntents().get(multi.getDeliveryIntents().size() - 1));
		}
	}

	private static void report(PendingIntent pi) {
		if (pi != null)
			RuntimeEnvironment.getApplication().sendOrderedBroadcast(shadowOf(pi).getSavedIntent(), null, null, null,
					Activity.RESULT_OK, null, null);
	}

	/**
	 * The alarm service: each alarm the app has set goes off when its time comes, and a repeating
	 * one is set again for its next time.
	 */
	private static void fireDueAlarms() {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
			boolean rtc = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
			if (alarm.operation != null && alarm.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				System.out.println("[alarm] " + shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().replaceAll(".*\\.", "")
						+ " goes off at " + LocalTime.now().withNano(0));
				alarms.fireAlarm(alarm);
			}
		}
	}

	/** Lets real and looper time pass together, starting services and firing alarms as they fall due. */
	public static void idle(long millis) {
		long end = System.currentTimeMillis() + millis;
		do {
			answerAccountChooser();
			openStartedActivity();
			answerRadio();
			fireDueAlarms();
			startRequestedServices();
			ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} while (System.currentTimeMillis() < end);
		startRequestedServices();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The device's part: its message and contact stores, and Android's check
	 * of HTTPS host names against the certificate, which the JVM's default verifier doesn't do.
	 * The settings for the phone's two outside addresses, the test lab's and the web
	 * intermediary's, point at the web intermediary stand-in on this machine.
	 */
	public static void setUpDevice() throws IOException {
		Robolectric.setupContentProvider(SmsProvider.class, "sms;mms");
		Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts");
		HttpsURLConnection.setDefaultHostnameVerifier(OkHostnameVerifier.INSTANCE);
		String web = StandInServers.readHosts(Path.of("stubs/standin-hosts")).get("dwg-m00.relay.example").getHostAddress();
		prefs().putString("testLabAddress", web).putString("webIntermediaryAddress", web).commit();
	}

	/** The address the device has on its Wi-Fi network. */
	public static void setWifiAddress(String ip) throws Exception {
		DhcpInfo dhcp = new DhcpInfo();
		byte[] b = InetAddress.getByName(ip).getAddress();
		dhcp.ipAddress = (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
		shadowOf((WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);
	}

	private static SharedPreferences.Editor prefs() {
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
	}

	public static void addGoogleAccount(String name) {
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication()))
				.addAccount(new Account(name, "com.google"));
	}

	/** The roots of the window and of the dialogs showing over it. */
	static List<View> roots(Activity activity) {
		List<View> roots = new ArrayList<View>();
		roots.add(activity.getWindow().getDecorView());
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				roots.add(d.getWindow().getDecorView());
		return roots;
	}

	static View find(Activity activity, String idName) {
		int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
		if (id == 0)
			id = activity.getResources().getIdentifier(idName, "id", "android");
		List<View> roots = roots(activity);
		for (int i = roots.size() - 1; i >= 0; i--) {
			View v = roots.get(i).findViewById(id);
			if (v != null && v.isShown())
				return v;
		}
		throw new IllegalArgumentException("No view '" + idName + "' on screen");
	}

	/**
	 * A finger down in the middle of the view, held for holdMillis, moved dx pixels sideways in
	 * steps, then up, as on the screen.
	 */
	public static void touch(View v, long holdMillis, int dx) {
		View root = v.getRootView();
		int[] at = new int[2];
		v.getLocationInWindow(at);
		float x = at[0] + v.getWidth() / 2f, y = at[1] + v.getHeight() / 2f;
		long t0 = SystemClock.uptimeMillis();
		finger(root, t0, MotionEvent.ACTION_DOWN, x, y);
		if (holdMillis > 0)
			idle(holdMillis);
		for (int step = 1; step <= 10 && dx != 0; step++) {
			idle(30);
			finger(root, t0, MotionEvent.ACTION_MOVE, x + dx * step / 10f, y);
		}
		finger(root, t0, MotionEvent.ACTION_UP, x + dx, y);
	}

	private static void finger(View root, long downTime, int action, float x, float y) {
		MotionEvent e = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, x, y, 0);
		root.dispatchTouchEvent(e);
		e.recycle();
	}

	public static void tap(View v) {
		touch(v, 0, 0);
	}

	/**
	 * The innermost view on screen showing just the text, or else containing it, in the dialog on
	 * top first.
	 */
	static View findText(Activity activity, String text) {
		List<View> roots = roots(activity);
		for (boolean exact : new boolean[] { true, false })
			for (int i = roots.size() - 1; i >= 0; i--) {
				View v = findText(roots.get(i), text, exact);
				if (v != null)
					return v;
			}
		throw new IllegalArgumentException("No text '" + text + "' on screen");
	}

	private static View findText(View v, String text, boolean exact) {
		if (!v.isShown())
			return null;
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = findText(((ViewGroup) v).getChildAt(i), text, exact);
				if (found != null)
					return found;
			}
		if (v instanceof TextView) {
			String shown = ((TextView) v).getText().toString();
			if (exact ? shown.trim().equals(text) : shown.contains(text))
				return v;
		}
		return null;
	}

	public static void pickMenuItem(Activity activity, String itemIdName) {
		tap(find(activity, "customOptionsButtonView"));
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		MenuItem item = popup.getMenu().findItem(activity.getResources().getIdentifier(itemIdName, "id", activity.getPackageName()));
		if (item == null)
			throw new IllegalArgumentException("No menu item '" + itemIdName + "'");
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
	}

	public static String screenTexts(Activity activity) {
		StringBuilder sb = new StringBuilder();
		for (View root : roots(activity))
			collectTexts(root, sb);
		return sb.toString();
	}

	private static void collectTexts(View v, StringBuilder sb) {
		if (!v.isShown())
			return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t != null && t.toString().trim().length() > 0)
				sb.append(sb.length() == 0 ? "" : " | ").append(t.toString().trim().replace('\n', ' '));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				collectTexts(((ViewGroup) v).getChildAt(i), sb);
	}

	public static String guiStateName(LaunchActivity activity) {
		GuiState gs = activity.appState.currentGuiState;
		return gs == null ? "start" : gs.getName();
	}

	static void writePng(Activity activity, String file) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		for (View d : roots(activity).subList(1, roots(activity).size())) {
			Canvas c = new Canvas(bm);
			c.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(c);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	@RunWith(HostRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(shadows = { GpuStandIn.class, RadioStandIn.class })
	public static class Host {
		@Test
		public void run() throws Exception {
			String[] args = System.getProperty("launcher.args").split("\u0001");
			String png = "launcher.png";
			RuntimeEnvironment.setQualifiers(args[0].equals("phone") ? PHONE_SCREEN : TABLET_SCREEN);
			int i = 1;
			setUpDevice();
			for (; i < args.length && args[i].matches("(account|phone-data|wifi|theme|flavour|png):.*"); i++) {
				String arg = args[i].substring(args[i].indexOf(':') + 1);
				if (args[i].startsWith("theme:"))
					prefs().putString(LaunchActivity.UI_THEME, arg).commit();
				else if (args[i].startsWith("flavour:"))
					prefs().putString(LaunchActivity.UI_FLAVOUR, arg).commit();
				else if (args[i].startsWith("account:"))
					addGoogleAccount(arg);
				else if (args[i].startsWith("phone-data:"))
					DeviceStores.seed(RuntimeEnvironment.getApplication(), new File(arg));
				else if (args[i].startsWith("wifi:"))
					setWifiAddress(arg);
				else
					png = arg;
			}
			start();
			idle(500);
			report("started as a " + args[0]);
			for (; i < args.length; i++) {
				Activity activity = current();
				String step = args[i];
				String arg = step.indexOf(':') < 0 ? "" : step.substring(step.indexOf(':') + 1);
				if (step.startsWith("wait:")) {
					idle((long) (Double.parseDouble(arg) * 1000));
				} else if (step.startsWith("click:")) {
					tap(find(activity, arg));
				} else if (step.startsWith("tap:")) {
					tap(findText(activity, arg));
				} else if (step.startsWith("hold:")) {
					touch(findText(activity, arg), 1500, 0);
				} else if (step.startsWith("swipe:")) {
					touch(findText(activity, arg.substring(0, arg.lastIndexOf('='))), 0,
							Integer.parseInt(arg.substring(arg.lastIndexOf('=') + 1)));
				} else if (step.startsWith("type:")) {
					((EditText) find(activity, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
				} else if (step.equals("back")) {
					back();
				} else if (step.equals("notification")) {
					tapNotification();
				} else if (step.equals("home")) {
					home();
				} else if (step.startsWith("sms:")) {
					receiveSms(arg.substring(0, arg.indexOf('=')), arg.substring(arg.indexOf('=') + 1));
				} else if (step.startsWith("menu:")) {
					pickMenuItem(activity, arg);
				} else {
					throw new IllegalArgumentException("Unknown step '" + step + "'");
				}
				idle(300);
				report(step);
			}
			writePng(current(), png);
			System.out.println("Window written to " + png);
		}

		private static int toasts;
		private static long notified;

		private static void report(String step) {
			Notification n = messageNotification();
			if (n != null && n.when != notified) {
				notified = n.when;
				System.out.println("  notification: " + n.extras.get(Notification.EXTRA_TITLE) + ": " + n.extras.get(Notification.EXTRA_TEXT));
			}
			if (ShadowToast.shownToastCount() > toasts) {
				toasts = ShadowToast.shownToastCount();
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			}
			System.out.println("[" + step + "] state: "
					+ (over != null ? over.get().getClass().getSimpleName() : guiStateName(screen.get())));
			System.out.println("  screen: " + screenTexts(current()));
		}
	}
}
