package com.zalmerix.android.elsalin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/**
 * Every resource that aapt builds has the id the given R classes compile against.
 */
public class ResourceIdsTest {
	private static final Pattern ENTRY = Pattern.compile(
			"class (\\w+)|int (\\w+)=(0x\\p{XDigit}+);|int\\[\\] (\\w+)=\\{([^}]*)\\}");

	@Test
	public void aaptIdsMatchTheGivenR() throws Exception {
		String generated = new String(Files.readAllBytes(Paths.get(System.getProperty("aapt.gen.R"))));
		Matcher m = ENTRY.matcher(generated);
		String type = null;
		int checked = 0;
		while (m.find()) {
			if (m.group(1) != null) {
				type = m.group(1);
				continue;
			}
			Class<?> given = Class.forName(R.class.getName() + "$" + type);
			String where = type + "." + (m.group(2) != null ? m.group(2) : m.group(4));
			if (m.group(2) != null) {
				assertEquals(where, Integer.decode(m.group(3)).intValue(), given.getField(m.group(2)).getInt(null));
			} else {
				String[] parts = m.group(5).replaceAll("\\s", "").split(",");
				int[] ids = new int[parts.length];
				for (int i = 0; i < parts.length; i++)
					ids[i] = Integer.decode(parts[i]);
				assertArrayEquals(where, ids, (int[]) given.getField(m.group(4)).get(null));
			}
			checked++;
		}
		System.out.println("ResourceIdsTest: " + checked + " ids agree");
	}
}
