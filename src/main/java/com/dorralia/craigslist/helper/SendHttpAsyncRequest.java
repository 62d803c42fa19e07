/*
 * Reports device state, preferences and saved searches to a server through GET requests that run
 * without blocking the caller. Each public method builds a relative script path whose query
 * carries the device id from DorraLiaApp, then starts a new inner AsyncTask. That task fills the
 * path into the conf_url_mobile_xml format string and checks only for HTTP 200. Results never
 * reach the caller, and since every call here passes null for both messages, no toast appears.
 */
package com.dorralia.craigslist.helper;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dorralia.craigslist.DorraLiaApp;
import com.dorralia.craigslist.R;

import net.iharder.Base64;

import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class SendHttpAsyncRequest {

    Context context;

    public SendHttpAsyncRequest(Context context) {
        this.context = context;
    }

    /**
     * The context must be the DorraLiaApp itself, since getApp casts it.
     */
    public void sendStatePing(boolean state) {

        String url = "set_device_state.php?state=" + state + "&device="
                + getApp().getTelephonyDeviceId();
        new SendHttpRequest(url, null, null).execute();
    }

    public void setRemoteLastDatePost(String idSearch, String date) {
        // The date goes into the query as Base64 of its bytes in the platform default charset, not
        // as raw text.
        String s = Base64.encodeBytes(date.getBytes());

        String url = "set_last_date_post.php?id=" + idSearch + "&device="
                + getApp().getTelephonyDeviceId() + "&date=" + s;
        new SendHttpRequest(url, null, null).execute();
    }

    public void setPreferences(boolean enabledOffline, String email) {
        String url = "set_preferences.php?offline=" + enabledOffline + "&device="
                + getApp().getTelephonyDeviceId() + "&email=" + encodeParam(email);
        new SendHttpRequest(url, null, null).execute();
    }

    /**
     * The last post date must be non-null, because getBytes runs on it before any task starts; the
     * two flags are sent as their stored strings.
     */
    public void saveSearchRemote(SavedSearchParam savedSearchParam, long _id) {

        String url = "create_search.php?id=" + _id + "&device=" + getApp().getTelephonyDeviceId()
                + "&search_key=" + encodeParam(savedSearchParam.getSearchKey())
                + "&location_id=" + savedSearchParam.getLocationId()
                + "&category_id=" + savedSearchParam.getCategoryId()
                + "&search_title=" + savedSearchParam.isSearchTitle()
                + "&has_image=" + savedSearchParam.isHasImage() + "&last_post_date="
                + Base64.encodeBytes(savedSearchParam.getLast_post_date().getBytes());

        new SendHttpRequest(url, null, null).execute();

    }

    public void deleteSearchRemote(int _id) {

        String url = "delete_search.php?id=" + _id + "&device=" + getApp().getTelephonyDeviceId();
        new SendHttpRequest(url, null, null).execute();

    }

    public DorraLiaApp getApp() {
        return (DorraLiaApp) context;
    }

    // Escapes a free-text value for use in a query string
    private static String encodeParam(String value) {
        // A null value becomes the text "null", the same result plain string concatenation would
        // give.
        if (value == null) {
            return "null";
        }
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this fallback to the raw value is not
            // expected to run.
            return value;
        }
    }

    /**
     * Runs one GET per instance: doInBackground runs on a worker thread, then onPostExecute runs
     * on the main thread with its result. Because an AsyncTask can execute only once, each request
     * creates a new instance.
     */
    private class SendHttpRequest extends AsyncTask<Void, Void, Boolean> {

        String url = null;
        String MssgOk = null;
        String MssgFail = null;

        public SendHttpRequest(String url, String MssgOk, String MssgFail) {
            this.url = url;
            this.MssgOk = MssgOk;
            this.MssgFail = MssgFail;
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean b = false;

            URL url;
            HttpURLConnection urlc = null;

            try {

                // The relative path and query fill the format slot of the conf_url_mobile_xml
                // string resource, giving the full address.
                url = new URL(String.format(
                        SendHttpAsyncRequest.this.context.getString(R.string.conf_url_mobile_xml),
                        this.url));

                urlc = (HttpURLConnection) url.openConnection();
                urlc.setRequestProperty("User-Agent", "DorraLia");
                urlc.setRequestProperty("Connection", "close");
                // Bounds only the connect step, to 5000 ms; no read timeout is set for the
                // response.
                urlc.setConnectTimeout(5000);
                urlc.connect();

                // Any status other than 200 counts as failure, including other 2xx codes.
                if (urlc.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    b = true;
                }

            } catch (Exception e) {
                // A bad URL, an unreachable host or a timeout is logged here, and the result stays
                // false.
                e.printStackTrace();
            } finally {
                if (urlc != null)
                    urlc.disconnect();
            }

            return b;
        }

        @Override
        protected void onPostExecute(Boolean params) {

            String msg = null;

            if (params) {
                if (MssgOk != null)
                    msg = MssgOk;
            } else {
                if (MssgFail != null)
                    msg = MssgFail;
            }

            if (msg != null)
                Toast.makeText(SendHttpAsyncRequest.this.context, msg, Toast.LENGTH_LONG).show();
        }
    }

}
