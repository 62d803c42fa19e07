/*
 * Checks the options menu of the in-app browser. On a post page, whose query carries the title,
 * link and description in Base64, the menu offers three items that share the post or mail its
 * owner. On other pages the only item goes back to the search screen.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.view.Window;

import java.util.Arrays;

import net.iharder.Base64;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;

public class MobileBrowserTest extends AppHost {

	/** The browser's menu as the menu key opens it on the page. */
	private Menu menuOn(DorraLiaMobileBrowser browser) {
		// A RoboMenu stands in for the system menu, and the menu is rebuilt and then opened as the
		// menu key would do.
		Menu menu = new RoboMenu(browser);
		browser.onCreateOptionsMenu(menu);
		browser.onMenuOpened(Window.FEATURE_OPTIONS_PANEL, menu);
		return menu;
	}

	private DorraLiaMobileBrowser browse(String url) throws Exception {
		Intent intent = new Intent("com.dorralia.craigslist.action.MOBILE_BROWSER");
		intent.putExtra("url", url);
		return open(intent);
	}

	@Test
	public void postPageMenuSharesAndContactsOwner() throws Exception {
		// The site's post pages carry the post in Base64, the link without its last letter.
		String link = SiteData.OAK.substring(0, SiteData.OAK.length() - 1);
		// The post's fields are read back from these Base64 query values, so the shortened link is
		// the one the menu uses.
		DorraLiaMobileBrowser browser = browse(app.getString(R.string.conf_url_mobile_post) + "?title="
				+ Base64.encodeBytes("Oak dining table".getBytes()) + "&lnk=" + Base64.encodeBytes(link.getBytes())
				+ "&description=" + Base64.encodeBytes("Seats six.".getBytes()));
		Menu menu = menuOn(browser);
		// The third item mails the owner, whose address is found from the shortened link.
		assertEquals(3, menu.size());

		browser.onOptionsItemSelected(menu.getItem(2));
		Intent mail = PostViewTest.chosen(browser);
		assertEquals(Arrays.asList("sale-5003@sfbay.craigslist.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));

		browser.onOptionsItemSelected(menu.getItem(1));
		// Option 3 of the share dialog is SMS; its body is the title, a blank line, then the link
		// exactly as the page gave it.
		PostViewTest.pick(3);
		assertEquals("Oak dining table\n\n" + link, next(browser).getStringExtra("sms_body"));
	}

	@Test
	public void otherPagesMenuOnlyGoesHome() throws Exception {
		// A search page gets one menu item, which starts the SEARCH action.
		DorraLiaMobileBrowser browser = browse(app.getString(R.string.conf_url_mobile_search) + "?subid=1");
		Menu menu = menuOn(browser);
		assertEquals(1, menu.size());

		browser.onOptionsItemSelected(menu.getItem(0));
		assertTrue(next(browser).getAction().endsWith("action.SEARCH"));
	}
}
