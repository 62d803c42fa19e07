/*
 * Checks CraigsDB queries on the app's database: duplicate checks for saved searches and
 * favorites, the default search round trip, and list, feed and parent lookups by id.
 */
package com.dorralia.craigslist.database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dorralia.craigslist.AppHost;
import com.dorralia.craigslist.helper.Generic;
import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.xml.Post;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class CraigsDBTest extends AppHost {

	/**
	 * Every search built here is the same except the has-image flag.
	 */
	private static SavedSearchParam search(String hasImage) {
		return new SavedSearchParam("table", "SF bay area", 1, "furniture", 1, "false", hasImage);
	}

	@Test
	public void searchExistsOnlyWithSameKeyPlaceAndFlags() {
		CraigsDB db = app.getDb();
		int id = (int) db.saveSavedSearch(search("false"));

		// searchExist returns the matching row's id, or 0 when the has-image flag or the location
		// differs.
		assertEquals(id, db.searchExist(search("false")));
		assertEquals(0, db.searchExist(search("true")));
		SavedSearchParam elsewhere = search("false");
		elsewhere.setLocationId(2);
		assertEquals(0, db.searchExist(elsewhere));
	}

	@Test
	public void favoriteExistsByLink() {
		CraigsDB db = app.getDb();
		db.saveFavorites(new Post(0, "Oak table", "http://x.org/a.html", "12/10/26 14:00", "Seats six.", false));

		// Favorites match on link alone: 1 for the saved link, 0 for another.
		assertEquals(1, db.favoriteExist("http://x.org/a.html"));
		assertEquals(0, db.favoriteExist("http://x.org/b.html"));
	}

	@Test
	public void defaultSearchIsReadAndSavedBack() throws Exception {
		CraigsDB db = app.getDb();
		SavedSearchParam defaults = db.getDefaultSearchParams();
		assertEquals("Search posts", defaults.getSearchKey());
		assertEquals(1, defaults.getLocationId());

		defaults.setSearchKey("sofa");
		// Category id and name are set together and both must come back from the saved default
		// row, with the flag as the string "true".
		defaults.setCategoryExtended(6, "rooms");
		defaults.setHasImage("true");
		db.saveSearchParams(defaults);
		SavedSearchParam read = db.getDefaultSearchParams();
		assertEquals("sofa", read.getSearchKey());
		assertEquals(6, read.getCategoryId());
		assertEquals("rooms", read.getCategory());
		assertEquals("true", read.isHasImage());
	}

	/**
	 * Each row becomes id, space, name, so order and ids are checked together.
	 */
	private static List<String> names(List<Generic> rows) {
		List<String> names = new ArrayList<String>();
		for (Generic row : rows) {
			names.add(row.getGenericId() + " " + row.getGenericName());
		}
		return names;
	}

	@Test
	public void listsFeedsAndParentsFollowTheirIds() {
		CraigsDB db = app.getDb();
		assertEquals(List.of("1 SF bay area", "2 los angeles", "3 san diego"), names(db.getGenericList("cl_cities", "1")));
		assertEquals(List.of("5 apartments", "6 rooms"), names(db.getGenericList("cl_subcategories", "2")));
		// City 2 with subcategory 5 gives the los angeles apartments feed; subcategory 6 sits
		// under category 2, housing, and city 5 under state 2, New York.
		assertEquals("http://losangeles.craigslist.org/apa/index.rss", db.getRssUrl(2, 5));
		assertArrayEquals(new String[] { "2", "housing" }, db.getSuperCategory(6));
		assertArrayEquals(new String[] { "2", "New York" }, db.getState(5));
	}
}
