/*
 * SAX handler that counts new, matching posts in a feed as TagSoupNotificationParser reads it,
 * using that parser's tag names. startDocument must create the text buffer before any text
 * arrives; startElement opens a Post for each item, and endElement fills it from the child tags
 * and judges it when the item closes. The first post that is not new against the date filter
 * aborts the parse with StopParsingException. getNewPosts then reports the count and the date of
 * the first new post.
 */
package com.dorralia.craigslist.xml;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class NotificationHandler extends DefaultHandler {
	private StringBuilder builder;

	private Post currentPost;
	public int new_post = 0;
	public String last_post_date = null;
	private String searchKey;
	private boolean first = true;
	private String searchTitle;
	private String hasImage;
	private String date_last_post_filter;

	public NotificationHandler(String search_key, String search_title,
			String has_image, String date_last_post_filter) {
		super();
		this.searchKey = search_key;
		this.searchTitle = search_title;
		this.hasImage = has_image;
		this.date_last_post_filter = date_last_post_filter;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may deliver one element's text in several chunks, so text accumulates until
		// the next element starts or ends.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// Tags seen before the first item, such as the channel's own title, are skipped because no
		// Post exists yet.
		if (this.currentPost != null) {
			if (localName.equalsIgnoreCase(TagSoupNotificationParser.TITLE)) {
				currentPost.setTitle(builder.toString());
			} else if (localName.equalsIgnoreCase(TagSoupNotificationParser.LINK)) {
				currentPost.setLink(builder.toString());
			} else if (localName
					.equalsIgnoreCase(TagSoupNotificationParser.DESCRIPTION)) {
				currentPost.setDescription(builder.toString());
			} else if (localName
					.equalsIgnoreCase(TagSoupNotificationParser.PUB_DATE)) {
				currentPost.setLongDate(builder.toString());
			} else if (localName.equalsIgnoreCase(TagSoupNotificationParser.ITEM)) {

				// Stopping at the first old item treats every later item as old, so the feed must
				// list newest first; e.g. A new and matching, B new but filtered out, C old gives
				// new_post 1 and last_post_date A's date, and the parse stops at C.
				boolean newPost = currentPost.isNewPost(this.date_last_post_filter);
				if(newPost == true){
					if(this.first == true){
						this.last_post_date = currentPost.getDate();
						this.first = false;
					}
					boolean applyFilter = currentPost.applyFilter(this.searchKey, this.searchTitle, this.hasImage);
					
					if(applyFilter==true){
						this.new_post+=1;
					}
				}else{
					throw new StopParsingException("No more new post");
				}
			}
		}
		builder.setLength(0);
	}
	
	/**
	 * Element 0 is the count as text, element 1 the recorded date, which is null when no item was
	 * new.
	 */
	public String[] getNewPosts(){
		return new String[] {String.valueOf(new_post), this.last_post_date};
	}

	@Override
	public void startDocument() throws SAXException {
		super.startDocument();
		builder = new StringBuilder();
	}

	@Override
	public void startElement(String uri, String localName, String name,
			Attributes attributes) throws SAXException {
		super.startElement(uri, localName, name, attributes);
		// TagSoup closes link at once, leaving its text outside it: each element starts anew.
		builder.setLength(0);
		if (localName.equalsIgnoreCase(TagSoupNotificationParser.ITEM))
			this.currentPost = new Post();
	}
	
	public String getLast_post_date(){
		return this.last_post_date;
	}
}
