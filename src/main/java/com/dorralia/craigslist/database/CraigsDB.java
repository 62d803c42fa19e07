/*
 * Serves as the app's data layer over a SQLite database reached through DataBaseHelper. It reads
 * the stored default search parameters, category, state and city lookups, and the RSS URL for a
 * city and subcategory, and it adds, finds and deletes saved searches and favorite posts. A single
 * shared instance comes from getInstance, whose constructor runs createDataBase before any query.
 * Each read maps rows by fixed column position into SavedSearchParam, Post, Generic or String
 * arrays and closes its cursor in a finally block. Column names come from
 * CraigsDBExtructure.TableColumns.
 */
package com.dorralia.craigslist.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;

import com.dorralia.craigslist.database.CraigsDBExtructure.TableColumns;
import com.dorralia.craigslist.helper.Generic;
import com.dorralia.craigslist.helper.NoDefaultParamsException;
import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.xml.Post;

import java.io.IOException;
import java.util.ArrayList;

public class CraigsDB {
    
	public static final String TABLE_CONFIG_NAME = "cl_initial_search_param";
	public static final String TABLE_CITIES = "cl_cities";
	public static final String TABLE_STATES = "cl_states";
	public static final String TABLE_STATES_CITIES = "cl_states_cities";
	public static final String TABLE_CATEGORIES = "cl_categories";
	public static final String TABLE_SUBCATEGORIES = "cl_subcategories";
	public static final String TABLE_RSS = "cl_rss";
	public static final String TABLE_SAVED_SEARCH = "cl_saved_search";
	public static final String TABLE_FAVORITES = "cl_favorites";

	private DataBaseHelper myDbHelper;
	
	private static CraigsDB _instance = null; // Singleton pattern
	
	/**
	 * Builds the instance on the first call only; the context passed on any later call is ignored.
	 */
	public static CraigsDB getInstance(Context context) {
		
        if (_instance == null) {
        	_instance = new CraigsDB(context);
        }
        return _instance;
	}
	
	/**
	 * An IOException from createDataBase is rethrown as an Error carrying only its message, so
	 * handlers that catch Exception do not catch it.
	 */
	protected CraigsDB(Context context) {
		
        myDbHelper = new DataBaseHelper(context);
        try {
        	myDbHelper.createDataBase();
        }
        catch (IOException ioe) {
        	throw new Error(ioe.getMessage());
        }
    }
	
	public boolean isOpenDB(){
		return myDbHelper.isOpenDataBase();
	}
	
	public void openDB() {
		
		try {
			myDbHelper.openDataBase();
		}
		catch (SQLException sqle) {
			throw sqle;
		}
	}
	
	public void closeDB() {
		myDbHelper.close();
	}
	
