package com.dorralia.craigslist;

import android.app.ListActivity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.dorralia.craigslist.database.CraigsDB;

/**
 * Base for list screens: opens the search screen on the search key and gives access to the shared
 * app and database.
 */
public class DorraLiaBaseListActivity extends ListActivity {
    
	public CraigsDB getCdb(){
    	return getApp().getDb();
    }
	
    /**
     * Called when a key is pressed down.
     * 
     * This implementation handles the Search Key. This can be use to start the search action 
     * activity  from any activity that extends this class
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            Intent i = new Intent("com.dorralia.craigslist.action.SEARCH");
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }	
    
    public DorraLiaApp getApp(){
    	return (DorraLiaApp)getApplicationContext();
    }
    
    /*
     * Set the main bar (Middle Top) label
     */
    public void setTitleBar(String title){
    	// Layouts without a title bar are ignored silently.
    	TextView title_bar = (TextView)findViewById(R.id.title_bar);
        if(title_bar != null)
        	title_bar.setText(title);
    }
    
    /*
     * Shows and fill the label to show that there is no elements for the view
     */
    public void showListEmpty(String empty){
    	// The empty label is only shown, never hidden again here; adding items later leaves it
    	// visible.
    	TextView no_element = (TextView)findViewById(R.id.no_element);
        if(no_element != null){
        	no_element.setVisibility(View.VISIBLE);
        	no_element.setText(empty);
        }
    }
}
