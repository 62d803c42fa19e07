/*
 * Posts a title and a shortened link to the user's Facebook feed, taking both from the launching
 * intent's "link" and "title" extras. onCreate restores any stored session: if it is valid the
 * post starts at once, otherwise the authorize flow runs and LoginDialogListener starts the post
 * on success. SenPostTask makes the network calls off the UI thread and reports the outcome with a
 * toast. Every path through the login listener ends in finish(), so the activity can close while
 * the post task is still running.
 */
package com.dorralia.craigslist.api;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Window;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.DorraLiaBaseActivity;
import com.dorralia.craigslist.R;
import com.facebook.android.DialogError;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import org.json.JSONException;

public class CLBFacebook extends DorraLiaBaseActivity {

	// ID de Facebook
	private static final String APP_ID = "YOUR_FACEBOOK_APP_ID";

	// API de Facebook
	Facebook facebook;

	private String link = null;
	private String title = null;

	/**
	 * Permissions requested when the restored session is not valid.
	 */
	private static final String[] PERMISSION = { "publish_stream", "read_stream", "offline_access" };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.facebook_view);

		link = getIntent().getStringExtra("link");
		title = getIntent().getStringExtra("title");

		// Without both extras nothing is set up and no post is made.
		if (link != null && title != null) {

			TextView title_bar = (TextView) findViewById(R.id.title_bar);
			if (title_bar != null) {
				title_bar.setText(getString(R.string.t_post_facebook));
			}

			// abrimos la sesion de facebook con el id de la aplicacion
			facebook = new Facebook(APP_ID);

			// Loads any saved session into the new Facebook object before isSessionValid is
			// checked; FacebookAuthListener saves it back after a successful login.
			SessionStore.restore(facebook, this);
			SessionEvents.addAuthListener(new FacebookAuthListener());

			if (facebook.isSessionValid()) {
				new SenPostTask(facebook).execute(getFacebookMsg());
				gotoPostWebView();
			} else {
				facebook.authorize(this, PERMISSION, new LoginDialogListener());
			}
		}
	}

	/**
	 * Forwards the result to the Facebook object so that an authorize flow run through another
	 * activity can complete and reach LoginDialogListener.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		facebook.authorizeCallback(requestCode, resultCode, data);
	}

	/**
	 * Closes this activity, skipping the call when it is already finishing.
	 */
	private void gotoPostWebView() {
		if (!isFinishing()) {
			finish();
		}
	}

	/**
	 * Message body: the title, a newline, then the link as shortened by the application object.
	 */
	private String getFacebookMsg() {
		return title + "\n" + getApp().getShortLink(link);
	}

	public class FacebookAuthListener implements SessionEvents.AuthListener {

		public void onAuthSucceed() {
			SessionStore.save(facebook, CLBFacebook.this);
			Toast.makeText(CLBFacebook.this.getBaseContext(), " Facebook, You have logged in! ", Toast.LENGTH_LONG).show();
		}

		public void onAuthFail(String error) {
			Toast.makeText(CLBFacebook.this.getBaseContext(), "Facebook, Login Failed: " + error, Toast.LENGTH_LONG).show();
		}
	}

	public class LoginDialogListener implements Facebook.DialogListener {

		/**
		 * Reports success to SessionEvents, where onCreate registered a FacebookAuthListener, then
		 * posts and closes.
		 */
		public void onComplete(Bundle values) {
			SessionEvents.onLoginSuccess();
			new SenPostTask(facebook).execute(getFacebookMsg());
			gotoPostWebView();

		}

		public void onFacebookError(FacebookError error) {
			SessionEvents.onLoginError(error.getMessage());
			gotoPostWebView();
		}

		public void onError(DialogError error) {
			SessionEvents.onLoginError(error.getMessage());
			gotoPostWebView();
		}

		public void onCancel() {
			SessionEvents.onLoginError(getString(R.string.msg_share_facebook_canceled));
			gotoPostWebView();
		}
	}

	/**
	 * Runs the Graph requests on a background thread and shows the result on the UI thread.
	 */
	public class SenPostTask extends AsyncTask<String, Void, String> {

		private Facebook facebook;

		public SenPostTask(Facebook facebook) {
			this.facebook = facebook;
		}

		@Override
		protected String doInBackground(String... params) {

			String msg = params[0];

			String response = null;
			try {
				// The "me" request runs first, and its response is overwritten by the feed post's
				// response. Any exception is printed and leaves response at its last assigned
				// value, which is null if the first request failed.
				response = facebook.request("me");
				Bundle parameters = new Bundle();
				parameters.putString("message", msg);
				response = facebook.request("me/feed", parameters, "POST");
			} catch (Exception e) {
				e.printStackTrace();
			}
			return response;
		}

		/**
		 * Starts from the failure text and switches to the success text only when the parsed
		 * response has an "id". A missing id throws JSONException and keeps the failure text, and
		 * a FacebookError appends its message. The finally block shows whichever text was reached.
		 */
		protected void onPostExecute(String params) {
			String message = getString(R.string.msg_share_facebook_failed);
			try {
				String json_message = Util.parseJson(params).getString("id");
				if (json_message != null)
					message = getString(R.string.msg_share_facebook);
			} catch (JSONException e) {
			} catch (FacebookError e) {
				message = message + " : " + e.getMessage();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				Toast.makeText(CLBFacebook.this.getBaseContext(), message, Toast.LENGTH_LONG).show();
			}
		}
	}
}
