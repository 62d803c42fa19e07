/*
 * Checks the post view screen: adding to favorites, mailing the owner, how links in the page are
 * handled, its lookup dialog, and each way of sharing. Posts are built from SiteData's oak table,
 * whose page has an owner address, and the sofa, whose page has none. The chosen and pick helpers
 * are also used by the browser's menu test.
 */
package com.dorralia.craigslist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.dorralia.craigslist.api.PrepareRequestTokenActivity;
import com.dorralia.craigslist.xml.Post;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

public class PostViewTest extends AppHost {

	/**
	 * The date includes seconds, so it shows how favorites store it.
	 */
	private static Intent postIntent(String link, String title) {
		Intent intent = new Intent("com.dorralia.craigslist.action.VIEW_POST");
		intent.putExtra("post", new Post(0, title, link, "12/10/26 22:31:42", "Seats six.", false));
		return intent;
	}

	private DorraLiaWebPost view(String link, String title) throws Exception {
		return open(postIntent(link, title));
	}

	@Test
	public void postIsAddedToFavoritesOnce() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		shadowOf(post).clickMenuItem(R.id.m_favorites_add);
		assertEquals(app.getString(R.string.msg_favorite_saved), toast());
		// A second add finds the link already saved and leaves a single row.
		shadowOf(post).clickMenuItem(R.id.m_favorites_add);
		assertEquals(app.getString(R.string.msg_favorite_exist), toast());

		assertEquals(1, app.getDb().getFavorites().size());
		// The saved date is cut to its first 14 characters, dropping ":42" from the date and time
		// given to the post.
		assertEquals("12/10/26 22:31", app.getDb().getFavorites().get(0).getDate());
	}

	/** The intent that the chooser or activity started by the post view carries. */
	static Intent chosen(Activity screen) throws InterruptedException {
		// Waits up to ten seconds, since the address lookup runs in the background. When the start
		// is a chooser, the intent wrapped in its EXTRA_INTENT is returned instead.
		until(() -> shadowOf(screen).peekNextStartedActivity() != null);
		Intent started = next(screen);
		return Intent.ACTION_CHOOSER.equals(started.getAction()) ? (Intent) started.getParcelableExtra(Intent.EXTRA_INTENT)
				: started;
	}

	@Test
	public void ownerAddressGoesToMailOrItsLackIsTold() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		shadowOf(post).clickMenuItem(R.id.m_post_owner);
		Intent mail = chosen(post);
		assertEquals(Arrays.asList("sale-5003@sfbay.craigslist.org"), Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
		assertEquals("Oak dining table", mail.getStringExtra(Intent.EXTRA_SUBJECT));

		DorraLiaWebPost sold = view(SiteData.SOFA, "Leather sofa");
		shadowOf(sold).clickMenuItem(R.id.m_post_owner);
		// The sofa's page has no reply address, so the screen shows a message in a toast rather
		// than starting mail.
		until(() -> app.getString(R.string.msg_not_post_owner_email).equals(toast()));
		assertEquals(app.getString(R.string.msg_not_post_owner_email), toast());
	}

	@Test
	public void mailLinkGivesItsAddressAndOtherLinksLoad() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		WebView page = (WebView) post.findViewById(R.id.webview);
		WebViewClient client = shadowOf(page).getWebViewClient();
		// A mailto link is caught, and its address goes into a mail intent.
		client.shouldOverrideUrlLoading(page, "mailto:sale-5003@sfbay.craigslist.org?subject=oak");
		assertEquals(Arrays.asList("sale-5003@sfbay.craigslist.org"), Arrays.asList(chosen(post).getStringArrayExtra(Intent.EXTRA_EMAIL)));

		// An http URL that only contains "mailto" in its path loads in the page and starts
		// nothing.
		client.shouldOverrideUrlLoading(page, "http://sfbay.craigslist.org/about/mailto.html");
		assertEquals("http://sfbay.craigslist.org/about/mailto.html", shadowOf(page).getLastLoadedUrl());
		assertNull(next(post));
	}

	@Test
	public void ownerLookupDialogGoesWithTheScreen() throws Exception {
		// The controller is kept so the screen can be torn down while the lookup dialog is open.
		ActivityController<DorraLiaWebPost> turned = Robolectric.buildActivity(DorraLiaWebPost.class,
				postIntent(SiteData.OAK, "Oak dining table")).setup();
		shadowOf(turned.get()).clickMenuItem(R.id.m_post_owner);
		Dialog lookup = ShadowDialog.getLatestDialog();
		turned.pause().stop().destroy();
		// Destroying the screen must dismiss the dialog; a dialog still showing would outlive its
		// window.
		assertFalse(lookup.isShowing());
	}

	/** Opens the share dialog and picks the option at the position. */
	private static void share(Activity post, int option) {
		shadowOf(post).clickMenuItem(R.id.m_share);
		pick(option);
	}

	/** Picks the option of the share dialog: 0 Facebook, 1 Twitter, 2 email, 3 SMS. */
	static void pick(int option) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		shadowOf(dialog.getListView()).performItemClick(option);
	}

	@Test
	public void emailAndSmsCarryWholeLink() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		share(post, 2);
		// The email text ends with a newline and the full link, and the SMS body is the title, a
		// blank line and the link.
		assertTrue(chosen(post).getStringExtra(Intent.EXTRA_TEXT).endsWith("\n" + SiteData.OAK));
		share(post, 3);
		assertEquals("Oak dining table\n\n" + SiteData.OAK, chosen(post).getStringExtra("sms_body"));
	}

	@Test
	public void facebookShareIsPosted() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		share(post, 0);
		// The share starts a Facebook screen, which posts, shows the toast and finishes itself.
		Activity facebook = open(next(post));

		until(() -> app.getString(R.string.msg_share_facebook).equals(toast()));
		assertEquals(app.getString(R.string.msg_share_facebook), toast());
		assertTrue(facebook.isFinishing());
	}

	@Test
	public void twitterSignsInFirstThenTweets() throws Exception {
		DorraLiaWebPost post = view(SiteData.OAK, "Oak dining table");
		share(post, 1);
		// With no stored token, Twitter first opens PrepareRequestTokenActivity and passes it the
		// post's title.
		Intent signIn = chosen(post);
		assertEquals(PrepareRequestTokenActivity.class.getName(), signIn.getComponent().getClassName());
		assertEquals("Oak dining table", signIn.getStringExtra("title"));

		// Once oauth_token and oauth_token_secret are in the default preferences, the same share
		// skips sign-in and sends one status update with the title.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString("oauth_token", "1234-token")
				.putString("oauth_token_secret", "secret").commit();
		share(post, 1);
		until(() -> app.getString(R.string.msg_twitter_sent).equals(toast()));
		assertEquals(app.getString(R.string.msg_twitter_sent), toast());
		assertEquals(1, StandIn.requests("statuses/update.json", "status=Oak dining table").size());
	}
}
