/*
 * Stand-in for the Facebook Android SDK's Facebook class, a sign-in and Graph API service that is
 * not rebuilt here. authorize signs a stand-in user in at once; request answers that user and keeps
 * the messages posted to its feed in memory.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class Facebook {

	private static final long SESSION_LENGTH = 60 * 60 * 1000;
	private static final String USER = "{\"id\":\"1\",\"name\":\"Stand-in User\"}";
	private static final List<String> feed = new ArrayList<String>();

	private final String appId;
	private String accessToken = null;
	private long accessExpires = 0;

	public Facebook(String appId) {
		this.appId = appId;
	}

	public boolean isSessionValid() {
		return accessToken != null && (accessExpires == 0 || System.currentTimeMillis() < accessExpires);
	}

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		accessToken = appId + "|stand-in";
		accessExpires = System.currentTimeMillis() + SESSION_LENGTH;
		Bundle values = new Bundle();
		values.putString("access_token", accessToken);
		listener.onComplete(values);
	}

	/** The stand-in's login ends in authorize, so no result comes back here. */
	public void authorizeCallback(int requestCode, int resultCode, Intent data) {
	}

	public String request(String graphPath) {
		return request(graphPath, new Bundle(), "GET");
	}

	/**
	 * The SDK sends any path to the Graph API. This stub answers only me and POST me/feed, and
	 * errors on the rest.
	 */
	public String request(String graphPath, Bundle parameters, String httpMethod) {
		if (!isSessionValid()) {
			return error("An active access token must be used");
		}
		if (graphPath.equals("me")) {
			return USER;
		}
		if (graphPath.equals("me/feed") && httpMethod.equals("POST")) {
			synchronized (feed) {
				feed.add(parameters.getString("message"));
				return "{\"id\":\"1_" + feed.size() + "\"}";
			}
		}
		return error("Unknown path: " + graphPath);
	}

	private static String error(String message) {
		return "{\"error\":{\"type\":\"OAuthException\",\"message\":\"" + message + "\"}}";
	}

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String token) {
		accessToken = token;
	}

	public long getAccessExpires() {
		return accessExpires;
	}

	public void setAccessExpires(long time) {
		accessExpires = time;
	}

	public static interface DialogListener {

		public void onComplete(Bundle values);

		public void onFacebookError(FacebookError e);

		public void onError(DialogError e);

		public void onCancel();
	}
}
