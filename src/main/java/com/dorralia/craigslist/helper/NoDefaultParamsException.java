/*
 * Declares a checked exception with no state of its own, so callers must catch or declare it.
 */
package com.dorralia.craigslist.helper;

public class NoDefaultParamsException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoDefaultParamsException() {
		super();
	}

	public NoDefaultParamsException(String detailMessage) {
		super(detailMessage);
	}

}
