package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * The phone's web link: once it has said howdy, it answers a browser's commands through the
 * web intermediary, counts the browsers, and can disconnect them.
 */
@RunWith(HostRunner.class)
public class WebLinkTest {
	private static BufferedReader browser;

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	private static String readLine() throws Exception {
		while (true)
			try {
				return browser.readLine();
			} catch (SocketTimeoutException later) {
				Launcher.idle(50);
			}
	}

	/** A browser types list until the phone answers, for 15 s at most; the answer's first line. */
	static String list() throws Exception {
		String answer = "";
		Socket sock = null;
		for (long end = System.currentTimeMillis() + 15000; !answer.contains("300") && System.currentTimeMillis() < end; ) {
			Launcher.idle(500);
			if (sock != null)
				sock.close();
			sock = new Socket("127.0.0.1", 8023);
			sock.setSoTimeout(50);
			browser = new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8));
			sock.getOutputStream().write("list\n".getBytes(StandardCharsets.UTF_8));
			answer = readLine();
		}
		return answer;
	}

	@Test
	public void aBrowsersListIsAnsweredAndTheBrowserCanBeDisconnected() throws Exception {
		PhoneHost.startPhone();
		String answer = list();
		assertTrue(answer, answer.matches("0x[0-9]+ +300 Ok\\\\"));
		int lines = 0;
		while (!readLine().equals("."))
			lines++;
		assertEquals(8, lines);
		assertEquals(1, PhoneController.getWebCount());

		PhoneController.killBrowsers();
		assertNull(readLine());
		Launcher.idle(500);
		assertEquals(0, PhoneController.getWebCount());
	}
}
