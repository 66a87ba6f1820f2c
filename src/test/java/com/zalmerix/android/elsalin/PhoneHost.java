package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.Cursor;
import android.net.Uri;

import com.elsalin.core.common.DinamoCoreActivity;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.melviza.common.appstate.PrefsManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.SSLSocketFactory;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.device.DeviceStores;
import standin.server.StandInServers;

/**
 * The host's side for the tests of the phone's service: the stand-in servers in this process,
 * the phone's stores seeded, its user signed in, and a link that speaks the tablet's side of the
 * protocol through the relay.
 */
class PhoneHost {
	static final String ACCOUNT = "ann@example.com";
	static final String ID = GoogleAuthUtil.personIdFor(ACCOUNT);
	private static boolean serversUp;


	static void setUp() throws Exception {
		if (!serversUp) {
			try {
				StandInServers.main(new String[0]);
			} catch (BindException alreadyRunning) {
			}
			serversUp = true;
		}
		Launcher.setUpDevice();
		Launcher.addGoogleAccount(ACCOUNT);
		DeviceStores.seed(RuntimeEnvironment.getApplication(), new File("stubs/standin/device/phone-data.txt"));
	}

	/** The phone's user has accepted the terms and signed in, and its service runs. */
	static void startPhone() {
		Application app = RuntimeEnvironment.getApplication();
		DinamoCoreActivity.saveTermsOk(app);
		app.getSharedPreferences("play_services_standin", 0).edit().putString("account", ACCOUNT).commit();
		Robolectric.buildService(PhoneController.class).create();
		Launcher.idle(300);
	}

	/** The phone running and the tablet paired with it, showing its inbox. */
	static LaunchActivity pairedTablet() {
		startPhone();
		// The phone's sign-in and G+ id are in the preferences that the tablet shares here. A new
		// tablet has neither until its user signs in, so its service waits for that sign-in.
		Application app = RuntimeEnvironment.getApplication();
		app.getSharedPreferences("play_services_standin", 0).edit().remove("account").commit();
		new PrefsManager(app).setPrefString(DinamoCoreActivity.GPLUSID, "");
		LaunchActivity tablet = Launcher.start();
		waitFor(tablet, "gPlusSignIn");
		Launcher.tap(Launcher.find(tablet, "sign_in_button"));
		waitFor(tablet, "inbox");
		return tablet;
	}

	/** Lets the devices run until the check holds, for 30 seconds at most. */
	static boolean until(BooleanSupplier check) {
		long end = System.currentTimeMillis() + 30000;
		while (!check.getAsBoolean() && System.currentTimeMillis() < end)
			Launcher.idle(200);
		return check.getAsBoolean();
	}

	static void waitFor(LaunchActivity tablet, String state) {
		long end = System.currentTimeMillis() + 30000;
		while (!state.equals(Launcher.guiStateName(tablet)) && System.currentTimeMillis() < end)
			Launcher.idle(200);
		assertEquals(state, Launcher.guiStateName(tablet));
	}

	/** The texts in the phone's store with a number, oldest first: "in:" or "out:", then the text. */
	static List<String> phoneTexts(String number) {
		List<String> texts = new ArrayList<String>();
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms"),
				new String[] { "type", "body" }, "address=?", new String[] { number }, "date");
		while (c.moveToNext())
			texts.add((c.getInt(0) == 1 ? "in:" : "out:") + c.getString(1));
		c.close();
		return texts;
	}

	static int unread(String number) {
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://sms/inbox"),
				new String[] { "read" }, "address=? and read=0", new String[] { number }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	/** The tablet's side of the link, through the relay or straight to the phone, line by line. */
	static class TabletLink {
		private final Socket sock;
		private final BufferedReader in;
		private final OutputStream out;

		TabletLink() throws Exception {
			this(relayed());
		}

		/** A link on the phone's own listener, as a tablet on the same network makes. */
		TabletLink(Socket s) throws Exception {
			sock = s;
			sock.setSoTimeout(50);
			in = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			out = sock.getOutputStream();
			assertTrue(readLine().startsWith("200 SW-VER:"));
		}

		private static Socket relayed() throws Exception {
			long end = System.currentTimeMillis() + 10000;
			while (true) {
				Socket s = SSLSocketFactory.getDefault().createSocket(DinamoCoreActivity.generateHostName(ID), 443);
				s.getOutputStream().write(("[C]" + ID + "\r\n").getBytes(StandardCharsets.US_ASCII));
				byte[] x = new byte[5];
				// The relay closes at once while the phone has not registered yet.
				if (s.getInputStream().readNBytes(x, 0, 5) == 5) {
					s.getOutputStream().write(x);
					return s;
				}
				s.close();
				assertTrue("phone never registered with the relay", System.currentTimeMillis() < end);
				Launcher.idle(200);
			}
		}

		String readLine() throws Exception {
			long end = System.currentTimeMillis() + 15000;
			while (System.currentTimeMillis() < end) {
				try {
					String line = in.readLine();
					if (line == null)
						return null;
					if (line.trim().length() > 0)
						return line;
				} catch (SocketTimeoutException later) {
					Launcher.idle(50);
				}
			}
			throw new AssertionError("no answer from the phone");
		}

		void close() throws Exception {
			sock.close();
		}

		/** Sends a command and returns its answer: the code, then the payload lines. */
		List<String> command(String tag, String line) throws Exception {
			out.write((tag + " " + line + "\n").getBytes(StandardCharsets.UTF_8));
			List<String> answer = new ArrayList<String>();
			String l;
			while (!(l = readLine()).startsWith(tag))
				;
			String[] words = l.trim().split("\\s+");
			answer.add(words[1]);
			if (l.endsWith("\\"))
				while (!(l = readLine()).equals("."))
					answer.add(l);
			return answer;
		}
	}

}
