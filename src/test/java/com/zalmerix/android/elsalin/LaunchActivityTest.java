package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;

@RunWith(HostRunner.class)
public class LaunchActivityTest {
	private LaunchActivity start() {
		LaunchActivity activity = Launcher.start();
		Launcher.idle(300);
		return activity;
	}

	@Test
	@Config(qualifiers = Launcher.PHONE_SCREEN)
	public void phoneStartsItsServiceAndAsksForSignInWithTheTerms() {
		LaunchActivity activity = start();
		assertTrue(activity.appState.isPhone);
		assertTrue(PhoneController.isStarted());
		assertEquals("gPlusSignIn", Launcher.guiStateName(activity));
		View signIn = activity.findViewById(R.id.sign_in_button);
		assertFalse(signIn.isShown());
		Launcher.tap(activity.findViewById(R.id.tcCheckBox));
		Launcher.idle(100);
		assertTrue(signIn.isShown());
	}

	@Test
	@Config(qualifiers = Launcher.TABLET_SCREEN)
	public void tabletStartsItsServiceInThePaperThemeAndAsksForSignIn() {
		LaunchActivity activity = start();
		assertFalse(activity.appState.isPhone);
		assertFalse(activity.appState.vanillaUi);
		assertTrue(TabletController.isStarted());
		assertEquals("gPlusSignIn", Launcher.guiStateName(activity));
		assertTrue(activity.findViewById(R.id.sign_in_button).isShown());
	}
}
