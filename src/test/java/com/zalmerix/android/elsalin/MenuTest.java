package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.PopupMenu;

import com.elsalin.core.tablet.RawShortMessage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The tablet's options menu and what its items open, with no phone needed. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class MenuTest {
	private LaunchActivity tablet;

	private void startTablet() {
		tablet = Launcher.start();
		Launcher.idle(200);
	}

	/** Picks the item as the options button's menu does. */
	private void pick(int itemId) {
		PopupMenu popup = new PopupMenu(tablet, tablet.getWindow().getDecorView());
		tablet.onCreateOptionsMenu(popup);
		assertTrue(tablet.onOptionsItemSelected(popup.getMenu().findItem(itemId)));
		Launcher.idle(200);
	}

	private void press(int button) {
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		Launcher.idle(200);
	}

	@Test
	public void settingsOpenAndReducedAnimationsTakeEffect() {
		startTablet();
		pick(R.id.MenuSettings);
		Intent opened = shadowOf(tablet).getNextStartedActivity();
		TabletSettings settings = Robolectric.buildActivity(TabletSettings.class, opened).setup().get();
		settings.getPreferenceScreen().onItemClick(null, null, settings.findPreference("minAnim").getOrder(), 0);
		assertTrue(((CheckBoxPreference) settings.findPreference("minAnim")).isChecked());

		assertTrue(Launcher.start().appState.reducedAnimations);
	}

	@Test
	public void aThemeBringsTheScreensBackInIt() {
		startTablet();
		assertFalse(tablet.appState.vanillaUi);
		pick(R.id.VanillaThemePink);
		LaunchActivity again = LaunchActivity.getInstance();
		assertTrue(again != tablet);
		assertTrue(again.appState.vanillaUi);
		assertEquals("1", LaunchActivity.getUIFlavour(again));

		tablet = again;
		pick(R.id.XmasTheme);
		assertEquals("The Christmas theme has not been bought", ShadowToast.getTextOfLatestToast());
		assertFalse(LaunchActivity.currentThemeIsXMas(tablet));
	}

	@Test
	public void theLockRefusesAWrongPassword() {
		startTablet();
		PreferenceManager.getDefaultSharedPreferences(tablet).edit().putBoolean("passwordLock", true).commit();
		LaunchActivity.setPWD("secret1");
		pick(R.id.LockNow);
		assertFalse(tablet.findViewById(android.R.id.content).isShown());

		((EditText) Launcher.find(tablet, "backupNameEditText")).setText("guess");
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("Wrong password", ShadowToast.getTextOfLatestToast());
		assertFalse(tablet.findViewById(android.R.id.content).isShown());

		((EditText) Launcher.find(tablet, "backupNameEditText")).setText("secret1");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tablet.findViewById(android.R.id.content).isShown());
	}

	@Test
	public void aBackupIsListedAndRemoved() {
		startTablet();
		TabletController.getRawMsgDb().addMessage(new RawShortMessage("1", "+15551230001", "Hello", false, false, true, 1000));
		pick(R.id.BackupMessages);
		((EditText) Launcher.find(tablet, "backupNameEditText")).setText("before the trip");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(tablet.getFileStreamPath("msgs.before the trip.msgbackup").exists());

		pick(R.id.RemoveBackup);
		Launcher.tap(Launcher.findText(tablet, "before the trip"));
		Launcher.idle(200);
		assertFalse(tablet.getFileStreamPath("msgs.before the trip.msgbackup").exists());
	}

	@Test
	public void bluetoothLinkingSendsThePairRequestToTheChosenDevice() throws Exception {
		startTablet();
		BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
		shadowOf(bt).setEnabled(true);
		BluetoothDevice phone = bt.getRemoteDevice("00:11:22:33:44:55");
		shadowOf(phone).setName("Ann's phone");
		shadowOf(bt).setBondedDevices(Collections.singleton(phone));
		pick(R.id.SelectBt);
		Launcher.tap(Launcher.findText(tablet, "Ann's phone"));
		Launcher.idle(1000);

		android.bluetooth.BluetoothSocket link = phone.createRfcommSocketToServiceRecord(
				UUID.fromString(ElsaLinBluetoothCreds.getProvider().getServiceUUID()));
		shadowOf(link).getInputStreamFeeder().write("200 Give it a whirl\r\n".getBytes());
		BufferedReader sent = new BufferedReader(new InputStreamReader(shadowOf(link).getOutputStreamSink()));
		String request = sent.readLine();
		assertTrue(request, request.matches("0x[0-9]+ pair *\\\\"));
		assertEquals(64, sent.readLine().length());
	}
}
