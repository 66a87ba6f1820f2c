package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertFalse;

import com.elsalin.core.common.DinamoCoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Signing out from the menu discards the pairing and returns to the sign-in screen. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletSignOutTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void signingOutDiscardsThePairing() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.pickMenuItem(tablet, "SignOut");
		PhoneHost.waitFor(tablet, "gPlusSignIn");
		assertFalse(DinamoCoreActivity.isPaired(RuntimeEnvironment.getApplication()));
	}
}
