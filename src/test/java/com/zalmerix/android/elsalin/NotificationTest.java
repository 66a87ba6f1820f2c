package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/**
 * A text arriving on the phone while the tablet's app is away pops over by itself, closes when
 * left alone, and its notification opens its thread.
 */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class NotificationTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void aNewTextPopsOverAndItsNotificationOpensItsThread() throws Exception {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.home();
		Launcher.receiveSms("+15551230004", "Are you coming tonight?");
		assertTrue(PhoneHost.until(() -> Launcher.current() instanceof PopOverActivity));
		assertTrue(Launcher.screenTexts(Launcher.current()).contains("Are you coming tonight?"));
		assertTrue(PhoneHost.until(() -> !(Launcher.current() instanceof PopOverActivity)));

		Launcher.tapNotification();
		PhoneHost.waitFor(tablet, "thread");
		assertEquals("Carol Diaz", tablet.appState.selectedThread.correspondent.name);
	}
}
