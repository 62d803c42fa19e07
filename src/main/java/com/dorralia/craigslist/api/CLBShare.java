/*
 * Shares a listing through Facebook, Twitter, email or SMS from a given Context. Facebook posting
 * is handed to an activity started by intent action, with link and title extras. For Twitter, a
 * background task checks the stored token, then either tweets directly or starts
 * PrepareRequestTokenActivity to log in. Email and SMS bodies end in the link produced by
 * getShortLink.
 */
package com.dorralia.craigslist.api;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.dorralia.craigslist.R;

import twitter4j.TwitterException;

public class CLBShare {

	/**
	 * Set by shareWithTwitter and read by sendTweet, so sendTweet depends on shareWithTwitter
	 * having run first on this instance.
	 */
	private SharedPreferences prefs;

	public Context context;

	private final Handler mHandler = new Handler();

	public CLBShare(Context context) {

		this.context = context;
	}

	public void shareWithFacebook(String link, String title) {

		Intent i = new Intent("com.dorralia.craigslist.action.SHARE_FACEBOOK");

		i.putExtra("link", link);
		i.putExtra("title", title);

		// NO_HISTORY keeps the Facebook activity out of the back stack once the user leaves it.
		i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
		context.startActivity(i);
	}

	public void shareWithTwitter(String title) {

		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		new SharingWithTwitterTask(prefs, title).execute();
	}

	public class SharingWithTwitterTask extends AsyncTask<Void, Void, Boolean> {

		private String title = null;
		private SharedPreferences prefs;

		public SharingWithTwitterTask(SharedPreferences pref, String title) {

			this.title = title;
			prefs = pref;
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// The account check makes a network call, hence the background thread; onPostExecute
			// then chooses between tweeting and logging in on the UI thread.
			if (TwitterUtils.isAuthenticated(prefs)) {
				return true;
			} else {
				return false;
			}
		}

		protected void onPostExecute(Boolean params) {

			if (params) {
				sendTweet(title);
			} else {
				requestToken(title);
			}
		}
	}

	public void sendTweet(String text) {

		try {
			TwitterUtils.sendTweet(prefs, text);
			mHandler.post(mUpdateTwitterNotification);
		} catch (TwitterException e) {
			// A 403 status is reported with the duplicate-tweet message; any other failure puts an
			// empty detail into the failure text.
			if (e.getStatusCode() == 403) {
				TwitterUtils.sendTwitterStatusFailed(context, context.getString(R.string.msg_twitter_error_duplicate));
			} else {
				TwitterUtils.sendTwitterStatusFailed(context, "");
			}
		} catch (Exception e) {
			TwitterUtils.sendTwitterStatusFailed(context, "");
		}
	}

	private void requestToken(String title) {
		// if the user is not authenticated
		Intent i = new Intent(context, PrepareRequestTokenActivity.class);
		i.putExtra("title", title);
		// With SINGLE_TOP, a launch that finds the activity already on top goes to its
		// onNewIntent, which is where that activity handles the OAuth callback.
		i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		context.startActivity(i);
	}

	final Runnable mUpdateTwitterNotification = new Runnable() {
		public void run() {
			TwitterUtils.sendTwitterStatusCompleted(context);
		}
	};

	public void shareWithEmail(String title, String description, String link) {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { " " });
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, title);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, description + "\n\n" + getShortLink(link));
		context.startActivity(Intent.createChooser(intent, context.getString(R.string.msg_send_email_chooser)));
	}

	public void shareWithSMS(String title, String link) {
		Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", title + "\n\n" + getShortLink(link));
		sendIntent.setType("vnd.android-dir/mms-sms");
		context.startActivity(sendIntent);
	}
	
	public String getShortLink(String link) {
		if (link.contains("http://")) {
			link = link.substring("http://".length());
		}
		return String.format(context.getString(R.string.conf_url_pc_post), link);
	}
}
