package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elsalin.core.common.DinamoCoreActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

import java.net.Socket;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone verifies the tablet's sign-in token and issues the password that pairs them. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class PhoneLoginTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void phoneIssuesAPasswordForItsOwnAccountsTokenOnly() throws Exception {
		Launcher.setWifiAddress("127.0.0.1");
		PhoneHost.startPhone();
		PhoneHost.TabletLink link = new PhoneHost.TabletLink();
		List<String> ok = link.command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor(PhoneHost.ID));
		assertEquals("300", ok.get(0));
		assertEquals(32, ok.get(1).length());
		assertEquals(ok.get(1), DinamoCoreActivity.getStoredPlainPassword(app));
		// Each link logs in for itself: one made on the phone's own listener neither ends that
		// login nor shares it.
		String[] local = link.command("0x00000002", "getlocallsnr").get(1).split(" ");
		PhoneHost.TabletLink other = new PhoneHost.TabletLink(new Socket(local[0], Integer.parseInt(local[1])));
		assertEquals(Arrays.asList("401"), link.command("0x00000003", "pair"));
		assertEquals(Arrays.asList("499"), other.command("0x00000001", "pair"));
		link.close();

		List<String> refused = new PhoneHost.TabletLink().command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor("1234"));
		assertEquals(Arrays.asList("410"), refused);
	}

}
