/*
 * Runs as a background Android service that polls saved searches every two minutes on one
 * scheduled thread, starting as soon as the service is created. Each tick reads preferences,
 * connectivity and the saved-search list. If the realtime search activity is found among running
 * tasks, it does online work: it fetches each search's RSS feed, posts a notification when new
 * posts appear, and stores the newest post date. Otherwise, after a configurable wait, it sends
 * local last post dates to the remote side and pings an offline state. Static fields carry the
 * mode, timestamps and sync flags across ticks and service instances.
 */
package com.dorralia.craigslist.daemon;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorralia.craigslist.DorraLiaApp;
import com.dorralia.craigslist.R;
import com.dorralia.craigslist.helper.SavedSearchParam;
import com.dorralia.craigslist.helper.SearchSync;
import com.dorralia.craigslist.helper.SendHttpRequest;
import com.dorralia.craigslist.xml.StopParsingException;
import com.dorralia.craigslist.xml.TagSoupNotificationParser;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.xml.sax.SAXException;

public class DorraLiaDaemon extends Service {


private static final String TAG = "dorralia notifier";
/**
 * In milliseconds, so 120000 is two minutes; the first tick runs with no initial delay.
 */
private static long UPDATE_INTERVAL = 1000*120; // 2 min = 120 000
private static boolean running = false;

/**
 * Seconds since the epoch, as are all stored times. It is set when the service goes online and
 * whenever checkTimeToRun passes.
 */
public static long lastRun = 0;
/**
 * Seconds at the last online/offline switch; the offline wait is measured from here.
 */
public static long timeInState = 0;
public static boolean lastStateOnLine = true; // true -> on-line, false -> off-line
public static boolean serviceOn = false;
/**
 * Set after the offline sync and ping are sent, so they go out once per offline period. It is
 * cleared when the user returns online with offline sync enabled.
 */
public static boolean offSended = false;
/**
 * Forces the first online pass to record its state and pull remote dates whatever the other flags
 * say.
 */
public static boolean firstRun = true;

private SharedPreferences prefs = null;
private Runnable mRunnable;
private ScheduledExecutorService ex;



@Override
public IBinder onBind(Intent arg0) {
	// Binding is not supported; the service is only started.
	return null;
}

@Override
public boolean onUnbind(Intent intent) {
	super.onUnbind(intent);
	return false;	
}

@Override
public void onCreate() {
	super.onCreate();
	this.prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
	serviceOn = true;
	_startService();
}

@Override
public int onStartCommand(Intent intent, int flags, int startId)  { 
	// Scheduling happens in onCreate, so repeated start commands add no extra schedules.
	return START_STICKY;
}

@Override
public void onDestroy() {
	super.onDestroy();
	serviceOn = false;
	// onCreate starts a new schedule, so this one must end with the service.
	ex.shutdown();
}

@Override
public void onStart(Intent intent, int startid) {
	super.onStart(intent, startid);
}


private void _startService() {

	mRunnable = new Runnable(){

		@Override
		public void run() {
			boolean notificationEnable = prefs.getBoolean("notificationEnable", true);
			boolean netOn = DorraLiaApp.isConnectionOn(getApplicationContext());
			boolean offlineEnable = prefs.getBoolean("offlineEnable", false);
			try{
				ArrayList<SavedSearchParam> m_saved_search = getApp().getDb().getSavedSearch();
				// A null list skips the tick silently, with no log line.
				if (m_saved_search != null){
					if(m_saved_search.size() > 0){
						if(netOn && notificationEnable){
							boolean isActive = checkAppRunning();
							// Guards against overlapping passes; the flag is static and is reset
							// even if a pass throws, so later ticks still poll.
							if(!running){
								running = true;
								try{
									if(isActive){ // Use is in the realtime search window
										doServiceOnlineWork(offlineEnable, m_saved_search);
									// User is out realtime search screen	
									} else{ 
										doServiceOfflineWork(offlineEnable, m_saved_search);
									}
								}finally{
									running = false;
								}
							}else{//still has running request
								Log.i(TAG, "Finishing pending notifications");
							} 
						}else{
							Log.i(TAG, "No network connection or Notification Disabled"); 
						}
					}else{
						Log.i(TAG, "No searchs to notify");
					}
				}			
			}catch (Exception ie) {
				// Every exception is caught here because scheduleAtFixedRate cancels all later
				// runs once the task throws.
				Log.e(TAG, "CLBdaemon error: " + ie.toString());
			}
		}	
	}; 

	// A single thread means ticks never overlap; a slow pass only delays the next one.
	ex = Executors.newSingleThreadScheduledExecutor();
	ex.scheduleAtFixedRate(mRunnable, 0, UPDATE_INTERVAL, TimeUnit.MILLISECONDS);	

}

/**
 * Do all on-line work while the user is in the realtime search window
 * */
private void doServiceOnlineWork(boolean offlineEnable, ArrayList<SavedSearchParam> m_saved_search) {
	String notificationMssg[] = null;
	boolean onlineEnable = prefs.getBoolean("onlineEnable", true); 

	try{
		// Runs on the first pass and on each return from offline mode.
		if(!lastStateOnLine || firstRun){ // User can receive the syncronization request
			setOnlineMode(true);
			notifyRemoteStateChange(true, offlineEnable, m_saved_search);
			firstRun = false;
		}
		//Check scheduled run to check for new results
		if(onlineEnable && checkTimeToRun()){
			// The list is read again so that dates just updated by syncronizeLocalDb in this pass
			// are used.
			ArrayList<SavedSearchParam> saved_search = getApp().getDb().getSavedSearch();
			for(SavedSearchParam s : saved_search){
				String rssFeed = getApp().getDb().getRssUrl(s.getLocationId(), s.getCategoryId());     			
				notificationMssg =  getNewPostMessage(rssFeed, s);
				// Element 0 is the count of new posts as a decimal string and element 1 is the
				// newest post date. After a parse failure both are null and nothing happens. A
				// non-numeric count throws into the empty catch below, which skips the remaining
				// searches.
				if(notificationMssg[0] != null && Integer.parseInt(notificationMssg[0]) > 0){
					generateNotification(s, notificationMssg[0]);//Add notification
				}
				if(notificationMssg[1] != null){
					getApp().getDb().updateLastPostDate(s.get_id(), notificationMssg[1]);//UpdateDate
				}
			}
		}
	}catch (Exception ie) {
	}


}

private void doServiceOfflineWork(boolean offlineEnable, ArrayList<SavedSearchParam> m_saved_search) {
	// timeInState is only reset on the switch, so later offline ticks keep measuring from the
	// first one.
	if(lastStateOnLine){
		setOnlineMode(false);
	}
	notifyRemoteStateChange(false, offlineEnable, m_saved_search);

}

//Time when state change -> offline, -> online
private void setOnlineMode(boolean onlineMode){
	timeInState = getCurrentTime();
	lastStateOnLine = onlineMode;
	// Setting lastRun here makes the first feed check wait a full interval after coming online.
	if(onlineMode) lastRun = getCurrentTime();
}



private void notifyRemoteStateChange(boolean onlineMode, boolean offlineEnable, ArrayList<SavedSearchParam> m_saved_search){
	
	if(onlineMode){
		// Remote dates are pulled only if an offline sync was sent earlier, or on the first run.
		if(offlineEnable && (offSended || firstRun)){
			offSended = false;
			//Send notification of user on-line, sync local db
			syncronizeLocalDb(m_saved_search);
			SendHttpRequest send = new SendHttpRequest(getApplicationContext());
			send.sendStatePing(false);
		}
	}else{
		//Send notification of user off-line, sync remote db
		int offlineWaitTime = Integer.parseInt(prefs.getString("offlineWaitTime", "10"));
		// For example, if the user went offline at t=1000 s with the default wait of 10, the sync
		// fires on the first tick at t>=1600 s.
		if(((getCurrentTime() - timeInState) >= (offlineWaitTime*60)) && offlineEnable && (!offSended || firstRun)){
			syncronizeRemoteDb(m_saved_search);
			SendHttpRequest send = new SendHttpRequest(getApplicationContext());
			send.sendStatePing(true);
			offSended = true;
		}
	}
}

private String[] getNewPostMessage(String rssFeed, SavedSearchParam savedSearchParam) {
	// Left as two nulls when parsing fails.
	String notificationMssg [] = new String [2];
	try{
		//  Parse data.
		TagSoupNotificationParser parser = new TagSoupNotificationParser(rssFeed, savedSearchParam.getSearchKey(), savedSearchParam.isSearchTitle(), savedSearchParam.isHasImage(),savedSearchParam.getLast_post_date());
		notificationMssg = parser.parse();
	} catch (SAXException sax){ 			
		Exception ex = sax.getException();
		if (ex != null && ex instanceof StopParsingException) {
		}
	}catch (Exception ie) {
	}
	return notificationMssg;
} 



private void generateNotification(SavedSearchParam savedSearchParam, String newpost) {
try{
	// Build intent for notification content

	String ns = Context.NOTIFICATION_SERVICE;
	Resources res = getApplicationContext().getResources();
	NotificationManager mNotificationManager = (NotificationManager) getSystemService(ns);
	boolean vibrate = prefs.getBoolean("vibrate", false);
	boolean sound = prefs.getBoolean("soundAlert", true);

	CharSequence contentTitle = res.getString(R.string.t_notification_title);
	// For a search key "bike" with 3 new posts, this gives "bike ( 3 ) ".
	CharSequence contentText = savedSearchParam.getSearchKey() + " ( " + newpost + " ) "; 
	Intent notificationIntent = new Intent("com.dorralia.craigslist.action.RESULT");
	Bundle bundle = new Bundle();
	bundle.putSerializable("savedSearchParam", savedSearchParam);
	notificationIntent.putExtras(bundle);
	// The saved search id is the request code, so each search has its own PendingIntent, and
	// FLAG_UPDATE_CURRENT gives it this notification's extras.
	PendingIntent contentIntent = PendingIntent.getActivity(this, savedSearchParam.get_id(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

	int icon = R.drawable.notification_icon;
	CharSequence tickerText = res.getString(R.string.t_notification_title);

	Notification notification = new Notification(icon, tickerText, System.currentTimeMillis());	
	if(sound){
		notification.defaults |= Notification.DEFAULT_SOUND;
	}
	if(vibrate){
		notification.defaults |= Notification.DEFAULT_VIBRATE;
	}
	// Tapping the notification dismisses it.
	notification.flags |= Notification.FLAG_AUTO_CANCEL;	
	notification.setLatestEventInfo(getApplicationContext(), contentTitle, contentText, contentIntent);

	// Using the search id as the notification id makes a newer result replace the earlier
	// notification for that search instead of adding another.
	mNotificationManager.notify(savedSearchParam.get_id(), notification);
} catch (Exception e) {
	e.printStackTrace();
}
}

/**
 * Fetch the remote search states and update the local last post dates
 * */
private void syncronizeLocalDb(ArrayList<SavedSearchParam> m_saved_search) {
	if(m_saved_search.size() > 0){
	SendHttpRequest send = new SendHttpRequest(getApplicationContext());
	ArrayList<SearchSync> response = send.getSearchsStates();
	// With no remote states returned, local dates are left untouched.
	if(response.size() > 0){
		for(SavedSearchParam s : m_saved_search){
			// This is null when the remote side has no entry for the id.
			String date = find(response, String.valueOf(s.get_id()));
			if (s.isMoreRecent(date)){
				getApp().getDb().updateLastPostDate(s.get_id(), date);						
			}
		}
	}
}
}

/**Send the last post dates of all saved searchs to the remote side for syncronization
 * */
private void syncronizeRemoteDb(ArrayList<SavedSearchParam> m_saved_search) {
	if(m_saved_search.size() > 0){
	String searchs = "";
		for(SavedSearchParam s : m_saved_search){
			// For ids 4 and 7, this builds "4&date4&&7&date7&&".
			searchs += s.get_id() + "&" + s.getLast_post_date() + "&&"; 
		}

		if(searchs != ""){
			SendHttpRequest send = new SendHttpRequest(getApplicationContext());
			send.sendSyncronization(searchs);
		}
	}
}

/**
 * Scans the list in order and returns the date of the first entry whose id matches, or null if
 * none does.
 */
private String find(ArrayList<SearchSync> response, String id){
	String searchDate = null;
	for(int c = 0; c < response.size(); c++){
		if(response.get(c).getSearchId().equals(id)) {
			searchDate = response.get(c).getSearchDate();
			break;
		}
	}
	return searchDate;
}

//Utils

private DorraLiaApp getApp() {
	return (DorraLiaApp) getApplicationContext();
}

private long getCurrentTime(){
	// Whole seconds; every interval comparison in this class uses this unit.
	return System.currentTimeMillis()/1000;//In seconds
}


private boolean isWifiOn(){
	boolean RV = false;
	try{
		ConnectivityManager manager = (ConnectivityManager)getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		if(manager != null){
		// If this throws, for example on a device without Wi-Fi, the catch leaves the result
		// false.
		if(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnectedOrConnecting()){
			RV = true;
		}
		}else{
			RV = false;
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
	return RV;
}

private boolean checkTimeToRun(){
	long currentTime = getCurrentTime();
	int time;
	// The default is 10 minutes on Wi-Fi and 60 minutes otherwise. For example, with no Wi-Fi and
	// lastRun=5000, now=8500 gives 3500 < 3600, so false; now=8600 passes and sets lastRun to
	// 8600.
	if(this.isWifiOn()){
		time = Integer.parseInt(prefs.getString("onlineWifi", "10"));
	} else {
		time = Integer.parseInt(prefs.getString("onlineNoWifi", "60"));
	}
	try{
		if((currentTime - lastRun) >= time*60){					
			lastRun = getCurrentTime();
			return true;
		}
	}catch (Exception e) {
		e.printStackTrace();
	}
	return false;
}


/**
 * Verify if the user is using the realtime search activity.
 * @return	true if the app is open, false is in background process 
 * */
private boolean checkAppRunning(){
	boolean RV = false;
	ActivityManager am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
	// Checks at most 100 tasks. A match is made on the task's base activity, so a task rooted at
	// the search activity counts even when it is in the background.
	List<ActivityManager.RunningTaskInfo> runningProcInfo = am.getRunningTasks(100);
	for (int i=0; i < runningProcInfo.size(); i++){
		if(runningProcInfo.get(i).baseActivity.getClassName().equals("com.dorralia.craigslist.DorraLiaSearch")){
			RV = true;
			break;
		}
	}
	return RV;
}


}
