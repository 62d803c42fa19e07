/*
 * Checks Post's dates and filter with the default zone set to UTC: the issued time is kept in
 * month/day/two-digit-year form, compared against cutoffs, and filtered by key and image flags.
 */
package com.dorralia.craigslist.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class PostTest {

	private TimeZone zone;

	@Before
	public void utc() {
		zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
	}

	@After
	public void restoreZone() {
		TimeZone.setDefault(zone);
	}

	private static Post post(String title, String description) {
		Post post = new Post();
		post.setTitle(title);
		post.setDescription(description);
		post.setLongDate("2026-12-10T14:31:42-08:00");
		return post;
	}

	@Test
	public void issuedDateIsKeptInTheSavedSearchForm() {
		Post post = post("Oak table", "Seats six.");
		// 14:31:42 at -08:00 is 22:31:42 UTC, shown as 12/10/26; the short form drops the seconds.
		assertEquals("12/10/26 22:31:42", post.getDate());
		assertEquals("12/10/26 22:31", post.getShortDate());
	}

	@Test
	public void newPostIsLaterThanTheCutoff() {
		Post post = post("Oak table", "Seats six.");
		// Only a strictly earlier cutoff makes the post new: one second before is new, the same
		// second is not.
		assertTrue(post.isNewPost("12/10/26 22:31:41"));
		assertFalse(post.isNewPost("12/10/26 22:31:42"));
		assertFalse(post.isNewPost("01/01/27 00:00:00"));
	}

	@Test
	public void filterLooksInTitleOrBothAndCanAskForAnImage() {
		Post plain = post("Leather SOFA", "Goes with a coffee table.");
		// Matching ignores case; the second flag limits it to the title, and the third asks for an
		// image.
		assertTrue(plain.applyFilter("sofa", "true", "false"));
		assertTrue(plain.applyFilter("Table", "false", "false"));
		assertFalse(plain.applyFilter("table", "true", "false"));
		assertFalse(plain.applyFilter("sofa", "false", "true"));

		Post pictured = post("Oak table", "Seats six. <IMG src=\"oak.jpg\">");
		// The image is found from the upper-case IMG tag in the description.
		assertTrue(pictured.getHasImage());
		assertTrue(pictured.applyFilter("oak", "true", "true"));
	}
}
