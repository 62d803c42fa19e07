package com.dorralia.craigslist;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;

import com.dorralia.craigslist.database.CraigsDB;

public class DorraLiaBaseActivity extends Activity {
	
	
    /**
     * Called when a key is pressed down.
     * 
     * This implementation handles the Search Key. This can be use to start the search action 
     * activity  from any activity that extends this class
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first press is handled; key repeats from holding the search key are ignored so
        // the search screen opens once.
        if (keyCode == KeyEvent.KEYCODE_SEARCH && event.getRepeatCount() == 0) {
            Intent i = new Intent("com.dorralia.craigslist.action.SEARCH");
            startActivity(i);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }	

    public DorraLiaApp getApp(){
    	// Works because the application object is this app's DorraLiaApp.
    	return (DorraLiaApp)getApplicationContext();
    }
    
    public CraigsDB getCdb(){
    	return getApp().getDb();
    }
}
