package com.dorralia.craigslist.xml;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One post of a feed or of the favorites; Serializable so it can be passed in an Intent.
 */
public class Post implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * The form in which dates are kept and compared: last post dates and cut-offs use it too.
	 */
	private static final String DATE_FORMAT = "MM/dd/yy HH:mm:ss";
	/**
	 * The feed's issued value, an ISO 8601 date-time such as 2026-12-10T14:31:42-08:00.
	 */
	private static final String LONG_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ssXXX";
	/**
	 * The short form drops the seconds: MM/dd/yy HH:mm.
	 */
	private static final int SHORT_DATE_LENGTH = 14;
	private static final String IMAGE_TAG = "<img";

	/**
	 * Stays 0 for posts built from a feed; only the full constructor sets it.
	 */
	private int _id = 0;
	private String title;
	private String link;
	private String date;
	private String description;
	private boolean hasImage = false;

	public Post() {
	}

	public Post(int _id, String title, String link, String date, String description, boolean hasImage) {
		this._id = _id;
		this.title = title;
		this.link = link;
		this.date = date;
		this.description = description;
		this.hasImage = hasImage;
	}

	public int get_id() {
		return _id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A post has an image when its description holds an img tag.
	 */
	public void setDescription(String description) {
		this.description = description;
		// Lower-casing first lets <IMG and <Img count too. A null description throws here.
		this.hasImage = description.toLowerCase().contains(IMAGE_TAG);
	}

	public String getDate() {
		return date;
	}

	public String getShortDate() {
		// 12/10/26 22:31:42 gives 12/10/26 22:31; a null date, or one of 14 characters or fewer,
		// is returned as is.
		if (date != null && date.length() > SHORT_DATE_LENGTH) {
			return date.substring(0, SHORT_DATE_LENGTH);
		}
		return date;
	}

	/**
	 * Keeps the feed's ISO 8601 date in the MM/dd/yy HH:mm:ss form; a date that does not parse
	 * leaves the post without one.
	 */
	public void setLongDate(String longDate) {
		try {
			// XXX takes an offset such as -08:00 or Z. The format uses the default time zone:
			// under UTC, 2026-12-10T14:31:42-08:00 becomes 12/10/26 22:31:42.
			Date issued = new SimpleDateFormat(LONG_DATE_FORMAT).parse(longDate.trim());
			this.date = new SimpleDateFormat(DATE_FORMAT).format(issued);
		} catch (ParseException e) {
			this.date = null;
		}
	}

	public boolean getHasImage() {
		return hasImage;
	}

	/**
	 * True when the post's date is later than the cut-off, given as MM/dd/yy HH:mm:ss.
	 */
	public boolean isNewPost(String cutoff) {
		SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT);
		try {
			// A null or unparsable date on either side counts as not new, and so does an equal
			// time, as after is strict.
			return sdf.parse(date).after(sdf.parse(cutoff));
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The key is looked for, ignoring case, in the title alone when searchTitle is "true", else in
	 * the title and the description; when hasImage is "true" only posts with an image pass.
	 */
	public boolean applyFilter(String searchKey, String searchTitle, String hasImage) {
		// Only the text "true", in any case, turns a filter on; any other value or null leaves it
		// off.
		if (Boolean.parseBoolean(hasImage) && !this.hasImage) {
			return false;
		}
		// A null key throws; an empty key matches every post that passes the image check.
		String key = searchKey.toLowerCase();
		// A null title or description becomes the text "null" rather than throwing.
		String text = String.valueOf(title);
		if (!Boolean.parseBoolean(searchTitle)) {
			text += " " + description;
		}
		return text.toLowerCase().contains(key);
	}
}
