/*
 * Plain JUnit checks of Utils' string helpers: marking image links with %IMG%, pulling links,
 * @names and #tags out of text, and the short forms of counts and elapsed times.
 */
package com.jv.falcon.pro.utils;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class UtilsTest {
	@Test
	public void marksImageLinksByTheImgUrlConvention() {
		assertEquals("", Utils.detectAndMarkImageLinks(""));
		// A picture extension in any letter case is marked even when a query string follows it.
		assertEquals("%IMG%http://example.com/a/cat.JPG?x=1", Utils.detectAndMarkImageLinks("http://example.com/a/cat.JPG?x=1"));
		// An instagram.com post address is rewritten to its instagr.am media form before it is
		// marked. The store link only changes to https, and the youtu.be link stays unmarked.
		assertEquals("%IMG%http://instagr.am/p/Ab-1/media/?size=l", Utils.detectAndMarkImageLinks("http://instagram.com/p/Ab-1/"));
		assertEquals("https://play.google.com/store/apps/details?id=a.b", Utils.detectAndMarkImageLinks("http://play.google.com/store/apps/details?id=a.b"));
		assertEquals("http://youtu.be/abc_12", Utils.detectAndMarkImageLinks("http://youtu.be/abc_12"));
	}

	@Test
	public void extractsLinksMentionsAndHashtags() {
		String text = "@ann: see %L%bit.ly/x… and http://a.com/b www.c.org #Tag mail me@host.com @bob #2";
		assertEquals(Arrays.asList("bit.ly/x…", "http://a.com/b", "www.c.org"), Utils.extractLinks(text));
		assertEquals(Arrays.asList("@ann", "@bob"), Utils.extractUsernames(text));
		assertEquals(Arrays.asList("#Tag", "#2"), Utils.extractHashtags(text));
	}

	@Test
	public void shortensNumbersAndElapsedTimes() {
		assertEquals("999", Utils.shortenNumber(999));
		assertEquals("1K", Utils.shortenNumber(1000));
		// 1299 shortens to one decimal, giving 1.2K, while 1000 gives 1K with no '.0'.
		assertEquals("1.2K", Utils.shortenNumber(1299));
		assertEquals("2.5M", Utils.shortenNumber(2500000));
		long now = System.currentTimeMillis();
		// A time in the future gives 0s. The extra second in the past cases keeps each one just
		// above its unit's boundary.
		assertEquals("0s", Utils.timeElaplsedText(now + 5000));
		assertEquals("5m", Utils.timeElaplsedText(now - 5 * 60000 - 1000));
		assertEquals("3h", Utils.timeElaplsedText(now - 3 * 3600000 - 1000));
		assertEquals("2d", Utils.timeElaplsedText(now - 2 * 86400000L - 1000));
	}
}
