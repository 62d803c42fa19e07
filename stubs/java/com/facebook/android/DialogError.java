/*
 * Stand-in for the Facebook Android SDK's DialogError: a login dialog's failure, with a message.
 */
package com.facebook.android;

public class DialogError extends Exception {

	private static final long serialVersionUID = 1L;

	public DialogError(String message) {
		super(message);
	}
}
