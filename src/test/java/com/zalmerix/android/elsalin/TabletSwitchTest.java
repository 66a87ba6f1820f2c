package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** In Paper's thread screen, the sheet swiped aside shows the inbox, from which another thread opens. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletSwitchTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void swipingTheThreadAsideLetsAnotherThreadOpen() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.tap(Launcher.findText(tablet, "Ann Smith"));
		PhoneHost.waitFor(tablet, "thread");
		Launcher.touch(Launcher.findText(tablet, "Hello there"), 0, 500);
		Launcher.idle(1000);
		Launcher.tap(Launcher.findText(tablet, "Carol Diaz"));
		PhoneHost.waitFor(tablet, "switchingThreadTransition");
		PhoneHost.waitFor(tablet, "thread");
		assertEquals("Carol Diaz", tablet.appState.selectedThread.correspondent.name);
		assertTrue(Launcher.screenTexts(tablet).contains("Happy birthday!"));
	}
}
