package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A message forwarded from a thread in the Paper theme goes out through the phone, and the tablet returns to its inbox. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletForwardTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void aForwardedMessageIsSentAndTheInboxComesBack() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.tap(Launcher.findText(tablet, "Ann Smith"));
		PhoneHost.waitFor(tablet, "thread");
		Launcher.touch(Launcher.findText(tablet, "Hello there"), 1500, 0);
		Launcher.idle(300);
		Launcher.tap(Launcher.findText(tablet, "Forward"));
		PhoneHost.waitFor(tablet, "compose");
		((EditText) Launcher.find(tablet, "searchEditText")).setText("Carol");
		Launcher.idle(500);
		Launcher.tap(Launcher.findText(tablet, "+15551230004"));
		Launcher.idle(300);
		Launcher.tap(Launcher.find(tablet, "sendButton"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230004").contains("out:Hello there")));
		PhoneHost.waitFor(tablet, "inbox");
	}
}
