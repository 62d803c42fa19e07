package com.dorralia.craigslist.xml;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Collects one page of the feed's posts that pass the search filters: the matches of the earlier
 * pages are skipped, and parsing stops once the page is full.
 */
public class RssHandler extends DefaultHandler {
	/**
	 * The text of the element being read; emptied at each element's start and end.
	 */
	private StringBuilder builder;

	private Post currentPost;
	private String searchKey;
	private String searchTitle;
	private String hasImage;
	private int skip;
	private int numItems;
	private int matches = 0;
	private ArrayList<Post> posts;

	public RssHandler(String search_key, String search_title, String has_image,
			int position, int num_items, ArrayList<Post> posts) {
		super();
		this.searchKey = search_key;
		this.searchTitle = search_title;
		this.hasImage = has_image;
		// The position counts pages from 0: position 2 with 10 items skips the first 20 matches.
		this.skip = position * num_items;
		this.numItems = num_items;
		this.posts = posts;
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		super.characters(ch, start, length);
		// SAX may hand one element's text over in several pieces, so they are appended.
		builder.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String name)
			throws SAXException {
		super.endElement(uri, localName, name);

		// Elements outside an item, such as the channel's own title, are ignored.
		if (this.currentPost != null) {
			// The white space around an element's text gathers too, so each value is trimmed.
			String text = builder.toString().trim();
			if (localName.equalsIgnoreCase(TagSoupFeedParser.TITLE)) {
				currentPost.setTitle(text);
			} else if (localName.equalsIgnoreCase(TagSoupFeedParser.LINK)) {
				currentPost.setLink(text);
			} else if (localName.equalsIgnoreCase(TagSoupFeedParser.DESCRIPTION)) {
				currentPost.setDescription(text);
			} else if (localName.equalsIgnoreCase(TagSoupFeedParser.PUB_DATE)) {
				currentPost.setLongDate(text);
			} else if (localName.equalsIgnoreCase(TagSoupFeedParser.ITEM)) {
				if (currentPost.applyFilter(this.searchKey, this.searchTitle, this.hasImage)) {
					this.matches += 1;
					// The first skip matches count only toward earlier pages; later ones fill this
					// one.
					if (this.matches > this.skip) {
						this.posts.add(currentPost);
					}
					// Throwing ends the parse as soon as the page is full instead of reading the
					// rest of the feed.
					if (this.posts.size() == this.numItems) {
						throw new StopParsingException("Page complete");
					}
				}
				// A post that fails the filter is dropped here.
				this.currentPost = null;
			}
		}
		builder.setLength(0);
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
		// An item always starts a new post, replacing any left without its end tag.
		if (localName.equalsIgnoreCase(TagSoupFeedParser.ITEM))
			this.currentPost = new Post();
	}
}
