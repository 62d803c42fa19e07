package com.dorralia.craigslist;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import com.dorralia.craigslist.daemon.DorraLiaDaemon;
import com.dorralia.craigslist.database.CraigsDB;
import net.iharder.Base64;
import com.dorralia.craigslist.helper.SavedSearchParam;
import com.google.ads.AdRequest;
import com.google.ads.AdView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Application-wide state shared by all activities: the saved search parameters, the single opened
 * database and the cached device id.
 */
public class DorraLiaApp extends Application{
	
	public SavedSearchParam savedparam = null; 
	public CraigsDB cdb = null;
	
	public final static String LNK = "lnk";
	public final static String TITLE = "title";
	public final static String DESCRIPTION = "description";
	public final static String LINK = "link";
	private final static String EMAIL_LINE = "Reply to:";
	private final static String EMAIL_START = "mailto:";
	private final static String EMAIL_END = "?";
	
	public String deviceId = null;
	
	
	/*
	 * It will initialize the DB if not done yet.
	 */
	public CraigsDB getDb(){
		
		// The database is opened only on first use; later calls return the same opened instance,
		// so callers must not close it themselves.
		if(cdb == null){
			cdb = CraigsDB.getInstance(getApplicationContext());
			cdb.openDB();
		}
			
		return cdb;
	}
	
	public SavedSearchParam getSavedParam() {
		return savedparam;
	}
	
	public void setSavedParam(SavedSearchParam savedparam) {
		this.savedparam = savedparam;
	}
	
	
	/**
	 * Returns true if there is a network connection
	 * it can be a mobile or wifi network
	 */
	public static boolean isConnectionOn(Context context){
		boolean value = false;

		ConnectivityManager cm = 
	        (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	
		if(cm != null)
		{
	        // Both a mobile and a wifi network count as connected, including one still connecting.
	        // A device without one of them, such as a wifi-only tablet, gets null for it.
	        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
	        NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        if ((mobile != null && mobile.isConnectedOrConnecting()) 
	        || (wifi != null && wifi.isConnectedOrConnecting()))
	        {
	        	// only in case you want to confirm the site availability
	           if(context.getString(R.string.conf_site_available_checking).equals("1")){
	        	   
	        	   // When the site check is enabled, the network alone is not enough: only an HTTP
	        	   // 200 from the mobile site within the one second connect timeout makes this
	        	   // return true.
	        	   HttpURLConnection urlc = null;
	        	   try 
	        	    {
	        			URL url = new URL(context.getString(R.string.conf_url_mobile_site));
	        			urlc = (HttpURLConnection)url.openConnection();
	        	        urlc.setRequestProperty("User-Agent", "DorraLia");
	        	        urlc.setRequestProperty("Connection", "close");
	        	        urlc.setConnectTimeout(1000); // Timeout is in milliseconds
	        	        urlc.connect();
	        	        if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) 
	        	        {
	        	            value = true;
	        	        }
	        	    } catch (IOException e) 
	        	    {
	        	        // site not reachable, stays false
	        	    } finally
	        	    {
	        	        // the connection and its response stream are released on every path
	        	        if (urlc != null) urlc.disconnect();
	        	    }
	        	   }else{
	        		   // With the site check disabled, any mobile or wifi connection counts as
	        		   // available.
	        		   value = true;
	           }
	      }
	    }
		
		return value;
	}
	
	
	/**
	 * Shows a toast message: "No Connection"
	 */
	public static void showNoConnectionMessg(Context context){
		String message = context.getString(R.string.msg_no_connection);
		Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
	}
	
	
	/**
	 * Opens a chooser to send an email with the given address, subject and body
	 */
	public void sendEmail(Context context, String email, String subject, String body, String chooserTitle){
		
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

		emailIntent.setType("text/plain");
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { email });
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		context.startActivity(android.content.Intent.createChooser(emailIntent, chooserTitle));
		
	}
	
	/*
	 * Builds the PC post link from the given link, without its "http://" prefix.
	 */
	public String getShortLink(String link){
		
		String shortUrl = link;
		
		if(link.contains("http://")){
			shortUrl = link.substring("http://".length());
		}
		
		return String.format(getString(R.string.conf_url_pc_post), shortUrl);
	}
	
	public void loadAds(Activity act){
		AdView adview = (AdView)act.findViewById(R.id.ad);
		if(adview != null){
            AdRequest adRequest = new AdRequest();
            adview.loadAd(adRequest);
		}
	}
	
	public String getEmail(String link){
		
		String ownerEmail = null;
        
        // Any failure while reading the page, or a page without the reply line, leaves the result
        // null.
        BufferedReader in = null;
        try{
        URL post_link = new URL(link);
        in = new BufferedReader(new InputStreamReader(post_link.openStream()));
        
        String inputLine;

        // Only the first line containing the reply marker is used.
        while ((inputLine = in.readLine()) != null)
                if(inputLine.contains(EMAIL_LINE)){
                	ownerEmail = getEmailFromLine(inputLine);
                	break;
                }
        
        }catch(Exception e){
        	// no email found
        }finally{
        	// closed on every path, so a failed read does not keep the connection open
        	try{ if(in != null) in.close(); }catch(IOException e){}
        }
        
        return ownerEmail;
		
	}
	
	private String getEmailFromLine(String line){
    	
    	String email = null;
    	int startPos = line.indexOf(EMAIL_START);
    	// The end marker is searched from the address's start, so a "?" before "mailto:" is skipped.
    	int endPos = line.indexOf(EMAIL_END, startPos);
    	
    	if(startPos != -1 && endPos != -1){
    		startPos = startPos + EMAIL_START.length();
    		email = line.substring(startPos, endPos);	
    	}
    	
    	return email;
    }
	
	
	/**
	 * Get parameters in the format like:
	 * &param1=value1&param2=value2
	 */
	public HashMap<String, String>  getUrlVars(String url ){
		HashMap<String, String> map = new HashMap<String, String>();
		// With no "?" in the url, indexOf gives -1, so pos is 0 and the whole string is parsed as
		// parameters.
		int pos = url.indexOf("?") + 1;
		String[] params = url.substring(pos).split("&");
		// Each parameter is read on its own, so one without a value or with undecodable content is
		// left out and the others are still read.
		for(String param:params){
			try{
				// Split at the first "=" only, so a Base64 value keeps its padding.
				String[] hash = param.split("=", 2);
	
				// Title, description and link values arrive Base64 encoded and are stored decoded;
				// all other values are kept as they are.
				if(hash[0].contentEquals(TITLE) || hash[0].contentEquals(DESCRIPTION) || hash[0].contentEquals(LNK)){
					hash[1] = new String(Base64.decode(hash[1]));
				}
				map.put(hash[0], hash[1]);
			}catch(Exception e){}
		}
		return map;
	}
	
	/**
	 * Returns the device id, reading it from the telephony service the first time
	 */
	public String getTelephonyDeviceId(){
		
		// The device id is read from the telephony service once and then reused.
		if(deviceId == null){

		final TelephonyManager tManager = (TelephonyManager) getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		deviceId = tManager.getDeviceId();

		}
		return deviceId;
	}
	
	public boolean isServiceRunning(){
		return DorraLiaDaemon.serviceOn;
	}

}
