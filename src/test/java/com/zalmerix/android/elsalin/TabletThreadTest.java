package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** In a thread on the tablet: reading marks it read on the phone; a reply goes out through the phone. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletThreadTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void openingAThreadReadsItAndAReplyIsSentButNotAnEmptyOne() throws Exception {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.tap(Launcher.findText(tablet, "Ann Smith"));
		PhoneHost.waitFor(tablet, "thread");
		assertTrue(Launcher.screenTexts(tablet).contains("Fine thanks. Lunch on Friday?"));
		assertTrue(PhoneHost.until(() -> PhoneHost.unread("+15551230001") == 0));

		Launcher.tap(Launcher.find(tablet, "sendButton"));
		Launcher.idle(2000);
		assertEquals(4, PhoneHost.phoneTexts("+15551230001").size());

		((EditText) Launcher.find(tablet, "replyEditText")).setText("On my way");
		Launcher.tap(Launcher.find(tablet, "sendButton"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230001").contains("out:On my way")));
		PhoneHost.waitFor(tablet, "thread");
		assertTrue(Launcher.screenTexts(tablet).contains("On my way"));
		assertFalse(CohortUtil.displayNotice(tablet.appState));
	}
}
