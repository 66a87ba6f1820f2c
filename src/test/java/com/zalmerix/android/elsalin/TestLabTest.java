package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertTrue;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** With Test lab on, the phone's web link goes through the test lab instead. */
@RunWith(HostRunner.class)
public class TestLabTest {
	@Test
	public void aBrowsersListIsAnsweredThroughTheTestLab() throws Exception {
		PhoneHost.setUp();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putBoolean("isTestLab", true).commit();
		PhoneHost.startPhone();
		String answer = WebLinkTest.list();
		assertTrue(answer, answer.matches("0x[0-9]+ +300 Ok\\\\"));
	}
}
