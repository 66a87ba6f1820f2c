package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.annotation.Config;

/** A new message written on the tablet, to a contact or to a number, goes out through the phone. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN, shadows = { GpuStandIn.class, RadioStandIn.class })
public class TabletComposeTest {
	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	private void send(LaunchActivity tablet, String text) {
		Launcher.idle(300);
		((EditText) Launcher.find(tablet, "replyEditText")).setText(text);
		Launcher.idle(300);
		Launcher.tap(Launcher.find(tablet, "sendButton"));
		PhoneHost.waitFor(tablet, "inbox");
		Launcher.idle(1000);
	}

	@Test
	public void newMessagesGoToAContactAndToANumber() {
		LaunchActivity tablet = PhoneHost.pairedTablet();
		Launcher.tap(Launcher.find(tablet, "newMsgButton"));
		PhoneHost.waitFor(tablet, "compose");
		((EditText) Launcher.find(tablet, "searchEditText")).setText("Carol");
		Launcher.idle(500);
		Launcher.tap(Launcher.findText(tablet, "+15551230004"));
		send(tablet, "Thanks Carol");
		assertEquals("out:Thanks Carol", PhoneHost.phoneTexts("+15551230004").get(1));
		assertEquals("Carol Diaz", tablet.appState.inbox.threads[0].correspondent.name);

		Launcher.tap(Launcher.find(tablet, "newMsgButton"));
		PhoneHost.waitFor(tablet, "compose");
		Launcher.tap(Launcher.find(tablet, "keypadRadioButton"));
		Launcher.idle(300);
		((EditText) Launcher.find(tablet, "searchEditText")).setText("+15550001111");
		Launcher.idle(300);
		send(tablet, "Hello stranger");
		assertEquals(Arrays.asList("out:Hello stranger"), PhoneHost.phoneTexts("+15550001111"));
	}
}
