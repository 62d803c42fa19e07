/*
 * Downloads an RSS feed and collects its posts with TagSoup and RssHandler, passing the search
 * key, title, image flag, position and item count on to the handler. The constructor fixes the URL
 * and fails with RuntimeException if it is malformed. parse opens the stream and lets the handler
 * fill the shared posts list. It returns that same list, also when the handler stops early.
 */
package com.dorralia.craigslist.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TagSoupFeedParser extends Parser {
	  
	   static final String CHANNEL = "channel";
	   static final String PUB_DATE = "issued";
	   static final String DESCRIPTION = "description";
	   static final String LINK = "source";
	   static final String TITLE = "title";
	   static final String ITEM = "item";
	   
	   public int position;
	   public int num_items;
	   public String search_key;
	   public String search_title;
	   public String has_image;
	   public ArrayList<Post> posts;
	  
	   private URL rssUrl;
	     
	   public TagSoupFeedParser(String feedUrl, String search_key, String search_title, String has_image, int position, int num_items){
	      try {
	         this.rssUrl = new URL(feedUrl);
	      } catch (MalformedURLException e) {
	         throw new RuntimeException(e);
	      }
	      this.posts = new ArrayList<Post>();
	      this.search_key = search_key;
	      this.search_title = search_title;
	      this.has_image = has_image;
	      this.position = position;
	      this.num_items = num_items;
	   }

	   protected InputSource getInputStream() {
	     try {
	    	 // The stream is decoded as ISO-8859-1 whatever the feed declares, and a failure to
	    	 // open it becomes a RuntimeException.
	    	 return new InputSource(new InputStreamReader(
	               this.rssUrl.openStream(),"ISO-8859-1"));
	     } catch (IOException e) {
	        throw new RuntimeException(e);
	     }
	   }

	   public ArrayList<Post> getPosts() {
	     return posts;
	   }

	   public ArrayList<Post> parse() throws SAXException {
	     ArrayList<Post> posts = null;
	     
	     InputSource source = null;
	     try {
	         XMLReader xr = new Parser();
	         
	         // the handler fills this.posts while parsing
	         RssHandler handler = new RssHandler(this.search_key, this.search_title, this.has_image, this.position, this.num_items, this.posts);

	         // set the content handler
	         xr.setContentHandler(handler);
	         source = getInputStream();
	         xr.parse(source);
	         posts = getPosts();
	      }
	      catch(SAXException eg) {
	            // an early stop keeps the posts collected so far
	            Exception ex = eg.getException();
	            // StopParsingException is built from a message only, so when it is thrown directly
	            // its getException is null and it lands in the else branch; the instanceof check
	            // handles it when it arrives wrapped. Any other wrapped cause is rethrown as a new
	            // SAXException.
	            if(ex != null){
	            	
	            	if(ex instanceof StopParsingException){
	            		posts = getPosts();
	            	}else{
	                	throw new SAXException(eg);
	            	}
	            }
	            else {
	            	posts = getPosts();
	            }
	      }
	      catch (Exception e) {
	         // Other failures, such as the RuntimeException from getInputStream, are wrapped once
	         // more.
	         throw new RuntimeException(e);
	      }
	      finally {
	         // closed however the parse ends, an early stop included
	         try {
	            if (source != null) source.getCharacterStream().close();
	         } catch (IOException e) {
	         }
	      }
	     
	      return posts;
	   }
	}
