/*
 * Holds the column-name constants used to build every CraigsDB query; TableColumns cannot be
 * instantiated.
 */
package com.dorralia.craigslist.database;

import android.provider.BaseColumns;

public class CraigsDBExtructure {
	
	public static final class TableColumns implements BaseColumns{
		
		private TableColumns(){}
		
		public static final String GENERAL_ID = "_id";		
		public static final String GENERAL_NAME = "name";
		public static final String SEARCH_KEY = "search_key";
		public static final String LOCATION = "location";
		public static final String LOCATION_ID = "location_id";
		public static final String CATEGORY = "category";
		public static final String CATEGORY_ID = "category_id";
		public static final String SEARCH_TITLE = "search_title";
		public static final String HAS_IMAGE = "has_image";
		/**
		 * Same column as GENERAL_ID; CraigsDB uses this name for row-id deletes and updates on
		 * saved searches, favorites and the config row.
		 */
		public static final String CONFIGURATION_ID = "_id";
		public static final String LAST_POST_DATE = "last_post_date";
		public static final String TITLE = "title";
		public static final String LINK = "link";
		public static final String DATE = "date";
		public static final String DESCRIPTION = "description";	
	}
}
