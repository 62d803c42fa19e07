/*
 * Passes a login outcome to each listener added so far, in the order they were added. The listener
 * list is static and the class has no way to remove a listener, so each one stays registered as
 * long as the class is loaded.
 */
package com.dorralia.craigslist.api;

import java.util.LinkedList;

/**
 * Tells every registered listener how a Facebook login ended.
 */
public class SessionEvents {

	private static LinkedList<AuthListener> mAuthListeners = new LinkedList<AuthListener>();

	public static void addAuthListener(AuthListener listener) {
		mAuthListeners.add(listener);
	}

	public static void onLoginSuccess() {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthSucceed();
		}
	}

	public static void onLoginError(String error) {
		for (AuthListener listener : mAuthListeners) {
			listener.onAuthFail(error);
		}
	}

	public static interface AuthListener {

		public void onAuthSucceed();

		public void onAuthFail(String error);
	}
}
