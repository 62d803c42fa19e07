/*
 * Defines the action name strings used across the app, each under the same
 * com.dorralia.craigslist.action prefix so they stay apart from other apps' names.
 */
package com.dorralia.craigslist.helper;

public class Action {

    public static final String SEARCH = "com.dorralia.craigslist.action.SEARCH";
    public static final String SHARE_FACEBOOK = "com.dorralia.craigslist.action.SHARE_FACEBOOK";
    public static final String MOBILE_BROWSER = "com.dorralia.craigslist.action.MOBILE_BROWSER";
    public static final String GIVEAWAY_BROWSER = "com.dorralia.craigslist.action.GIVEAWAY_BROWSER";
    public static final String VIEW_SEARCH = "com.dorralia.craigslist.action.VIEW_SEARCH";
    public static final String VIEW_GENERIC_LIST = "com.dorralia.craigslist.action.VIEW_GENERIC_LIST";
    public static final String VIEW_FAVORITES = "com.dorralia.craigslist.action.VIEW_FAVORITES";
    public static final String VIEW_POST = "com.dorralia.craigslist.action.VIEW_POST";
    public static final String START_DAEMON = "com.dorralia.craigslist.action.START_DAEMON";
    /**
     * Its value ends in RESULT, not SEARCH_RESULT, so any code matching the raw string must use
     * that text.
     */
    public static final String SEARCH_RESULT = "com.dorralia.craigslist.action.RESULT";

}