	/**
	 * Returns null when the config table has no rows; any exception raised while querying or
	 * reading the columns becomes NoDefaultParamsException.
	 */
	public SavedSearchParam getDefaultSearchParams() throws NoDefaultParamsException{
		
		SavedSearchParam saveParam = null;
		Cursor cursor = null;
		
		try{	
			// Reads only the first row; column positions 1..7 are fixed, so reordering the table's
			// columns silently shifts the fields. Column 0, the _id, is not read.
			cursor = myDbHelper.getDataBase().query(TABLE_CONFIG_NAME, null, null, null, null, null, null);
				       		            
	        if (cursor != null && cursor.moveToFirst()){
	        	saveParam = new SavedSearchParam(cursor.getString(1), cursor.getString(2), cursor.getInt(3), 
	        			cursor.getString(4), cursor.getInt(5), cursor.getString(6), cursor.getString(7));
	        }
		}
		catch (Exception e){
		  throw new NoDefaultParamsException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
        return saveParam;
	}
	
	/**
	 * Finds the parent category of a subcategory through the categoryid link.
	 */
	private static final String SELECT_CATEGORY =
			" SELECT ct._id, ct.name FROM cl_categories  as ct" +
			" INNER JOIN cl_subcategories  as sc ON  ct._id = sc.categoryid " +
			"  WHERE  sc._id = ? ";
	
	/**
	 * Returns {id, name} of the first matching category, or null when the subcategory id has no
	 * match.
	 */
	public String[] getSuperCategory(int idSubcategory){
		
		Cursor cursor = null;
		String[] result = null;

		try{
			String[] args = new String[1];
			args[0] = String.valueOf(idSubcategory);
			
			cursor = myDbHelper.getDataBase().rawQuery(SELECT_CATEGORY, args );
			
			if (cursor != null && cursor.moveToFirst()){

				result = new String[2];
				result[0] = cursor.getString(0); //ID
				result[1] = cursor.getString(1); //NAME
		   	}
		}
		catch (SQLException e){
			throw new SQLException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Cities joined to a state through cl_states_cities.
	 */
	private static final String SELECT_CITIES =
			" SELECT ct._id, ct.name FROM cl_cities as ct" +
			" INNER JOIN cl_states_cities as sc ON  ct._id = sc.cityid " +
			" WHERE  sc.stateid  = ? ";
	
	/**
	 * The reverse of SELECT_CITIES: it lists the states linked to one city.
	 */
	private static final String SELECT_STATES =
			" SELECT ct._id, ct.name FROM cl_states as ct" +
			" INNER JOIN cl_states_cities as sc ON  ct._id = sc.stateid " +
			" WHERE  sc.cityid  = ? ";
	
	/**
	 * A city linked to several states yields only the first row returned; an unlinked city yields
	 * null.
	 */
	public String[] getState(int idCity){
		
		Cursor cursor = null;
		String[] result = null;

		try{
			String[] args = new String[1];
			args[0] = String.valueOf(idCity);
			
			cursor = myDbHelper.getDataBase().rawQuery(SELECT_STATES, args );
			
			if (cursor != null && cursor.moveToFirst()){

				result = new String[2];
				result[0] = cursor.getString(0); //ID
				result[1] = cursor.getString(1); //NAME
		   	}
		}
		catch (SQLException e){
			throw new SQLException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * The constructor receives column 3 before column 2 and column 5 before column 4, so its
	 * argument order does not follow the column order. Any change to the table or the constructor
	 * must keep this mapping. An empty table gives an empty list.
	 */
	public ArrayList<SavedSearchParam> getSavedSearch() {
		
		ArrayList<SavedSearchParam> m_saved_search = new ArrayList<SavedSearchParam>();
		Cursor cursor = null;
		
		try{
			cursor = myDbHelper.getDataBase().query(TABLE_SAVED_SEARCH, null, null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()){
				do{
					m_saved_search.add(new SavedSearchParam(cursor.getInt(0), cursor.getString(1), 
							cursor.getString(3), cursor.getInt(2), cursor.getString(5), 
							cursor.getInt(4), cursor.getString(6), cursor.getString(7), cursor.getString(8)));
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException e){
			throw new SQLException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return m_saved_search;
	}
	
	/**
	 * The database assigns _id. Insert returns -1 on failure, and the caller receives that value
	 * unchanged.
	 */
	public long saveSavedSearch(SavedSearchParam savedSearchParam){
		
		ContentValues cv = new ContentValues();
		
		cv.put(TableColumns.SEARCH_KEY, savedSearchParam.getSearchKey());
		cv.put(TableColumns.LOCATION, savedSearchParam.getLocation());
		cv.put(TableColumns.LOCATION_ID, savedSearchParam.getLocationId());
		cv.put(TableColumns.CATEGORY, savedSearchParam.getCategory());
		cv.put(TableColumns.CATEGORY_ID, savedSearchParam.getCategoryId());
		cv.put(TableColumns.SEARCH_TITLE, savedSearchParam.isSearchTitle());
		cv.put(TableColumns.HAS_IMAGE, savedSearchParam.isHasImage());
		cv.put(TableColumns.LAST_POST_DATE, savedSearchParam.getLast_post_date());
		long rowID = myDbHelper.getDataBase().insert(TABLE_SAVED_SEARCH, null, cv);
		
		return rowID;
	}
	
	/**
	 * Returns the _id in column 0 of the first saved search matching all five fields, or 0 when
	 * nothing matches or the query throws, so 0 doubles as "not found". Only the search key is
	 * bound; the ids and flags are written into the SQL. For example, key "bike", location 5,
	 * category 12, title true and image false give: search_key = ? AND location_id = 5 AND
	 * category_id = 12 AND search_title = 'true' AND has_image = 'false'.
	 */
	public int searchExist(SavedSearchParam savedSearchParam){
		
		Cursor cursor = null;
		int result = 0;
		
		String Where = TableColumns.SEARCH_KEY + " = ? AND "+ 
					   TableColumns.LOCATION_ID + " = " + String.valueOf(savedSearchParam.getLocationId()) + " AND "+ 
					   TableColumns.CATEGORY_ID + " = " + String.valueOf(savedSearchParam.getCategoryId()) + " AND "+ 
					   TableColumns.SEARCH_TITLE + " = '" + savedSearchParam.isSearchTitle() + "' AND "+ 
					   TableColumns.HAS_IMAGE + " = '" + savedSearchParam.isHasImage() + "'";
		String[] args = new String[]{String.valueOf(savedSearchParam.getSearchKey())};
		
		try{
			cursor = myDbHelper.getDataBase().query(TABLE_SAVED_SEARCH, null, Where, args, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()){
				result = cursor.getInt(0);
			}
		}
		catch(SQLException e){
			return 0;
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * CONFIGURATION_ID is "_id", so this deletes by row id; an unknown id deletes nothing.
	 */
	public void deleteSavedSearch(int id){

		myDbHelper.getDataBase().delete(TABLE_SAVED_SEARCH, TableColumns.CONFIGURATION_ID + "=" + String.valueOf(id), null);
	}
	
	/**
	 * saveFavorites stores has_image as the text "true" or "false", and parseBoolean turns it
	 * back; any other text reads as false.
	 */
	public ArrayList<Post> getFavorites() {
		
		ArrayList<Post> m_favorites = new ArrayList<Post>();
		Cursor cursor = null;
		
		try{
			cursor = myDbHelper.getDataBase().query(TABLE_FAVORITES, null, null, null, null, null, null);

			if (cursor != null && cursor.moveToFirst()){
				do{
					m_favorites.add(new Post(cursor.getInt(0), cursor.getString(1), cursor.getString(2), 
							cursor.getString(3), cursor.getString(4), Boolean.parseBoolean(cursor.getString(5))));
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException e){
			throw new SQLException();
		}
		finally{
			if(cursor !=  null){
				cursor.close();
			}
		}
		return m_favorites;
	}
	
	/**
	 * No duplicate check happens here, and favoriteExist can be used with the link first. Returns
	 * true only when insert produced a row id.
	 */
	public boolean saveFavorites(Post favorito){
		
		boolean resultado = false;
		
		ContentValues cv = new ContentValues();
		
		cv.put(TableColumns.TITLE, favorito.getTitle());
		cv.put(TableColumns.LINK, favorito.getLink());
		cv.put(TableColumns.DATE, favorito.getShortDate());
		cv.put(TableColumns.DESCRIPTION, favorito.getDescription());
		cv.put(TableColumns.HAS_IMAGE, String.valueOf(favorito.getHasImage()));
		long rowID = myDbHelper.getDataBase().insert(TABLE_FAVORITES, null, cv);
		
		if(rowID != -1){
			resultado = true;
		}
		return resultado;
	}
	
	public void deleteFavorite(int id){

		myDbHelper.getDataBase().delete(TABLE_FAVORITES, TableColumns.CONFIGURATION_ID+" = "+String.valueOf(id), null);
	}
	
	/**
	 * Returns the _id of the first favorite whose link equals url, or 0 when none does; unlike
	 * searchExist, SQL errors propagate.
	 */
	public int favoriteExist(String url){
		
		Cursor cursor = null;
		int result = 0;
		
		String Where = TableColumns.LINK + " = ?";
		String[] args = new String[]{String.valueOf(url)};
				
		try{
			cursor = myDbHelper.getDataBase().query(TABLE_FAVORITES, null, Where, args, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()){
				
				result = cursor.getInt(0);
			}
		}
		catch(SQLException e){
			
			throw new SQLException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return result;
	}
	
	/**
	 * Overwrites the default-parameter row with _id 1, the row getDefaultSearchParams reads. It
	 * returns true only when exactly one row changed, so it returns false if that row is missing.
	 * last_post_date is not written.
	 */
	public boolean saveSearchParams(SavedSearchParam savedParams){
		
		ContentValues cv = new ContentValues();
		
		cv.put(TableColumns.SEARCH_KEY, savedParams.getSearchKey());
		cv.put(TableColumns.LOCATION, savedParams.getLocation());
		cv.put(TableColumns.LOCATION_ID, savedParams.getLocationId());
		cv.put(TableColumns.CATEGORY, savedParams.getCategory());
		cv.put(TableColumns.CATEGORY_ID, savedParams.getCategoryId());
		cv.put(TableColumns.SEARCH_TITLE, savedParams.isSearchTitle());
		cv.put(TableColumns.HAS_IMAGE, savedParams.isHasImage());
		
		int rowsAffected = myDbHelper.getDataBase().update(TABLE_CONFIG_NAME, cv, TableColumns.CONFIGURATION_ID+ " = " +"1", null);
		
		if (rowsAffected == 1){
			return true;
		}
		else{
			return false;
		}
	}
	
	/**
	 * Dispatches on the table name, and an unrecognized name returns an empty list. For example,
	 * ("cl_subcategories", "3") queries with the filter " categoryid = 3", with IdObject placed
	 * straight into the SQL, while cities go through a bound parameter.
	 */
	public ArrayList<Generic> getGenericList(String tableName, String IdObject){
		
		ArrayList<Generic> m_generic = new ArrayList<Generic>();
		
		try{
			if(tableName.contentEquals("cl_categories")){
				
				m_generic = getBaseList(TABLE_CATEGORIES, null);
				
			}else if(tableName.contentEquals("cl_subcategories")){
			
				m_generic = getBaseList(TABLE_SUBCATEGORIES, (" categoryid = "+IdObject));
				
			}else if(tableName.contentEquals("cl_states")){
				
				m_generic = getBaseList(TABLE_STATES, null);

			}else if(tableName.contentEquals("cl_cities")){
				
				m_generic = getCitiesList(IdObject);
			}
		}
		catch (SQLException e) {

			throw new SQLException();
		}
		return m_generic;
	}
	
	/**
	 * Selects only _id and name; a null Where returns every row of the table.
	 */
	public ArrayList<Generic> getBaseList(String tableName, String Where){

		ArrayList<Generic> m_generic = new ArrayList<Generic>();
		Cursor cursor = null;
		String[] colums = {TableColumns.GENERAL_ID, TableColumns.GENERAL_NAME};
		
		try{
			cursor = myDbHelper.getDataBase().query(tableName, colums, Where, null, null, null, null);
			
			if (cursor != null && cursor.moveToFirst()) {
				
				do{
					m_generic.add(new Generic(cursor.getString(0),cursor.getString(1)));
					
				}while(cursor.moveToNext());
			}
		}
		catch (SQLException e) {
			
			throw new SQLException();
			
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return m_generic;
	}
	
	/**
	 * IdObject is a state id, bound to SELECT_CITIES to list the cities linked to that state.
	 */
	public ArrayList<Generic> getCitiesList(String IdObject){
		
		ArrayList<Generic> m_generic = new ArrayList<Generic>();
		Cursor cursor = null;	

		try{
			String[] args = new String[1];
			args[0] = IdObject;
				
			cursor = myDbHelper.getDataBase().rawQuery(SELECT_CITIES, args );
			
			if (cursor != null && cursor.moveToFirst()){
				do{
					m_generic.add(new Generic(cursor.getString(0),cursor.getString(1)));
				}
				while (cursor.moveToNext());
			}
		}
		catch (SQLException e){
			throw new SQLException();
		}
		finally{
			if(cursor != null){
				cursor.close();
			}
		}
		return m_generic;
	}

	private static final String SELECT_RSS = 
			" SELECT rss FROM cl_rss WHERE cityid = ? AND subcategoryid = ? ";
	
	/**
	 * locationId is matched against cityid and categoryId against subcategoryid, so callers must
	 * pass a city id and a subcategory id. Returns null when no feed row matches.
	 */
	public String getRssUrl(int locationId, int  categoryId){

		Cursor cursor = null;
		String rssUrl = null;
			
			try{
				String[] args = new String[2];
				args[0] = String.valueOf(locationId);
				args[1] = String.valueOf(categoryId);
				
				cursor = myDbHelper.getDataBase().rawQuery(SELECT_RSS, args );
				
				if (cursor != null && cursor.moveToFirst()){
					rssUrl = cursor.getString(0);

			   	}
				
			} catch (SQLException e) {

				throw new SQLException();
				
			}
			finally{
				if(cursor != null){
					cursor.close();
				}
			}
			return rssUrl;
	}
	
	/**
	 * Putting _id with the same id keeps the row id unchanged. Returns true only if exactly one
	 * saved search was updated.
	 */
	public boolean updateLastPostDate(int id, String lastPostDate){

		ContentValues cv = new ContentValues();
		cv.put("_id", id);
		cv.put(TableColumns.LAST_POST_DATE, lastPostDate);
		int rowsAffected = myDbHelper.getDataBase().update(TABLE_SAVED_SEARCH, cv, TableColumns.CONFIGURATION_ID + " = " + id, null);
		
		if (rowsAffected == 1) {
			return true;
		} else {

			return false;
		}
	}
}
