package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.android.vending.billing.PlayStoreBilling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Once bought, the Christmas theme is picked from the menu and its screens do the tablet's jobs. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletXmasTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void theBoughtChristmasThemeShowsThreadsAndSendsReplies() {
		PhoneHost.pairedTablet();
		PlayStoreBilling.recordPurchaseForTest(LaunchActivity.SKU_XMAS_THEME);
		Launcher.pickMenuItem(LaunchActivity.getInstance(), "XmasTheme");
		Launcher.idle(300);
		LaunchActivity tablet = LaunchActivity.getInstance();
		assertTrue(tablet.appState.cheeseUi);
		PhoneHost.waitFor(tablet, "inbox");

		Launcher.tap(Launcher.findText(tablet, "Ann Smith"));
		PhoneHost.waitFor(tablet, "thread");
		((EditText) Launcher.find(tablet, "replyEditText")).setText("Merry Christmas");
		Launcher.tap(Launcher.find(tablet, "sendButton"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230001").contains("out:Merry Christmas")));
	}
}
