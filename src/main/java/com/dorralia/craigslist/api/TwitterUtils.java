package com.dorralia.craigslist.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.Toast;

import com.dorralia.craigslist.R;

import twitter4j.Twitter;
import twitter4j.TwitterFactory;
import twitter4j.http.AccessToken;

/**
 * Twitter Utilities.
 * 
 */
public class TwitterUtils {

	/**
	 * Check if the user is authenticated to Twitter.
	 * 
	 * @return boolean <b>true</b> if is authenticated, <b>false</b> if not
	 */
	public static boolean isAuthenticated(SharedPreferences prefs) {

		// Missing keys read as empty strings, which the access token rejects, giving false like a
		// failed account settings call.
		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");

		try {
			AccessToken a = new AccessToken(token, secret);
			Twitter twitter = new TwitterFactory().getInstance();
			twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
			twitter.setOAuthAccessToken(a);

			// Any successful authenticated call proves the stored token still works.
			twitter.getAccountSettings();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Send a tweet with the stored access token.
	 * 
	 * @param prefs
	 *            Preferences holding the access token.
	 * @param msg
	 *            Text to tweet.
	 */
	public static void sendTweet(SharedPreferences prefs, String msg) throws Exception {

		String token = prefs.getString("oauth_token", "");
		String secret = prefs.getString("oauth_token_secret", "");

		AccessToken a = new AccessToken(token, secret);
		Twitter twitter = new TwitterFactory().getInstance();
		twitter.setOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");
		twitter.setOAuthAccessToken(a);

		// Text over 140 characters keeps only the first 139; for example, 200 characters become
		// 139.
		msg = msg.length() > 140 ? msg.substring(0, 139) : msg;
		twitter.updateStatus(msg);
	}

	/*
	 * Message when twitter sending is unsuccesful
	 */
	public static void sendTwitterStatusFailed(Context context, String msg) {

		String message = context.getString(R.string.msg_no_twitt);

		// msg_no_twitt is a format string; the detail text, possibly empty, goes into its
		// placeholder.
		String what = String.format(message, msg);

		Toast.makeText(context, what, Toast.LENGTH_LONG).show();
	}

	/*
	 * Message when twitter send tweet
	 */
	public static void sendTwitterStatusCompleted(Context context) {

		String message = context.getString(R.string.msg_twitter_sent);
		Toast.makeText(context, message, Toast.LENGTH_LONG).show();
	}
}
