/*
 * Checks three FileUtil helpers: read decodes a file as UTF-8 and returns null once the file is
 * gone; checkFilePath throws IllegalArgumentException for a percent sign or a whole ".." step with
 * either slash; readBytes reads up to a limit, optionally after an offset.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;

import org.junit.Test;

public class FileUtilTest {

	@Test
	public void readsUtf8FileAndNullWhenAbsent() throws IOException {
		File f = File.createTempFile("fileutil", ".txt");
		f.deleteOnExit();
		FileOutputStream out = new FileOutputStream(f);
		out.write("第一行\nline 2".getBytes("UTF-8"));
		out.close();
		assertEquals("第一行\nline 2", FileUtil.read(f.getPath()));
		f.delete();
		assertNull(FileUtil.read(f.getPath()));
	}

	@Test
	public void pathWithPercentOrParentStepIsRejected() {
		FileUtil.checkFilePath("/data/in/a.txt");
		// Dots inside a name, as in "..a" or "b..", are accepted; only a ".." segment on its own
		// fails.
		FileUtil.checkFilePath("data\\..a\\b..");
		for (String p : new String[] { "/data/%2e%2e/a", "/data/../etc/passwd", "c:\\data\\..\\a", "../etc/passwd",
				"data/..", "..\\a", "c:\\data/..\\a", ".." }) {
			try {
				FileUtil.checkFilePath(p);
				fail(p);
			} catch (IllegalArgumentException e) {
				// expected
			}
		}
	}

	@Test
	public void readBytesSkipsToOffsetAndStopsAtLimit() throws IOException {
		// A 10000-byte stream yields only the first 100 bytes.
		assertEquals(100, FileUtil.readBytes(new ByteArrayInputStream(new byte[10000]), 100).length);
		// a stream whose skip moves past at most 3 bytes at a time
		FilterInputStream in = new FilterInputStream(new ByteArrayInputStream("0123456789".getBytes("UTF-8"))) {
			@Override
			public long skip(long n) throws IOException {
				return super.skip(Math.min(n, 3));
			}
		};
		// Reaching offset 5 takes two calls to the limited skip (3, then 2), so readBytes has to
		// loop until the offset is reached; it then returns 3 bytes, "567".
		assertEquals("567", new String(FileUtil.readBytes(in, 5, 3), "UTF-8"));
	}
}
