package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** The hidden gesture on the action bar turns on the debug log that goes up to the log server. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.PHONE_SCREEN)
public class DebugGestureTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	private static boolean debugLogOpen(LaunchActivity phone) {
		for (File f : phone.getFilesDir().listFiles())
			if (f.getName().endsWith(".DBG"))
				return true;
		return false;
	}

	@Test
	public void threeQuickTapsTwiceATimeApartTurnOnTheDebugLog() {
		PhoneHost.startPhone();
		LaunchActivity phone = Launcher.start();
		PhoneHost.waitFor(phone, "phoneDashboard");
		for (int series = 0; series < 2; series++) {
			for (int tap = 0; tap < 3; tap++) {
				Launcher.tap(Launcher.find(phone, "debugTouchView"));
				Launcher.idle(300);
			}
			if (series == 0)
				Launcher.idle(4000);
		}
		Launcher.idle(500);
		assertTrue(debugLogOpen(phone));
	}
}
