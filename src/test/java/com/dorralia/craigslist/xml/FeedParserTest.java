/*
 * Runs the two TagSoup parsers over a five-item RSS file read through a file URI, with the default
 * zone set to UTC and restored after each test so dates come out fixed.
 */
package com.dorralia.craigslist.xml;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorralia.craigslist.SiteData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class FeedParserTest {

	private TimeZone zone;
	private String feed;

	@Before
	public void newestFirstFeed() throws Exception {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
		// Four titles hold "table" and the sofa does not; the teak table is listed last but is a
		// day newer than the rest.
		File file = SiteData.write(new File("target/test-feeds"), "tables.rss", SiteData.feed(
				SiteData.item("http://x.org/a.html", "Oak table", "Seats six.", "2026-12-10T14:00:00Z"),
				SiteData.item("http://x.org/b.html", "Sofa", "Brown.", "2026-12-10T13:00:00Z"),
				SiteData.item("http://x.org/c.html", "Pine table", "Sturdy.", "2026-12-10T12:00:00Z"),
				SiteData.item("http://x.org/d.html", "Glass table", "Round.", "2026-12-10T11:00:00Z"),
				SiteData.item("http://x.org/e.html", "Teak table", "Late entry.", "2026-12-11T10:00:00Z")));
		feed = file.toURI().toString();
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private List<String> page(int position, int numItems) throws Exception {
		List<String> titles = new ArrayList<String>();
		// The two "false" flags match the key in title or description and need no image; position
		// counts pages of numItems matches.
		for (Post post : new TagSoupFeedParser(feed, "table", "false", "false", position, numItems).parse()) {
			titles.add(post.getTitle() + " " + post.getLink());
		}
		return titles;
	}

	@Test
	public void pageStopsWhenFullAndNextPageSkipsItsMatches() throws Exception {
		assertEquals(List.of("Oak table http://x.org/a.html", "Pine table http://x.org/c.html"), page(0, 2));
		assertEquals(List.of("Glass table http://x.org/d.html", "Teak table http://x.org/e.html"), page(1, 2));
		assertEquals(List.of(), page(2, 2));
	}

	@Test
	public void notificationCountsNewMatchesUntilFirstOldPost() throws Exception {
		// Cutoff 11:00: Oak at 14:00 and Pine at 12:00 are newer, the sofa does not match, and
		// Glass at 11:00 is not newer, so counting stops at 2 with Oak's date.
		String[] counted = new TagSoupNotificationParser(feed, "table", "false", "false", "12/10/26 11:00:00").parse();
		assertArrayEquals(new String[] { "2", "12/10/26 14:00:00" }, counted);

		String[] none = new TagSoupNotificationParser(feed, "table", "false", "false", "12/10/26 14:00:00").parse();
		assertArrayEquals(new String[] { "0", null }, none);

		// x.org is only in the links, so nothing matches, yet Oak's date is still reported as it
		// is newer than the cutoff.
		String[] linkOnly = new TagSoupNotificationParser(feed, "x.org", "false", "false", "12/10/26 11:00:00").parse();
		assertArrayEquals(new String[] { "0", "12/10/26 14:00:00" }, linkOnly);
	}
}
