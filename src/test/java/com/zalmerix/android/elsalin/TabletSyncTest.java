package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.elsalin.core.common.DinamoCoreActivity;
import com.elsalin.core.inbox.ShortMessageThread;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The tablet signs in, pairs with the phone through the relay and fills its inbox. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class TabletSyncTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void tabletSignsInPairsAndListsThePhonesThreads() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		assertTrue(DinamoCoreActivity.isPaired(app));
		List<String> names = new ArrayList<String>();
		for (ShortMessageThread t : tablet.appState.inbox.threads)
			names.add(t.correspondent.name);
		assertTrue(names.toString(), names.containsAll(Arrays.asList("Ann Smith", "Bob Jones", "Carol Diaz", "+15559870000")));
	}
}
