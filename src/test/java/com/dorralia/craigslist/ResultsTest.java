/*
 * Drives the results screen against the feeds SiteData writes. Tests share the app's database and
 * app.savedparam, so changing the location before results() picks which feed is read.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.webkit.WebView;
import android.widget.ListView;

import com.dorralia.craigslist.helper.SavedSearchParam;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class ResultsTest extends AppHost {

	@Test
	public void searchListsFeedsMatchingPosts() throws Exception {
		DorraLiaSearchResult result = results(form("TABLE"));

		// "TABLE" matches regardless of case: the oak table by title, the sofa by its
		// description's "coffee table", while the bookshelf has neither, so two rows show, newest
		// first.
		assertEquals(Arrays.asList("Oak dining table", "Leather sofa"), rows(result.getListView(), R.id.post_tilte));
		// The feed times are at -08:00, so 14:31 and 11:05 there show as 22:31 and 19:05.
		assertEquals(Arrays.asList("12/10/26 22:31", "12/10/26 19:05"), rows(result.getListView(), R.id.date_text));
		assertEquals("Goes with a coffee table.", rows(result.getListView(), R.id.description_text).get(1));
	}

	@Test
	public void postOpensFromResults() throws Exception {
		DorraLiaSearchResult result = results(form("table"));
		shadowOf(result.getListView()).performItemClick(0);
		Activity post = open(next(result));

		assertEquals(SiteData.OAK, shadowOf((WebView) post.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void savedSearchIsStoredAndSentOnce() throws Exception {
		DorraLiaSearch form = form("table");
		shadowOf(form).clickMenuItem(R.id.m_save_search);
		assertEquals(app.getString(R.string.msg_search_saved), toast());

		List<SavedSearchParam> saved = app.getDb().getSavedSearch();
		assertEquals(1, saved.size());
		assertEquals("table", saved.get(0).getSearchKey());
		// The request carries the new row's id, the default location and category ids and a fixed
		// starting last_post_date.
		until(() -> !called("create_search.php").isEmpty());
		assertEquals(1, called("create_search.php", "id=" + saved.get(0).get_id(), "search_key=table",
				"location_id=1", "category_id=1", "last_post_date=01/01/01 01:00:00").size());

		// Saving the same search again from the results menu finds the existing row, so the count
		// stays at one.
		DorraLiaSearchResult result = results(form);
		shadowOf(result).clickMenuItem(R.id.m_save_search);
		assertEquals(app.getString(R.string.msg_search_exist), toast());
		assertEquals(1, app.getDb().getSavedSearch().size());
	}

	@Test
	public void failedOrAbandonedLoadClosesItsDialog() throws Exception {
		DorraLiaSearch form = form("table");
		// SiteData writes no feed for buffalo, so the load fails: loadingMore must be cleared, the
		// dialog closed and the data-problem toast shown.
		app.savedparam.setLocationExtended(5, "buffalo");
		DorraLiaSearchResult result = results(form);
		assertFalse(result.loadingMore);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(app.getString(R.string.msg_search_dataproblem), toast());

		form.findViewById(R.id.btsearch).performClick();
		// Tears the second results screen down while its loading dialog is up; the dialog must not
		// outlive it.
		ActivityController<DorraLiaSearchResult> turned = Robolectric.buildActivity(DorraLiaSearchResult.class, next(form)).setup();
		Dialog loading = ShadowDialog.getLatestDialog();
		turned.pause().stop().destroy();
		assertFalse(loading.isShowing());
	}

	@Test
	public void nextIsRemovedWhenPageComesBackShort() throws Exception {
		DorraLiaSearch form = form("chair");
		app.savedparam.setLocationExtended(2, "los angeles");
		DorraLiaSearchResult result = results(form);
		ListView list = result.getListView();
		// The los angeles feed holds 25 chairs, so the first page fills 20 rows and keeps the
		// footer with the next button.
		assertEquals(20, result.posts.size());
		assertEquals(1, list.getFooterViewsCount());

		list.findViewById(R.id.btnext).performClick();
		until(() -> !result.loadingMore);
		// Chairs run from 25 down, so the 21st post is Chair 5; the 5 left fall short of a page,
		// so the footer is removed.
		assertEquals("Chair 5", result.posts.get(0).getTitle());
		assertEquals(5, result.posts.size());
		assertEquals(0, list.getFooterViewsCount());
	}
}
