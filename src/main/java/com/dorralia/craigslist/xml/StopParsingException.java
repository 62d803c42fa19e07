package com.dorralia.craigslist.xml;

import org.xml.sax.SAXException;

/* Thrown by a handler to stop parsing early. */
public class StopParsingException extends SAXException{

	/**
	 * Fixed serial id for the Serializable contract.
	 */
	private static final long serialVersionUID = 1L;

	public StopParsingException(String mssg) {
		super(mssg);
	}
}
