/*
 * Shows one post, passed in the launching intent under "post", as a web page whose address comes
 * from a configured template and the post's link. The WebView setup and page spinner work as on
 * the giveaway screen. The options menu saves the post as a favorite through the database helper,
 * offers a four-choice share dialog, or looks up the owner's email on a background thread and then
 * opens a mail chooser on the UI thread. The progressDialog field is shared: the owner lookup
 * replaces the page spinner in it, and whichever dialog is current gets dismissed by a finished
 * page, a lookup result or onDestroy.
 */
package com.dorralia.craigslist;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.MailTo;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.api.CLBShare;
import com.dorralia.craigslist.helper.ShareOption;
import com.dorralia.craigslist.xml.Post;

public class DorraLiaWebPost extends DorraLiaBaseActivity {

	private Post post;
	private String ownerEmail = null;
	private WebView mWebView = null;
	private ProgressDialog progressDialog;
	/**
	 * Rebuilt by loadSharedOptions on every share; its order fixes the indexes 0 to 3 that the
	 * share click handler switches on.
	 */
	ShareOption[] shareOption;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		//Get post from the launching intent
		post = (Post)getIntent().getSerializableExtra("post");

		// With no post extra, no content view is set and mWebView stays null, so the back key
		// falls through to the default handler.
		if (post != null) {
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			setContentView(R.layout.post_view);

			mWebView = (WebView) findViewById(R.id.webview);
			mWebView.setWebViewClient(new WebViewClient() {
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					if (MailTo.isMailTo(url)) {
						// email: the address alone, without the link's subject or other parameters
						String email = MailTo.parse(url).getTo();
						getApp().sendEmail(DorraLiaWebPost.this, 
								email, "", "", "Send mail..." );
					} else {
						view.loadUrl(url);
					}
					return true;
				}

				public void onPageFinished(WebView view, String url) {								
					if (progressDialog.isShowing()) {
						progressDialog.dismiss();
					}
				}

			});		

			progressDialog = new ProgressDialog(this);
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setTitle("Please wait ...");
			progressDialog.setMessage("Retrieving data ...");
			progressDialog.setIcon(R.drawable.icon);
			progressDialog.setCancelable(true);
			progressDialog.show();

			TextView title_bar = (TextView)findViewById(R.id.title_bar);
			if (title_bar != null) {
				title_bar.setText(getString(R.string.t_post_detail));
			}

			// The post link is put into the configured format string to form the page address.
			String postLinkUrl =  String.format(getString(R.string.conf_post_url_view), post.getLink());

			mWebView.getSettings().setJavaScriptEnabled(true);
			mWebView.getSettings().setPluginsEnabled(true);
			mWebView.loadUrl(postLinkUrl);

