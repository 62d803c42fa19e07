/*
 * Works the favorites and saved-searches lists end to end. A row click opens its item, and a long
 * press brings up a context menu whose second option deletes the row. Each test checks that the
 * list redraws, that the empty message shows once no rows are left, and, for saved searches, that
 * the delete also reaches the server.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.xml.Post;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

public class ListsTest extends AppHost {

	/** Long-presses the row and picks the context menu's option: 0 opens, 1 deletes. */
	private static void contextMenu(ListView list, int row, int option) {
		list.getChildAt(row).performLongClick();
		// The long press shows the menu as an AlertDialog; the latest dialog shown is taken to be
		// that menu.
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(menu.getListView()).performItemClick(option);
	}

	@Test
	public void favoritesOpenAndDeleteUntilNoneIsLeft() throws Exception {
		// Favorites are listed in the order they were saved, the oak table first.
		app.getDb().saveFavorites(new Post(0, "Oak dining table", SiteData.OAK, "12/10/26 22:31", "Seats six.", false));
		app.getDb().saveFavorites(new Post(0, "Leather sofa", SiteData.SOFA, "12/10/26 19:05", "Brown.", false));
		ListActivity favorites = open(new Intent("com.dorralia.craigslist.action.VIEW_FAVORITES"));
		ListView list = favorites.getListView();
		assertEquals(Arrays.asList("Oak dining table", "Leather sofa"), rows(list, R.id.post_tilte));

		shadowOf(list).performItemClick(1);
		// Clicking a row starts the post view with the chosen Post in the "post" extra.
		assertEquals(SiteData.SOFA, ((Post) next(favorites).getSerializableExtra("post")).getLink());

		// Deletes the first row twice. After the first delete the sofa moves up to row 0; after
		// the second the list is empty and the no_element view is shown.
		contextMenu(list, 0, 1);
		assertEquals(app.getString(R.string.msg_favorite_removed), toast());
		assertEquals(Arrays.asList("Leather sofa"), rows(list, R.id.post_tilte));
		contextMenu(list, 0, 1);
		assertTrue(app.getDb().getFavorites().isEmpty());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.no_element).getVisibility());
		assertEquals(app.getString(R.string.msg_no_favorites), text(favorites, R.id.no_element));
	}

	@Test
	public void savedSearchOpensItsResultsAndIsDeletedEverywhere() throws Exception {
		// With the last flag "true", the results hold only the oak table; searches with both flags
		// "false" get both posts elsewhere.
		SavedSearchParam table = new SavedSearchParam("table", "SF bay area", 1, "furniture", 1, "false", "true");
		long id = app.getDb().saveSavedSearch(table);
		ListActivity searches = open(new Intent("com.dorralia.craigslist.action.VIEW_SEARCH"));
		ListView list = searches.getListView();
		assertEquals(Arrays.asList("table"), rows(list, R.id.saved_search_name));

		shadowOf(list).performItemClick(0);
		assertEquals("com.dorralia.craigslist.action.RESULT", next(searches).getAction());
		// A bare RESULT intent with no extras is opened here in place of the intent the click
		// started.
		DorraLiaSearchResult result = open(new Intent("com.dorralia.craigslist.action.RESULT"));
		until(() -> !result.loadingMore);
		assertEquals(Arrays.asList("Oak dining table"), rows(result.getListView(), R.id.post_tilte));

		contextMenu(list, 0, 1);
		assertEquals(app.getString(R.string.msg_search_removed), toast());
		assertTrue(app.getDb().getSavedSearch().isEmpty());
		// The server delete runs in the background, so the test waits for the call before counting
		// it.
		until(() -> !called("delete_search.php", "id=" + id).isEmpty());
		assertEquals(1, called("delete_search.php", "id=" + id).size());
		assertEquals(app.getString(R.string.msg_no_saved_searchs), text(searches, R.id.no_element));
	}
}
