package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.melviza.common.DataLogger;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The phone's usage log goes up to the log server and leaves the phone, unless the server refuses it. */
@RunWith(HostRunner.class)
public class LogUploadTest {
	private final File uploaded = new File("target/uploads/elsalin");

	@Before
	public void setUp() throws Exception {
		PhoneHost.setUp();
	}

	/** The phone's log files that hold the text. */
	private static int onPhone(String text) throws Exception {
		int n = 0;
		for (File f : RuntimeEnvironment.getApplication().getFilesDir().listFiles())
			if (f.getName().endsWith(".dlog") && new String(Files.readAllBytes(f.toPath())).contains(text))
				n++;
		return n;
	}

	private boolean uploaded(String text) throws Exception {
		File[] files = uploaded.listFiles();
		for (File f : files == null ? new File[0] : files)
			if (new String(Files.readAllBytes(f.toPath())).contains(text))
				return true;
		return false;
	}

	@Test
	public void aLogIsDeletedOnceUploadedAndKeptWhenRefused() throws Exception {
		uploaded.delete();
		for (File f : uploaded.exists() ? uploaded.listFiles() : new File[0])
			f.delete();
		PhoneHost.startPhone();
		DataLogger.log("TEST", "first log");
		DataLogger.flush();
		long end = System.currentTimeMillis() + 10000;
		while (!uploaded("first log") && System.currentTimeMillis() < end)
			Launcher.idle(200);
		assertTrue(uploaded("first log"));
		assertEquals(0, onPhone("first log"));

		// Where the server can't store it, it answers with an error.
		for (File f : uploaded.listFiles())
			f.delete();
		uploaded.delete();
		assertTrue(uploaded.createNewFile());
		DataLogger.log("TEST", "second log");
		DataLogger.flush();
		Launcher.idle(3000);
		assertEquals(1, onPhone("second log"));
		uploaded.delete();
	}
}
