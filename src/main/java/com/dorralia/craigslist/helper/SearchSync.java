/*
 * Pairs a search id with a date, both kept as strings. SendHttpRequest.getSearchsStates builds one
 * of these from the "id" and "date" fields of each object in the server's JSON reply.
 */
package com.dorralia.craigslist.helper;

public class SearchSync {

    private String searchId;
    private String searchDate;

    public String getSearchId() {
        return searchId;
    }

    public void setSearchId(String searchId) {
        this.searchId = searchId;
    }

    public String getSearchDate() {
        return searchDate;
    }

    public void setSearchDate(String searchDate) {
        this.searchDate = searchDate;
    }

    public SearchSync(String searchId, String searchDate) {
        this.searchId = searchId;
        this.searchDate = searchDate;
    }

    @Override
    public String toString() {
        return "Search id: " + searchId + "\nSearch date  : " + searchDate + "\n";
    }
}
