/*
 * Checks the default HtmlParser output: URL, error code and page body joined as labelled fields
 * separated by semicolons.
 */
package kd.isc.iscb.util.misc;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HtmlParserTest {

	@Test
	public void defaultParserLabelsUrlCodeAndPage() {
		assertEquals("URL:http://h/x;ErrorCode:502;Result:<html>Bad Gateway</html>",
				HtmlParser.INSTANCE.get().parse("<html>Bad Gateway</html>", "http://h/x", "502"));
	}
}
