/*
 * Downloads an RSS feed and, using TagSoup with NotificationHandler, counts posts newer than a
 * saved date that match the search key, title and image flag. The constructor fixes the URL and
 * the date filter. parse streams the feed through the handler and returns the count and the date
 * of the first new item, including when the handler aborts at the first old post.
 */
package com.dorralia.craigslist.xml;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;

import org.ccil.cowan.tagsoup.Parser;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class TagSoupNotificationParser extends Parser {
	  
	   static final String CHANNEL = "channel";
	   static final String PUB_DATE = "issued";
	   static final String DESCRIPTION = "description";
	   static final String LINK = "source";
	   static final String TITLE = "title";
	   static final String ITEM = "item";
	   
	   /**
	    * Fallback date used when the constructor gets null or an empty string.
	    */
	   public String date_last_post_filter = "01/01/01 01:01:01";
	   public String search_key;
	   public String search_title;
	   public String has_image;
	  
	   private URL rssUrl;
	     
	   public TagSoupNotificationParser(String feedUrl, String search_key, String search_title, String has_image, String date_last_post_filter){
	      try {
	         this.rssUrl = new URL(feedUrl);
	      } catch (MalformedURLException e) {
	         throw new RuntimeException(e);
	      }
	      this.search_key = search_key;
	      this.search_title = search_title;
	      this.has_image = has_image;
	      if(date_last_post_filter != null && !date_last_post_filter.equals(""))
	    	  this.date_last_post_filter = date_last_post_filter;
	   }

	   protected InputSource getInputStream() {
	     try {
	    	 return new InputSource(new InputStreamReader(
	               this.rssUrl.openStream(),"ISO-8859-1"));
	     } catch (IOException e) {
	        throw new RuntimeException(e);
	     }
	   }


	   /**
	    * Returns a two-element array: the count of new matching posts as text, then the first new
	    * post's date or null.
	    */
	   public String[] parse() throws SAXException {
		   NotificationHandler handler = null;
		   
		   String[] new_posts = new String[]{};
	     
	     InputSource source = null;
	     try {
	         XMLReader xr = new Parser();
	         
	         // the handler counts new posts while parsing
	         handler = new NotificationHandler(this.search_key, this.search_title, this.has_image, this.date_last_post_filter);

	         // set the content handler
	         xr.setContentHandler(handler);
	         source = getInputStream();
	         xr.parse(source);
	         new_posts = handler.getNewPosts(); 
	      }
	      catch(SAXException eg) {
	            // an early stop keeps the count gathered so far
	            Exception ex = eg.getException();
	            if(ex != null){
	            	
	            	// handler is already set here because it is built before the stream opens. A
	            	// direct StopParsingException carries no wrapped cause and takes the else
	            	// branch, so both routes return the partial count.
	            	if(ex instanceof StopParsingException){
	            		new_posts = handler.getNewPosts();
	            	}else{
	                	throw new SAXException(eg);
	            	}
	            }
	            else {
	            	new_posts = handler.getNewPosts();
	            }
	      }
	      catch (Exception e) {
	         // Network and other failures surface as RuntimeException; the finally block still
	         // closes the reader and ignores close errors.
	         throw new RuntimeException(e);
	      }
	      finally {
	         // closed however the parse ends, an early stop included
	         try {
	            if (source != null) source.getCharacterStream().close();
	         } catch (IOException e) {
	         }
	      }
	     
	      return new_posts;
	   }
	}
