/*
 * Sends the same kind of GET requests synchronously, blocking the calling thread, and can also
 * read a reply back. sendStatePing and sendSyncronization only need a status from SendRequest and
 * ignore its Boolean. getSearchsStates reads the body through SendRequestJsonResposnse and parses
 * it as a JSON array. Both helpers fill the path into the conf_url_mobile_xml format string, and
 * getApp needs the context to be the DorraLiaApp.
 */
package com.dorralia.craigslist.helper;

import android.content.Context;

import com.dorralia.craigslist.DorraLiaApp;
import com.dorralia.craigslist.R;

import net.iharder.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SendHttpRequest {

	Context context;

	public SendHttpRequest(Context context) {
		this.context = context;
	}

	public void sendStatePing(boolean state) {

		String url = "set_device_state.php?state=" + state + "&device="
				+ getApp().getTelephonyDeviceId();
		SendRequest(url);
	}

	public void sendSyncronization(String searchs) {

		String s = Base64.encodeBytes(searchs.getBytes());

		String url = "syncronize_from_device.php?device="
				+ getApp().getTelephonyDeviceId() + "&searchs=" + s;
		SendRequest(url);
	}


	public ArrayList<SearchSync> getSearchsStates() {

		// Stays null, not empty, when there is no reply, the array is empty, or parsing fails
		// before the first element, because the catch below swallows everything.
		ArrayList<SearchSync> searchs = null;
		
		String url = "get_searchs.php?&device="
				+ getApp().getTelephonyDeviceId();
		try {
			String response = SendRequestJsonResposnse(url);
			if (response != null) {
				JSONArray search = new JSONArray(response);
				if (search.length() > 0) {
					searchs = new ArrayList<SearchSync>();
					for (int i = 0; i < search.length(); i++) {
						// An element that is not an object, or lacks "id" or "date", throws into
						// the empty catch, and the list built so far is returned.
						JSONObject jo = (JSONObject) search.get(i);
						searchs.add(new SearchSync(jo.getString("id"),jo.getString("date")));
					}
				}
			}
		} catch (Exception e) {
		}
		return searchs;
	}

	private DorraLiaApp getApp() {
		return (DorraLiaApp) context;
	}

	private Boolean SendRequest(String url_file) {
		Boolean b = false;
		URL url;
		HttpURLConnection urlc = null;
		try {
			url = new URL(String.format(
					context.getString(R.string.conf_url_mobile_xml), url_file));
			urlc = (HttpURLConnection) url.openConnection();
			urlc.setRequestProperty("User-Agent", "DorraLia");
			urlc.setRequestProperty("Connection", "close");
			urlc.setConnectTimeout(5000);
			urlc.connect();
			if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
				b = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (urlc != null)
				urlc.disconnect();
		}
		return b;
	}

	private String SendRequestJsonResposnse(String url_file) {
		URL url;
		String searchsJson = null;
		BufferedReader rd = null;
		try {
			url = new URL(String.format(
					context.getString(R.string.conf_url_mobile_xml), url_file));
			// Uses a plain URLConnection with no timeouts and no status check; an error status
			// makes getInputStream throw, which leaves the result null.
			URLConnection conn = url.openConnection();
			rd = new BufferedReader(new InputStreamReader(
					conn.getInputStream()));
			StringBuffer sb = new StringBuffer();
			String line;
			while ((line = rd.readLine()) != null) {
				// Lines are joined with no separator, and JSON parsing does not need one.
				sb.append(line);
			}
			searchsJson = sb.toString();
		} catch (Exception e) {
		} finally {
			// closed on every path, so a reply cut off midway does not keep the connection open
			try {
				if (rd != null)
					rd.close();
			} catch (IOException e) {
			}
		}
		return searchsJson;
	}
}
