package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(HostRunner.class)
public class DeveloperOptionsTest {
	@Test
	public void testLabCheckboxSetsIsTestLab() {
		DeveloperOptions activity = Robolectric.buildActivity(DeveloperOptions.class).setup().get();
		CheckBoxPreference testLab = (CheckBoxPreference) activity.findPreference("testLabPref");
		assertEquals("Test lab", testLab.getTitle().toString());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isTestLab", false));

		activity.getPreferenceScreen().onItemClick(null, null, testLab.getOrder(), 0);

		assertTrue(PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("isTestLab", false));
	}
}
