package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/** A backup of the tablet's messages, restored from the menu, puts them back on the phone. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletBackupTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void aBackupRestoredPutsDeletedMessagesBackOnThePhone() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.pickMenuItem(tablet, "BackupMessages");
		Launcher.idle(300);
		((EditText) Launcher.find(tablet, "backupNameEditText")).setText("weekly");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Launcher.idle(300);

		RuntimeEnvironment.getApplication().getContentResolver().delete(Uri.parse("content://sms"), "address=?",
				new String[] { "+15551230004" });
		Launcher.idle(2000);
		assertEquals(0, PhoneHost.phoneTexts("+15551230004").size());

		Launcher.pickMenuItem(tablet, "RestoreMessages");
		Launcher.idle(300);
		Launcher.tap(Launcher.findText(tablet, "weekly"));
		assertTrue(PhoneHost.until(() -> PhoneHost.phoneTexts("+15551230004").size() == 1));
		assertEquals(2, PhoneHost.phoneTexts("+15551230002").size());
	}
}
