package com.dorralia.craigslist.helper;

/**
 * One row of the states, cities, categories or subcategories lists: its id and its name.
 */
public class Generic {

	private String genericId;
	private String genericName;

	/**
	 * Both values are kept as given; nothing checks for null.
	 */
	public Generic(String id, String name) {
		this.genericId = id;
		this.genericName = name;
	}

	public String getGenericId() {
		return genericId;
	}

	public String getGenericName() {
		return genericName;
	}
}
