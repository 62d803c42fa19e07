package com.dorralia.craigslist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.adapter.SharedOptionsAdapter;
import com.dorralia.craigslist.api.CLBShare;
import com.dorralia.craigslist.helper.ShareOption;
import com.dorralia.craigslist.xml.Post;

import java.util.HashMap;

/**
 * Craigslist browser view UI
 */
public class DorraLiaMobileBrowser extends DorraLiaBaseActivity {
	/********************Private vars************************/
	// Menu ID
	private static final int SHARE = Menu.FIRST + 1;
	private static final int POSTOWNER = Menu.FIRST + 2;
	private Runnable getOwnerEmail;
	// URL flag
	private static final String LINK_END = ".html";
	// view URL
	private String url = null;
	// WebView
	private WebView mWebView = null;
	// progressDialog
	private ProgressDialog progressDialog;
	// Email owner var
	private String ownerEmail = null;
	// Current CL post
	private Post post = null;
	// Shared options var
	ShareOption[] shareOption;

	/**
	 * Called when the activity is first created.
	 * 
	 * @param savedInstanceState
	 *            A mapping from String values to various Parcelable types
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreate only builds the view when the intent carries a "url" extra; without it mWebView
		// stays null, and the later menu handler dereferences it.
		super.onCreate(savedInstanceState);
		// Get the URL through the intent
		url = getIntent().getStringExtra("url");
		// Checks if url was parsed
		if (url != null) {
			// hides the default title bar
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// loads the view from the xml file
			setContentView(R.layout.mobile_browser_view);
			// Get the WebView
			mWebView = (WebView) findViewById(R.id.mobile_webview);
			// override anchors on click
			mWebView.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (MailTo.isMailTo(url)) {
						// Only the address is passed on, without the link's subject or other
						// parameters.
						String email = MailTo.parse(url).getTo();
						getApp().sendEmail(DorraLiaMobileBrowser.this, email,
								"", "", "Send mail...");
					} else {
						view.loadUrl(url);
					}
					// Returning true means the WebView never navigates on its own; every link is
					// either turned into an email or reloaded here, so it stays inside this
					// WebView.
					return true;
				}

				@Override
				public void onPageFinished(WebView view, String url) {
					// progressDialog is reassigned by post_owner, so this may dismiss the
					// owner-email dialog if a page finishes loading while that lookup runs.
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}
			});
			// Show progressDialog
			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("Please wait ...");
			progressDialog.setMessage("Opening mobile browser ...");
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setCancelable(true);
			// Cancelable, so the user can close the spinner before the first page ends;
			// onPageFinished checks isShowing before dismissing.
			progressDialog.show();
			// set title
			TextView title_bar = (TextView) findViewById(R.id.title_bar);
			if (title_bar != null) {
				title_bar.setText(getString(R.string.t_mobile_browser));
			}
			// enable Javascript
			mWebView.getSettings().setJavaScriptEnabled(true);
			// enable PluginState
			mWebView.getSettings().setPluginsEnabled(true);
			// loads the URL
			mWebView.loadUrl(url);
		}
	}

	/**
	 * on key hardware button click listener
	 * 
	 * @param keyCode
	 *            Given key code
	 * @param event
	 *            Key event
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back moves through WebView history first and only falls through to the default handler
		// once there is nothing left to go back to.
		boolean retorno;
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			retorno = true;
		} else {
			// If it wasn't the back key or there's no web page history, bubble
			// up to the default
			// system behavior (probably exit the activity)
			retorno = super.onKeyDown(keyCode, event);
		}
		return retorno;
	}

	/**
	 * Creates the menu items
	 * 
	 * @param menu
	 *            The options menu in which you place your items.
	 * 
	 * @return Return true for the menu to be displayed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.mobile_browser_menu, menu);
		return true;
	}

	/**
	 * Prepare the menu
	 * 
	 * @param featureId
	 *            The panel that the menu is being opened in
	 * @param menu
	 *            The menu that is being opened
	 * 
	 * @return Return false to prevent this panel from opening
	 */
	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// if is a go to post
		if (mWebView.getUrl().contains(
				getString(R.string.conf_url_mobile_post))) {
			// A Post is rebuilt from the current URL's query variables each time the menu opens,
			// so share and post_owner always act on the page shown when the menu was last opened.
			HashMap<String, String> vars = getApp().getUrlVars(mWebView.getUrl());
			// Get the post variables
			post = new Post(1, vars.get("title"), vars.get("lnk"), "",
					vars.get("description"), false);
			// If menu not exist yet
			if (menu.size() == 1) {
				menu.add(Menu.NONE, SHARE, 2, R.string.m_share).setIcon(
						R.drawable.ic_menu_share);
				menu.add(Menu.NONE, POSTOWNER, 3, R.string.m_post_owner).setIcon(
						R.drawable.ic_menu_post_owner);
			}
		} else {
			// Removes post menu
			if (menu.size() > 1) {
				// Removing by id on both items restores the single-item menu that the size check
				// above relies on.
				menu.removeItem(SHARE);
				menu.removeItem(POSTOWNER);
			}
		}
		return super.onMenuOpened(featureId, menu);
	}

	/**
	 * Called when a menu item is selected.
	 * 
	 * @param item
	 *            The menu item that was selected.
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed,
	 *         true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retorno;
		switch (item.getItemId()) {
		// Share option
		case SHARE:
			share();
			retorno = true;
			break;
		// post owner email
		case POSTOWNER:
			post_owner();
			retorno = true;
			break;
		// Home option
		case R.id.m_home:
			Intent i = new Intent("com.dorralia.craigslist.action.SEARCH");
			startActivity(i);
			retorno = true;
			break;
		// default
		default:
			retorno = super.onOptionsItemSelected(item);
		}
		return retorno;
	}

	/**
	 * Loads the user option into the dialog array
	 */
	private void loadSharedOptions() {
		// Array that holds the share options (Facebook, twitter, email and
		// SMS)
		shareOption = new ShareOption[4];
		shareOption[0] = new ShareOption(getString(R.string.m_share_facebook),
				R.drawable.facebook);
		shareOption[1] = new ShareOption(getString(R.string.m_share_twitter),
				R.drawable.twitter);
		shareOption[2] = new ShareOption(getString(R.string.m_share_email),
				R.drawable.email);
		shareOption[3] = new ShareOption(getString(R.string.m_share_sms),
				R.drawable.sms);
	}

	/**
	 * Share the current post with Facebook,Twitter, email or SMS
	 */

	public void share() {
		// User option to be share
		loadSharedOptions();
		// Get the shared option
		ListAdapter adapter = new SharedOptionsAdapter(this,
				R.layout.share_row, shareOption);
		// Create a Dialog to show the shared option
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle(getString(R.string.m_share));
		try {
			final CLBShare share = new CLBShare(this);
			ad.setSingleChoiceItems(adapter, -1,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// The cases below follow the order of the array built in
							// loadSharedOptions: 0 Facebook, 1 Twitter, 2 email, 3 SMS; reordering
							// one requires reordering the other.
							dialog.dismiss();
							switch (which) {
							case 0:
								share.shareWithFacebook(post.getLink(),
										post.getTitle());
								break;
							case 1:
								share.shareWithTwitter(post.getTitle());
								break;
							case 2:
								share.shareWithEmail(post.getTitle(),
										post.getDescription(), post.getLink());
								break;
							case 3:
								share.shareWithSMS(post.getTitle(),
										post.getLink());
								break;
							}
						}
					});
			Dialog dialog = ad.create();
			dialog.show();
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(),
					getString(R.string.msg_share_error), Toast.LENGTH_SHORT)
					.show();
		}
	}

	/**
	 * Show ProgressDialog and extract email from current post in order to send
	 * email.
	 */
	public void post_owner() {
		// The lookup runs on a new thread because getEmail fetches a page, and returnRes is posted
		// back with runOnUiThread since only the UI thread may touch the dialog and start
		// activities.
		getOwnerEmail = new Runnable() {
			public void run() {
				String url = post.getLink();
				// A link that does not end in ".html" gets an "l" appended, which turns a link
				// ending in ".htm" into one ending in ".html".
				if (!url.endsWith(LINK_END)) {
					url += "l";
				}
				ownerEmail = getApp().getEmail(url);
				runOnUiThread(returnRes);
			}
		};
		// Create a thread running getOwnerEmail and start it
		Thread thread = new Thread(null, getOwnerEmail,
				"Getting email owner");
		thread.start();
		// The dialog is created after the thread starts; if the lookup ran faster than this,
		// returnRes would dismiss a dialog that was not yet assigned.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Please wait ...");
		progressDialog.setMessage("Retrieving post owner email ...");
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(true);
		progressDialog.show();
	}

	/**
	 * A null ownerEmail means no address was found and leads to the toast instead of the mail
	 * chooser.
	 */
	private Runnable returnRes = new Runnable() {
		public void run() {
			// dismiss progressDialog
			progressDialog.dismiss();
			// if email exists
			if (ownerEmail != null) {
				// build the send intent
				final Intent emailIntent = new Intent(
						android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				// Put owner email to send action
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
						new String[] { ownerEmail });
				// Put post title on email sujbect
				emailIntent.putExtra(Intent.EXTRA_SUBJECT, post.getTitle());
				// Put post url and description
				emailIntent.putExtra(
						Intent.EXTRA_TEXT,
						"\n" + getApp().getShortLink(post.getLink()) + "\n\n"
								+ post.getDescription());
				DorraLiaMobileBrowser.this.startActivity(Intent.createChooser(
						emailIntent, "Send mail..."));
			} else {// email don't exists
				Toast.makeText(getApplicationContext(),
						getString(R.string.msg_not_post_owner_email),
						Toast.LENGTH_SHORT).show();
			}
		}
	};

	/**
	 * An owner lookup still running when the screen goes, for example on a turn of the device,
	 * would otherwise dismiss its dialog from a window that is gone.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (progressDialog != null && progressDialog.isShowing())
			progressDialog.dismiss();
	}
}
