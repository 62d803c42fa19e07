/*
 * Drives the search form DorraLiaSearch and the screens it opens: most tests start from form(...),
 * act on a view or menu item, then open the intent that screen started and check what the new
 * screen shows or loads. The location and category pickers chain list screens, each row click
 * starting the next, and the chosen ids end on app.savedparam.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dorralia.craigslist.database.CraigsDB;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

public class SearchFormTest extends AppHost {

	@Test
	public void launcherShowsDefaultSearchAndAsksForNotifier() throws Exception {
		// Starting from the launcher intent covers the default search read at startup and the
		// service the form starts.
		Activity screen = open(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));

		assertEquals("SF bay area", text(screen, R.id.location));
		assertEquals("furniture", text(screen, R.id.category));
		assertEquals(DorraLiaSearch.DEFAULT_TEXT, text(screen, R.id.search_key));
		Intent service = shadowOf(screen).getNextStartedService();
		// Resolving through the package manager holds whether the service intent names a class or
		// an action.
		assertEquals("com.dorralia.craigslist.daemon.DorraLiaDaemon",
				app.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}

	/** Picks the row at the position from the list the screen opened. */
	private Activity pick(Activity from, int position) throws Exception {
		ListActivity list = open(next(from));
		shadowOf(list.getListView()).performItemClick(position);
		return list;
	}

	@Test
	public void chosenCityShowsOnForm() throws Exception {
		DorraLiaSearch form = form("table");
		form.findViewById(R.id.location_layer).performClick();
		ListActivity states = open(next(form));
		assertEquals(Arrays.asList("California", "New York", "Texas", "Washington"),
				rows(states.getListView(), R.id.genericname));

		// Row 1 of the states is New York; pick then opens its cities and takes row 1, buffalo,
		// which has location id 5.
		shadowOf(states.getListView()).performItemClick(1);
		Activity cities = pick(states, 1);
		Activity back = open(next(cities));

		assertEquals("buffalo", text(back, R.id.location));
		assertEquals(5, app.savedparam.getLocationId());
	}

	@Test
	public void chosenSubcategoryShowsOnFormAndMenuBrowsesCategories() throws Exception {
		DorraLiaSearch form = form("table");
		form.findViewById(R.id.category_layer).performClick();
		// Row 1 of the categories is housing, whose subcategories are apartments and rooms, so row
		// 1 of those is rooms.
		Activity categories = pick(form, 1);
		Activity subcategories = pick(categories, 1);
		Activity back = open(next(subcategories));
		assertEquals("rooms", text(back, R.id.category));

		shadowOf(form).clickMenuItem(R.id.m_browser);
		ListActivity browser = open(next(form));
		assertEquals(Arrays.asList("for sale", "housing", "jobs"), rows(browser.getListView(), R.id.genericname));
	}

	@Test
	public void oneEnterRunsOneSearch() throws Exception {
		DorraLiaSearch form = form("table");
		EditText key = (EditText) form.findViewById(R.id.search_key);
		// Sends both the down and up events of one Enter press; one RESULT intent followed by none
		// shows the key is handled once, not on each event.
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		key.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));

		assertEquals("com.dorralia.craigslist.action.RESULT", next(form).getAction());
		assertNull(next(form));
	}

	@Test
	public void emptyKeyOrNoConnectionGivesMessage() throws Exception {
		DorraLiaSearch form = form("");
		form.findViewById(R.id.btsearch).performClick();
		assertEquals(app.getString(R.string.msg_search_form_empty), toast());

		// With no connection even a valid key is refused before any intent starts.
		disconnect();
		((EditText) form.findViewById(R.id.search_key)).setText("table");
		form.findViewById(R.id.btsearch).performClick();
		assertEquals(app.getString(R.string.msg_no_connection), toast());
		assertNull(next(form));
	}

	/**
	 * Clicks every touchable Button whose text equals the label's string exactly, so two buttons
	 * with the same label are both clicked and no match clicks nothing.
	 */
	private static void clickButton(Activity screen, int label) {
		String text = screen.getString(label);
		for (View view : screen.getWindow().getDecorView().getTouchables()) {
			if (view instanceof Button && ((Button) view).getText().toString().equals(text)) {
				view.performClick();
			}
		}
	}

	@Test
	public void browseOpensMobileSearchPage() throws Exception {
		DorraLiaSearch form = form("table");
		clickButton(form, R.string.m_browser);
		Activity browser = open(next(form));

		// The address is built from the default search's ids and names in subcategory, category,
		// city, state order, with spaces escaped as %20.
		assertEquals(app.getString(R.string.conf_url_mobile_search) + "?subid=1&subname=furniture&catid=1&catname=for%20sale"
				+ "&ccid=1&ccname=SF%20bay%20area&cid=1&cname=California&fast_render=1",
				shadowOf((WebView) browser.findViewById(R.id.mobile_webview)).getLastLoadedUrl());
	}

	@Test
	public void giveawayButtonOpensGiveawayPage() throws Exception {
		DorraLiaSearch form = form("table");
		clickButton(form, R.string.t_giveaway_title);
		Activity giveaway = open(next(form));

		assertEquals(app.getString(R.string.conf_url_mobile_giveaway),
				shadowOf((WebView) giveaway.findViewById(R.id.webview)).getLastLoadedUrl());
	}

	@Test
	public void postAdOpensPostingPage() throws Exception {
		DorraLiaSearch form = form("table");
		shadowOf(form).clickMenuItem(R.id.m_post_browser);

		Intent browser = next(form);
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		// Posting an ad starts a VIEW intent for the posting address rather than a screen of the
		// app.
		assertEquals(app.getString(R.string.conf_post_to_browser_url), browser.getDataString());
	}

	@Test
	public void clearFormEmptiesKeyAndBoxes() throws Exception {
		DorraLiaSearch form = form("table");
		form.findViewById(R.id.has_image).performClick();
		shadowOf(form).clickMenuItem(R.id.m_clear_form);

		assertEquals("", text(form, R.id.search_key));
		assertFalse(((CheckBox) form.findViewById(R.id.has_image)).isChecked());
		// Clearing resets the key and check boxes but keeps the chosen location.
		assertEquals("SF bay area", text(form, R.id.location));
	}

	@Test
	public void formWithoutDefaultSearchStillAnswers() throws Exception {
		// Reaches the helper's private field and method by reflection to delete every config row,
		// which leaves no default search, so app.savedparam stays null.
		SQLiteDatabase db = ReflectionHelpers.callInstanceMethod(ReflectionHelpers.getField(app.getDb(), "myDbHelper"), "getDataBase");
		db.execSQL("DELETE FROM " + CraigsDB.TABLE_CONFIG_NAME);
		DorraLiaSearch form = form("table");
		assertNull(app.savedparam);

		form.findViewById(R.id.btsearch).performClick();
		assertEquals(app.getString(R.string.msg_search_form_empty), toast());
		form.findViewById(R.id.has_image).performClick();
		shadowOf(form).clickMenuItem(R.id.m_clear_form);
		assertEquals("", text(form, R.id.search_key));
		assertFalse(((CheckBox) form.findViewById(R.id.has_image)).isChecked());

		form.findViewById(R.id.location_layer).performClick();
		// Takes row 0 of the states, then row 0 of its cities; with no saved parameters the city
		// list still ends by starting a SEARCH intent.
		Activity cities = pick(pick(form, 0), 0);
		assertEquals("com.dorralia.craigslist.action.SEARCH", next(cities).getAction());
	}

	@Test
	public void searchKeyOpensSearchFromAnyScreen() throws Exception {
		Activity[] screens = { form("table"), open(new Intent("com.dorralia.craigslist.action.VIEW_FAVORITES")) };
		for (Activity screen : screens) {
			// The same key handling is checked on two different screens, the form and the
			// favorites list.
			assertTrue(screen.onKeyDown(KeyEvent.KEYCODE_SEARCH, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SEARCH)));
			assertEquals("com.dorralia.craigslist.action.SEARCH", next(screen).getAction());
		}
	}
}
