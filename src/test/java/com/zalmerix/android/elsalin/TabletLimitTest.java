package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** Once the allowed texts are sent from the tablet, the next one shows the limit instead of going out. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletLimitTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void theTextAfterTheLimitShowsTheLimitScreen() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		assertTrue(CohortUtil.isPartOfCohort(tablet.appState));
		CohortUtil.updateMsgsSent(tablet.appState, CohortUtil.NUM_TEXTS_ALLOWED);
		Launcher.tap(Launcher.findText(tablet, "Carol Diaz"));
		PhoneHost.waitFor(tablet, "thread");

		((EditText) Launcher.find(tablet, "replyEditText")).setText("One more");
		Launcher.tap(Launcher.find(tablet, "sendButton"));
		assertTrue(PhoneHost.until(() -> Launcher.screenTexts(tablet).contains("You have sent 20 texts from your Tablet")));
		assertEquals(1, PhoneHost.phoneTexts("+15551230004").size());
	}
}
