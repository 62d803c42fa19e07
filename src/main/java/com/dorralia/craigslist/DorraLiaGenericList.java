/*
 * Shows one level of a state, city, category or subcategory list read from the database, chosen by
 * the "objectType" and "objectId" extras. Picking a state or category reopens this activity
 * through gotoActivity with the next level and the picked id as its parent. Picking a city or
 * subcategory stores it in the application's shared search parameters and starts the search
 * action. The adapter fills each row with the entry's name.
 */
package com.dorralia.craigslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorralia.craigslist.helper.Generic;

import java.util.ArrayList;

/*
 * This is a generic list, use to show states, cities, categories or subcategories.
 */
public class DorraLiaGenericList extends DorraLiaBaseListActivity {
    /**
     * Rows for the list; stays null if the database read fails.
     */
    private ArrayList<Generic> m_generic = null;
    private GenericAdapter m_adapter;
    /**
     * Level code from the intent; onListItemClick branches on it, and a code other than the four
     * "cl_" values gets only the default click handling.
     */
    private String objectType;
    private String objectId;
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set the layout
        setContentView(R.layout.generic_list);
        
        // get parameters
        Bundle extras = getIntent().getExtras();
		// Without extras nothing is set up: no title, no list and no ads.
		if(extras !=null)
		{
			objectType = extras.getString("objectType");
			objectId = extras.getString("objectId");
			
			// Any type other than the three tested below keeps the state-list title, so
			// "cl_states" needs no branch of its own.
			String titleBar = getString(R.string.t_state_list);
			
			if(objectType.equals("cl_cities"))
			{	
				titleBar =  getString(R.string.t_city_list);
			}
			else if(objectType.equals("cl_categories"))
			{
				titleBar =  getString(R.string.t_category_list);
			}
			else if(objectType.equals("cl_subcategories"))
			{	
				titleBar =  getString(R.string.t_subcategory_list);
			}
			
			setTitleBar(titleBar);
			
	        try {
		            m_generic = getCdb().getGenericList(objectType, objectId);
		            
		            // An empty result still gets an adapter; the empty label is shown in addition.
		            if(m_generic.isEmpty())
		            {
		            	showListEmpty(getString(R.string.msg_noelement));
		            }
		            
		            m_adapter = new GenericAdapter(this, R.layout.generic_list_row, m_generic);
	
			        setListAdapter(m_adapter);
				}
				catch (Exception e) 
				{
					// list stays without adapter, and tells that it could not be read
					showListEmpty(getString(R.string.msg_no_db_connection));
				}
		        
		        getApp().loadAds(this);
		        
		}

    }

    /**
     * Listen for the list item clicks. It sends the object id
     * 
     *
     */
    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
    	
        super.onListItemClick(parent, v, position, id);
        
        Generic o = (Generic) this.getListAdapter().getItem(position);	
    	
		String selectedObjectId = o.getGenericId();
		// Parsed on every click, though only the city and subcategory branches use the number, so
		// ids are expected to be decimal integers.
		Integer selectedObjectIdInt = Integer.parseInt(selectedObjectId);
		String selectedObjectName = o.getGenericName();
				
    	// sends the id and the list type code got
    	if(objectType.contentEquals("cl_categories")){
    		// get subcats
    		gotoActivity("cl_subcategories", position, selectedObjectId);
    	}else if(objectType.contentEquals("cl_subcategories")){
    		// back to CLBSearch
    		if(getApp().savedparam != null)
    			getApp().savedparam.setCategoryExtended(selectedObjectIdInt, selectedObjectName);
    		// The choice reaches the search screen only through the shared savedparam, since this
    		// intent has no extras; if savedparam is null the search opens without it.
    		Intent i = new Intent("com.dorralia.craigslist.action.SEARCH");			
			startActivity(i);	
    	}else if(objectType.contentEquals("cl_states")){
    		// get cities
    		gotoActivity("cl_cities", position, selectedObjectId);
    	}else if(objectType.contentEquals("cl_cities")){
    		// back to CLBSearch
    		if(getApp().savedparam != null)
    			getApp().savedparam.setLocationExtended(selectedObjectIdInt, selectedObjectName);
    		Intent i = new Intent("com.dorralia.craigslist.action.SEARCH");			
			startActivity(i);	
    	}
    	
    	
     }
    
    /**
     * The position is not put in the intent; only the next level code and the picked id are sent,
     * and the new activity queries the children of that id.
     */
    private void gotoActivity(String objectType, int position, String selectedObjectId){
    	Intent i = new Intent("com.dorralia.craigslist.action.VIEW_GENERIC_LIST");
		i.putExtra("objectType", objectType);
		i.putExtra("objectId", selectedObjectId);
		startActivity(i);
    }
    
    private class GenericAdapter extends ArrayAdapter<Generic>{
		
		private ArrayList<Generic> items;
		
		public GenericAdapter(Context context, int textViewResourceId, ArrayList<Generic> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
		    // A recycled row is reused; generic_list_row is inflated only when none is given.
		    View v = convertView;
		    if (v == null) {
		        LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		        v = vi.inflate(R.layout.generic_list_row, null);
		    }
		    Generic g = items.get(position);
		    if (g != null) {
		    		TextView gn = (TextView) v.findViewById(R.id.genericname);
		    		  
		            if (gn != null) {
		            	gn.setText(g.getGenericName());      
		            }
		    }
		    return v;
		}
	}

}
