package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.elsalin.core.common.DinamoCoreActivity;
import com.google.android.gms.auth.GoogleAuthUtil;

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
		PhoneHost.startPhone();
		PhoneHost.TabletLink link = new PhoneHost.TabletLink();
		List<String> ok = link.command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor(PhoneHost.ID));
		link.close();
		assertEquals("300", ok.get(0));
		assertEquals(32, ok.get(1).length());
		assertEquals(ok.get(1), DinamoCoreActivity.getStoredPlainPassword(app));

		List<String> refused = new PhoneHost.TabletLink().command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor("1234"));
		assertEquals(Arrays.asList("410"), refused);
	}

}
