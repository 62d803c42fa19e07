/*
 * Runs the OAuth login for Twitter, then tweets the title it was started with. onCreate builds the
 * signpost consumer and provider and starts OAuthRequestTokenTask, which fetches a request token
 * and opens the browser at the authorize URL. The browser's redirect to the x-oauthflow-twitter
 * callback comes back through onNewIntent, which hands the same consumer and provider to
 * RetrieveAccessTokenTask. That task exchanges the verifier for an access token, stores it in
 * default preferences and sends the tweet, reporting failures by toast through TwitterUtils.
 */
package com.dorralia.craigslist.api;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Window;
import android.widget.TextView;

import com.dorralia.craigslist.R;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.OAuthProvider;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthProvider;

import twitter4j.TwitterException;

public class PrepareRequestTokenActivity extends Activity {

	final String TAG = getClass().getName();

	/**
	 * Static, so it holds the last title read by any instance's onCreate; onNewIntent passes this
	 * value on to the tweet.
	 */
	private static String title = null;

	/**
	 * The consumer and provider carry the request token between the two tasks, so onNewIntent must
	 * run on the same instance whose onCreate created them.
	 */
	private OAuthConsumer consumer;
	private OAuthProvider provider;

	private ProgressDialog m_ProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.twitter_view);

		// Shown at once and dismissed in OAuthRequestTokenTask.onPostExecute after the
		// request-token call finishes.
		m_ProgressDialog = new ProgressDialog(this);
		m_ProgressDialog.setTitle("Please wait ...");
		m_ProgressDialog.setMessage("Entering Twitter ...");
		m_ProgressDialog.setIcon(R.drawable.icon);
		m_ProgressDialog.setIndeterminate(true);
		m_ProgressDialog.show();

		title = getIntent().getStringExtra("title");

		// Without a title nothing is started, and the progress dialog stays up.
		if (title != null) {

			TextView title_bar = (TextView) findViewById(R.id.title_bar);
			if (title_bar != null) {
				title_bar.setText(getString(R.string.t_post_twitter));
			}

			try {
				consumer = new CommonsHttpOAuthConsumer("YOUR_TWITTER_CONSUMER_KEY", "YOUR_TWITTER_CONSUMER_SECRET");

				provider = new CommonsHttpOAuthProvider("https://api.twitter.com/oauth/request_token", "https://api.twitter.com/oauth/access_token", "https://api.twitter.com/oauth/authorize");

				new OAuthRequestTokenTask(this, consumer, provider).execute();

			} catch (Exception e) {
				TwitterUtils.sendTwitterStatusFailed(getApplicationContext(), getApplicationContext().getString(R.string.msg_twitter_connection_error));
				finish();
			}
		}
	}

	@Override
	public void onNewIntent(Intent intent) {

		super.onNewIntent(intent);

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		Uri uri = intent.getData();
		// Only the callback scheme given to retrieveRequestToken is handled; other new intents are
		// ignored.
		if (uri != null && uri.getScheme().equals("x-oauthflow-twitter")) {

			// The application context is passed because this activity finishes on the next line,
			// while the task still shows toasts afterwards.
			new RetrieveAccessTokenTask(getApplicationContext(), consumer, provider, prefs, title).execute(uri);

			finish();
		}
	}

	public class OAuthRequestTokenTask extends AsyncTask<Void, Void, Boolean> {

		private Context context;
		private OAuthProvider provider;
		private OAuthConsumer consumer;

		/**
		 * We pass the OAuth consumer and provider.
		 * 
		 * @param context
		 *            Required to be able to start the intent to launch the
		 *            browser.
		 * @param consumer
		 *            The OAuthConsumer object
		 * @param provider
		 *            The OAuthProvider object
		 */
		public OAuthRequestTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider) {
			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
		}

		/**
		 * Retrieve the OAuth Request Token and present a browser to the user to
		 * authorize the token.
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try {

				// Network call that returns the authorize URL for a new request token and records
				// the callback the browser is redirected to.
				String url = provider.retrieveRequestToken(consumer, "x-oauthflow-twitter://callback");

				// NO_HISTORY keeps the authorize page out of the back stack after the redirect.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url)).setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_FROM_BACKGROUND);
				context.startActivity(intent);
				return true;

			} catch (Exception e) {
				return false;
			}
		}

		/**
		 * Runs on the UI thread. On success the activity stays open to wait for the callback; on
		 * failure it reports a connection error and closes.
		 */
		protected void onPostExecute(Boolean params) {

			if (m_ProgressDialog.isShowing()) {
				m_ProgressDialog.dismiss();
			}
			if (!params) {
				TwitterUtils.sendTwitterStatusFailed(getApplicationContext(), getApplicationContext().getString(R.string.msg_twitter_connection_error));
				finish();
			}
		}
	}

	public class RetrieveAccessTokenTask extends AsyncTask<Uri, Void, Boolean> {

		private Context context;
		private OAuthConsumer consumer;
		private OAuthProvider provider;
		private SharedPreferences prefs;
		private String title;

		public RetrieveAccessTokenTask(Context context, OAuthConsumer consumer, OAuthProvider provider, SharedPreferences prefs, String title) {

			this.context = context;
			this.consumer = consumer;
			this.provider = provider;
			this.prefs = prefs;
			this.title = title;
		}

		/**
		 * Retrieve the oauth_verifier, and store the oauth and
		 * oauth_token_secret for future API calls.
		 */
		@Override
		protected Boolean doInBackground(Uri... params) {

			final Uri uri = params[0];
			// The verifier comes from the redirect URI's query string, under the oauth_verifier
			// parameter.
			final String oauth_verifier = uri.getQueryParameter("oauth_verifier");

			try {
				// Exchanges the request token and verifier for an access token, which the provider
				// sets on the consumer.
				provider.retrieveAccessToken(consumer, oauth_verifier);

				final SharedPreferences.Editor edit = prefs.edit();
				// These keys match the ones TwitterUtils reads, so later shares see the user as
				// authenticated; commit writes them synchronously before they are read back.
				edit.putString("oauth_token", consumer.getToken());
				edit.putString("oauth_token_secret", consumer.getTokenSecret());
				edit.commit();

				String token = prefs.getString("oauth_token", "");
				String secret = prefs.getString("oauth_token_secret", "");

				consumer.setTokenWithSecret(token, secret);

			} catch (Exception e) {
				return false;
			}
			return true;
		}

		/**
		 * Uses the same error mapping as CLBShare.sendTweet: a 403 shows the duplicate-tweet
		 * message and other failures show an empty detail. A failed token exchange also ends in
		 * the failure toast.
		 */
		protected void onPostExecute(Boolean params) {
			if (params) {
				try {
					TwitterUtils.sendTweet(prefs, title);
					TwitterUtils.sendTwitterStatusCompleted(context);
				} catch (TwitterException e) {
					if (e.getStatusCode() == 403) {
						TwitterUtils.sendTwitterStatusFailed(context, context.getString(R.string.msg_twitter_error_duplicate));
					} else {
						TwitterUtils.sendTwitterStatusFailed(context, "");
					}
				} catch (Exception e) {
					TwitterUtils.sendTwitterStatusFailed(context, "");
				}
			} else {
				TwitterUtils.sendTwitterStatusFailed(context, "");
			}
		}
	}
}
