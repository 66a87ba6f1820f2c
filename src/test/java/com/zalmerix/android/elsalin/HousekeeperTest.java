package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

/** The phone's housekeeping alarm keeps a live link to the tablet alive with a NOP. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class HousekeeperTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void theAlarmSendsANopOnTheLink() throws Exception {
		PhoneHost.startPhone();
		PhoneHost.TabletLink link = new PhoneHost.TabletLink();
		link.command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor(PhoneHost.ID));

		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms())
			if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(CommsHousekeeperForPhone.class.getName()))
				alarm.operation.send();
		assertTrue(link.readLine().matches("0x[0-9]+ nop .*"));
	}
}
