package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.melviza.common.appstate.PrefsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The system's broadcasts reach the receivers in the manifest. */
@RunWith(HostRunner.class)
public class ReceiversTest {
	private final Application app = RuntimeEnvironment.getApplication();

	private String serviceStartedOnBoot(String role) {
		new PrefsManager(app).setPrefString(LaunchActivity.ROLE, role);
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	@Test
	public void bootStartsTheServiceOfTheRoleTheAppLastHad() {
		assertEquals(PhoneController.class.getName(), serviceStartedOnBoot("phone"));
		assertEquals(TabletController.class.getName(), serviceStartedOnBoot("tablet"));
	}
}
