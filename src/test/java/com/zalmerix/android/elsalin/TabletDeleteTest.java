package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Deleting a message or a whole thread on the tablet deletes it on the phone. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletDeleteTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void aMessageFromItsOptionsAndAThreadFromItsLongPress() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.touch(Launcher.findText(tablet, "Carol Diaz"), 1500, 0);
		Launcher.idle(300);
		Launcher.tap(Launcher.findText(tablet, "Delete"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230004").isEmpty()));
		assertFalse(Launcher.screenTexts(tablet).contains("Carol Diaz"));

		Launcher.tap(Launcher.findText(tablet, "Bob Jones"));
		PhoneHost.waitFor(tablet, "thread");
		Launcher.touch(Launcher.findText(tablet, "No problem"), 1500, 0);
		Launcher.idle(300);
		Launcher.tap(Launcher.findText(tablet, "Delete"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230002").size() == 1));
		assertFalse(Launcher.screenTexts(tablet).contains("No problem"));
	}
}
