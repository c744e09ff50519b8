package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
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
}
