/*
 * Holds one saved search: key text, location and category each as a name plus an id, two string
 * flags (searchTitle and hasImage), and the date of the last post seen. The seven-argument
 * constructor starts that date at INIT_DATE, while the nine-argument one takes it and _id as
 * given. isMoreRecent compares the stored date with another. SendHttpAsyncRequest.saveSearchRemote
 * sends every field except the two names and _id.
 */
package com.dorralia.craigslist.helper;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SavedSearchParam implements Serializable {

    private static final long serialVersionUID = 1L;
    /**
     * Must parse with the "MM/dd/yy HH:mm:ss" pattern used in isMoreRecent, or comparisons fall
     * back to false.
     */
    private static final String INIT_DATE = "01/01/01 01:00:00";

    /**
     * Stays 0 unless it is passed to the nine-argument constructor or set through set_id.
     */
    private int _id = 0;

    private String search_key;
	private String location;
	private int locationId;

	private String category;
	private int categoryId;

	private String searchTitle;
	private String hasImage;

	private String last_post_date;

	/**
	 * Leaves every string null, last_post_date included, and both ids at 0, so isMoreRecent
	 * returns false until a date is set.
	 */
	public SavedSearchParam() {
	}

	public SavedSearchParam(int _id, String search_key, String location,
			int locationId, String category, int categoryId,
			String searchTitle, String hasImage, String last_post_date) {
		super();

		this.search_key = search_key;
		this.location = location;
		this.locationId = locationId;
		this.category = category;
		this.categoryId = categoryId;
		this.searchTitle = searchTitle;
		this.hasImage = hasImage;
		this._id = _id;
		this.last_post_date = last_post_date;
	}

	/**
	 * Starts last_post_date at INIT_DATE, so a new search compares as earlier than any later date
	 * that parses.
	 */
	public SavedSearchParam(String search_key, String location, int locationId, String category, int categoryId,
                            String searchTitle, String hasImage) {
		super();

        this.search_key = search_key;
        this.location = location;
        this.locationId = locationId;
        this.category = category;
        this.categoryId = categoryId;
        this.searchTitle = searchTitle;
        this.hasImage = hasImage;

        this.last_post_date = INIT_DATE;
    }

	public int get_id() {
		return _id;
	}

    public void set_id(int _id) {
        this._id = _id;
    }

    public String getSearchKey() {
        return search_key;
    }

    public void setSearchKey(String search_key) {
        this.search_key = search_key;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public void setLocationExtended(int locationId, String location) {
        this.locationId = locationId;
        this.location = location;
    }

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int locationId) {
        this.locationId = locationId;
    }

    public String getCategory() {
        return category;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    /**
     * The Integer is unboxed into categoryId, so a null id throws NullPointerException before
     * category is changed.
     */
    public void setCategoryExtended(Integer categoryId, String category) {
        this.categoryId = categoryId;
        this.category = category;
    }

    public int getCategoryId() {
        return categoryId;
    }

    public void setCategoryId(int categoryId) {
        this.categoryId = categoryId;
    }

    /**
     * Returns the flag as stored text, not a boolean; clear sets it to "false".
     */
    public String isSearchTitle() {
		return searchTitle;
	}

	public void setSearchTitle(String searchTitle) {
		this.searchTitle = searchTitle;
	}

	public String isHasImage() {
		return hasImage;
	}

	public void setHasImage(String hasImage) {
		this.hasImage = hasImage;
	}

	@Override
	public String toString() {
		String out = "Search key: " + search_key + "\n";
		out += "Search Title ? : " + isSearchTitle() + "\n";
		out += "Is Image: " + isHasImage() + "\n";
		out += "Last Date Post: " + last_post_date + "\n";

		return out;
	}

	/**
	 * Empties the key and resets both flags, but keeps location, category, both ids and
	 * last_post_date.
	 */
	public void clear() {
		setSearchKey("");
		setSearchTitle("false");
		setHasImage("false");
	}

	public void setLast_post_date(String last_post_date) {
		this.last_post_date = last_post_date;
	}

    /**
     * After this, isMoreRecent returns true for any argument that parses to a later moment than
     * INIT_DATE.
     */
    public void restartLast_post_date() {
        last_post_date = INIT_DATE;
    }

    public String getLast_post_date() {
        return last_post_date;
    }

    /**
     * Returns true only when the stored date is strictly earlier than oldPostDate; equal dates
     * give false. For example, right after restartLast_post_date, any parsable argument later than
     * INIT_DATE gives true.
     */
    public boolean isMoreRecent(String oldPostDate) {
		boolean result = false;
		// HH is the 24-hour field that posts' dates are written in, so "12:30" is just after noon.
		SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss");

		try {
			Date newPostDateFormat = sdf.parse(last_post_date);
			Date oldPostDateFormat = sdf.parse(oldPostDate);

			if (newPostDateFormat.compareTo(oldPostDateFormat) < 0) {
				result = true;
			}
		} catch (Exception e) {
			// A date that is null or does not fit the pattern ends up here, and the answer is
			// false rather than an error.
			e.printStackTrace();
			result = false;
		}

		return result;
	}
}
