package com.dorralia.craigslist;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dorralia.craigslist.database.CraigsDB;
import com.dorralia.craigslist.xml.Post;

import java.util.ArrayList;

/**
 * Lists saved favorite posts; tapping opens a post, the context menu can open or delete one.
 */
public class DorraLiaFavoritesList extends DorraLiaBaseListActivity {
    private ArrayList<Post> m_favorites = null;
    private FavoritiesAdapter m_adapter;
    

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        // set the layout
        setContentView(R.layout.saved_list);
        
        //set the favorites bar title
        try{
	        setTitleBar(getString(R.string.t_favorite_list));
	        
	        // retreive the favorites from the DB
	        m_favorites = getCdb().getFavorites();
	        
	        // With no favorites no adapter is set and no context menu is registered, so deletes
	        // cannot happen on an empty list.
	        if (!checkDataEmpty())
	        {
		        // use the favoritiesAdapter to obtain the list
		    	m_adapter = new FavoritiesAdapter(this, R.layout.saved_list, m_favorites) ;
		        
		        // set the list adapter
		    	setListAdapter(m_adapter);
		        
		        // register for context menu, so when you tap on an item, it will popup up
		        registerForContextMenu(getListView());
	        }

        }catch(Exception e){
        	// list stays without adapter
        }
       
        getApp().loadAds(this);
    }

    
    /*
     * Reviews if there is Data and in case it shows the label fo 'no data'.
     */
    public boolean checkDataEmpty(){
    	
    	boolean isEmpty = false;
    	
    	// m_favorites is null if the database read failed; the exception is then caught in
    	// onCreate.
    	if(m_favorites.isEmpty())
    	{
    		isEmpty = true;
    		showListEmpty(getString(R.string.msg_no_favorites));
    	}	
    	
    	return isEmpty;
    }
    
    @Override
    protected void onListItemClick(ListView parent, View v, int position, long id) {
    	
    	super.onListItemClick(parent, v, position, id);
        
    	// Opening a post needs the network, otherwise only a toast is shown.
    	if(DorraLiaApp.isConnectionOn(getApplicationContext())){
    		// for a specific saved item, send it to view the item 
        	Intent i = new Intent("com.dorralia.craigslist.action.VIEW_POST");
			Bundle bundle = new Bundle();
			bundle.putSerializable("post", m_favorites.get(position));
			i.putExtras(bundle);
			startActivity(i);
    	}else{
    		DorraLiaApp.showNoConnectionMessg(getApplicationContext());
    	}
     }
    
    
    /**
     * This handles the creation of the context menu when tapping on an item
     *
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
        menu.setHeaderTitle(getString(R.string.m_context_menu_title));
        String[] menuItems = getResources().getStringArray(R.array.context_menu);
        for (int i = 0; i<menuItems.length; i++) {
        	// The item id is the index in the context menu array; index 1 means delete and every
        	// other index opens the post.
        	menu.add(Menu.NONE, i, i, menuItems[i]);
        }
    }
    
    
    
    /**
     * For a selected item in the context menu, this will proceede with the option.
     *
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        int menuItemIndex = item.getItemId();
        if(menuItemIndex == 1){
	        // The database id of the post, not the list position, identifies the favorite to
	        // delete.
	        int itemId = m_favorites.get(info.position).get_id();
	        deleteFavorite(itemId, info.position);
        }else{
        	if(DorraLiaApp.isConnectionOn(getApplicationContext())){
        		Intent i = new Intent("com.dorralia.craigslist.action.VIEW_POST");
    			Bundle bundle = new Bundle();
    			bundle.putSerializable("post", m_favorites.get(info.position));
    			i.putExtras(bundle);
    			startActivity(i);
        	}else{
        		DorraLiaApp.showNoConnectionMessg(getApplicationContext());
        	}
        }
        
        return true;
    }
    
    /**
     * Given the id and the list index (position), it deletes a favorite.
     *
     */
    public void deleteFavorite(int id, int listPos){
        
    	CraigsDB cdb;
    	try{
    		cdb = getCdb();
	        cdb.deleteFavorite(id);
	        // The adapter shares m_favorites, so removing from it also removes from the list used
	        // for positions.
	        m_adapter.remove(m_adapter.getItem(listPos));
	        Toast.makeText(getApplicationContext(), getString(R.string.msg_favorite_removed), Toast.LENGTH_SHORT).show();
	        // After deleting the last favorite, the empty label appears.
	        checkDataEmpty();
    	}catch(Exception e){
    		Toast.makeText(getApplicationContext(), getString(R.string.msg_favorite_not_removed), Toast.LENGTH_SHORT).show();
    	}
    }
    
    
    /**
     * Adapter reusing the search result row layout to show title, description, date and whether
     * the post has an image.
     */
    private class FavoritiesAdapter extends ArrayAdapter<Post>{
		
		private ArrayList<Post> items;
		
		public FavoritiesAdapter(Context context, int textViewResourceId, ArrayList<Post> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}
		
			@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Rows are inflated only when Android has no recycled view to reuse.
			if (v == null) {
			    LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			    v = vi.inflate(R.layout.search_result_row, null);
			}
			
			Post f = items.get(position);
			if (f != null) {
					 TextView title = (TextView) v.findViewById(R.id.post_tilte);
					 TextView description = (TextView) v.findViewById(R.id.description_text);
					 TextView date = (TextView) v.findViewById(R.id.date_text);
					 ImageView image = (ImageView) v.findViewById(R.id.icon);
					 
					 if (title != null) {
					 	title.setText(f.getTitle());
					 }
					 if(description != null){
					 	description.setText(f.getDescription());
					 }
					 if(date != null){
						 date.setText(f.getDate());
					 }
					 if(image != null){
						 if(f.getHasImage()){
							 image.setImageResource(R.drawable.image);
						 }
						 else{
							 image.setImageResource(R.drawable.no_image);
						 }
					 }
				}
				return v;
			}
		}
}
