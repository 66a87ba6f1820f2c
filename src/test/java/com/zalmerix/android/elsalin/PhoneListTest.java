package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.net.Uri;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.melviza.common.Base64;

import java.security.MessageDigest;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The phone lists its messages in full, then only what changed. */
@RunWith(HostRunner.class)
@Config(qualifiers = Launcher.TABLET_SCREEN)
public class PhoneListTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	@Test
	public void listGivesEveryMessageThenOnlyANewOne() throws Exception {
		PhoneHost.startPhone();
		PhoneHost.TabletLink link = new PhoneHost.TabletLink();
		link.command("0x00000001", "login GPLUS:" + GoogleAuthUtil.tokenFor(PhoneHost.ID));
		List<String> full = link.command("0x00000002", "list");
		assertEquals("300", full.get(0));
		List<String> lines = full.subList(1, full.size());
		assertEquals(8, lines.size());

		// The tablet tells the phone what it holds by the MD5 of the sorted lines.
		lines.sort(String.CASE_INSENSITIVE_ORDER);
		StringBuilder sb = new StringBuilder();
		for (String l : lines)
			sb.append(l).append('\n');
		String md5 = Base64.encode(MessageDigest.getInstance("MD5").digest(sb.toString().getBytes()));

		ContentValues sms = new ContentValues();
		sms.put("address", "+15551230003");
		sms.put("body", "Running late");
		sms.put("date", System.currentTimeMillis());
		sms.put("type", 1);
		app.getContentResolver().insert(Uri.parse("content://sms/inbox"), sms);
		assertTrue(link.readLine().contains("deltas"));

		List<String> delta = link.command("0x00000003", "list " + md5);
		assertEquals("301", delta.get(0));
		assertEquals(2, delta.size());
		assertTrue(delta.get(1).startsWith("000RX:"));
	}

}
