/*
 * Shows the preference screen from R.xml.preferences. Each time the screen is paused, it reads the
 * saved notification, offline and email values and warns with a toast when notification and
 * offline are both on but no email is set. It then passes the combined flag and the email to
 * SendHttpAsyncRequest.setPreferences.
 */
package com.dorralia.craigslist.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.dorralia.craigslist.R;
import com.dorralia.craigslist.helper.SendHttpAsyncRequest;

public class Preferences extends PreferenceActivity {

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean enabled = false;
		
		boolean notificationEnable = preferences.getBoolean("notificationEnable", true);
		boolean enabledOffline = preferences.getBoolean("offlineEnable", false);
		String email = preferences.getString("email", "");
		
		if(notificationEnable==true && enabledOffline == true && "".equals(email)){
			Toast.makeText(getApplicationContext(), getString(R.string.msg_notification_email_require), Toast.LENGTH_SHORT).show();
		}
		
		// Offline only counts when notifications are on: notification false leaves enabled false
		// whatever offline holds, while both true gives true.
		if(notificationEnable==true)
			enabled=enabledOffline;
		
		SendHttpAsyncRequest httpCall = new SendHttpAsyncRequest(getApplicationContext());
		httpCall.setPreferences(enabled, email);
	}
}