			//Ads
			getApp().loadAds(this);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& mWebView != null && mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}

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

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater mi = getMenuInflater();
		mi.inflate(R.menu.web_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.m_favorites_add:
			saveFavorite();
			return true;

		case R.id.m_share:
			share();
			return true; 

		case R.id.m_post_owner:
			post_owner();
			return true;

		default:
			return super.onOptionsItemSelected(item);
		} 		
	}	

	/**
	 * Save favorite
	 */
	public void saveFavorite() {
		try {
			// A result of 0 means the link is not stored yet; an already saved link only gets the
			// "exists" toast. A false result from saveFavorites shows no toast, and any exception
			// shows the "not saved" toast.
			if(getCdb().favoriteExist(post.getLink()) == 0) {
				if(getCdb().saveFavorites(post)) {
					Toast.makeText(getApplicationContext(), getString(R.string.msg_favorite_saved), Toast.LENGTH_SHORT).show();
				} 
			} else {
				Toast.makeText(getApplicationContext(), getString(R.string.msg_favorite_exist), Toast.LENGTH_SHORT).show();
			}			
		} catch (Exception e) {
			Toast.makeText(getApplicationContext(), getString(R.string.msg_favorite_not_saved), Toast.LENGTH_SHORT).show();
		}	
	}

	private void loadSharedOptions() {
		shareOption = new ShareOption[4];
		shareOption[0] = new ShareOption(getString(R.string.m_share_facebook),R.drawable.facebook);
		shareOption[1] = new ShareOption(getString(R.string.m_share_twitter),R.drawable.twitter);
		shareOption[2] = new ShareOption(getString(R.string.m_share_email),R.drawable.email);
		shareOption[3] = new ShareOption(getString(R.string.m_share_sms),R.drawable.sms);
	}

	public void share() {
		loadSharedOptions();
		// The adapter wraps the same array, so a row's position equals the which value passed to
		// onClick below.
		ListAdapter adapter = new SharedOptionsAdapter(this, R.layout.share_row, this.shareOption);
		AlertDialog.Builder ad = new AlertDialog.Builder(this);
		ad.setIcon(R.drawable.icon);
		ad.setTitle(getString(R.string.m_share));
		// One CLBShare is made per dialog and used by the click listener.
		final CLBShare share = new CLBShare(this);
		// -1 selects no row at first; tapping a row closes the dialog and acts at once, so no
		// confirm button is needed.
		ad.setSingleChoiceItems(adapter, -1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				switch (which) {
				case 0:
					//facebook
					share.shareWithFacebook(post.getLink(), post.getTitle());
					break;
				case 1:
					//twitter
					share.shareWithTwitter(post.getTitle());
					break;
				case 2:
					//email
					share.shareWithEmail(post.getTitle(), post.getDescription(), post.getLink());
					break;
				case 3:
					// SMS sends the title and link but not the description, unlike email.
					share.shareWithSMS(post.getTitle(), post.getLink());
					break;
				default:
					break;
				}
			}
		});
		Dialog dialog = ad.create();
		dialog.show();
	}

	/**
	 * Runs on the worker thread started by post_owner. It writes ownerEmail and then posts
	 * returnRes to the UI thread, which reads it, so the field carries the result between the two
	 * threads.
	 */
	private Runnable getOwnerEmail = new Runnable() {
		public void run() {
			ownerEmail = getApp().getEmail(post.getLink());
			runOnUiThread(returnRes);
		}
	};

	private Runnable returnRes = new Runnable() {
		public void run() {
			// Dismissed first, so the dialog closes whether or not an email was found.
			progressDialog.dismiss();
			if(ownerEmail != null) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("text/plain");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { ownerEmail });
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, post.getTitle());
				// Body layout: a newline, the shortened link, a blank line, then the post
				// description.
				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, "\n" + getApp().getShortLink(post.getLink()) + "\n\n" + post.getDescription());
				startActivity(Intent.createChooser(emailIntent, "Send mail..."));
			} else {
				Toast.makeText(getApplicationContext(),getString(R.string.msg_not_post_owner_email) , Toast.LENGTH_SHORT).show();
			}

		}
	};

	public void post_owner() {
		// The thread starts before the dialog is built. This is still in order because returnRes
		// is queued to the UI thread and can only run after this method returns, when
		// progressDialog already holds the new dialog.
		Thread thread = new Thread(null, getOwnerEmail, "Getting email owner");
		thread.start();

		// This replaces the page spinner in the shared field, so a page that finishes later
		// dismisses this dialog.
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("Please wait ...");
		progressDialog.setMessage("Retrieving post owner email ...");
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setIndeterminate(true);		
		progressDialog.show();
	}

	/**
	 * Keeps its own reference to the array so getView can index it directly by position.
	 */
	private class SharedOptionsAdapter extends ArrayAdapter<ShareOption> {
		private ShareOption[] shareOption;
		private LayoutInflater inflater;

		public SharedOptionsAdapter(Context context, int textViewResourceId, ShareOption[] objects) {
			super(context, textViewResourceId, objects);
			inflater = LayoutInflater.from(context);
			this.shareOption = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Rows are recycled. A row is inflated and its two views cached in a ViewHolder tag
			// only when there is no view to reuse; a reused row takes its holder back from the tag
			// and skips the findViewById lookups.
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.share_row, null);
				holder = new ViewHolder();
				holder.share_title = (TextView) convertView.findViewById(R.id.share_title);
				holder.share_img = (ImageView) convertView.findViewById(R.id.share_img);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ShareOption opt = shareOption[position];

			if (opt == null) { 
				Log.e("Craigslist",
						"Invalid option for position: " + position);
			}
			holder.share_title.setText(opt.getName());
			holder.share_img.setImageResource(opt.getImg());
			return convertView;
		}

		/**
		 * Holds the title and image views of one share row.
		 */
		class ViewHolder {
			TextView share_title;
			ImageView share_img;
		}
	}
}
