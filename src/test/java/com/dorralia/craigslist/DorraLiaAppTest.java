/*
 * Checks DorraLiaApp's helpers: reading query values from a URL, the connection test, finding the
 * reply address in a post page, and SavedSearchParam's date comparison. The pages come from
 * SiteData's files and are read through file URIs.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dorralia.craigslist.helper.SavedSearchParam;

import java.io.File;
import java.util.HashMap;

import net.iharder.Base64;

import org.junit.Test;
import org.robolectric.shadows.ShadowNetworkInfo;

public class DorraLiaAppTest extends AppHost {

	@Test
	public void urlVarsDecodeBase64FieldsAndKeepOthers() {
		// title and lnk are Base64-encoded and come back decoded, while id is plain and must come
		// back unchanged as "7".
		HashMap<String, String> vars = app.getUrlVars("http://m.example.com/post.php?id=7&title="
				+ Base64.encodeBytes("Oak dining table".getBytes()) + "&lnk=" + Base64.encodeBytes(SiteData.OAK.getBytes()));

		assertEquals("Oak dining table", vars.get("title"));
		assertEquals(SiteData.OAK, vars.get("lnk"));
		assertEquals("7", vars.get("id"));
	}

	@Test
	public void wifiAloneCountsAsConnection() {
		ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Mobile reports no network at all, so the result rests on wifi alone.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));

		assertTrue(DorraLiaApp.isConnectionOn(app));
	}

	@Test
	public void emailIsReadFromReplyLine() throws Exception {
		File site = SiteData.make();
		assertEquals("sale-5003@sfbay.craigslist.org",
				app.getEmail(new File(site, "sfbay.craigslist.org/sfc/fuo/5003.html").toURI().toString()));
		// Page 5002 has no reply line, so no address is found and the result is null.
		assertNull(app.getEmail(new File(site, "sfbay.craigslist.org/sfc/fuo/5002.html").toURI().toString()));
	}

	@Test
	public void serverDateIsMoreRecentOnlyWhenLater() {
		SavedSearchParam search = new SavedSearchParam("table", "SF bay area", 1, "furniture", 1, "false", "false");
		search.setLast_post_date("12/10/26 08:00:00");

		// The check compares whole date-times, not text. A server date one day later is newer, a
		// day earlier is not, and null is not.
		assertTrue(search.isMoreRecent("12/11/26 08:00:00"));
		assertFalse(search.isMoreRecent("12/09/26 08:00:00"));
		assertFalse(search.isMoreRecent(null));
		search.setLast_post_date("12/10/26 12:30:00");
		// On the same day, an earlier time is not newer.
		assertFalse(search.isMoreRecent("12/10/26 08:00:00"));
	}
}
