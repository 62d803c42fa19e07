/*
 * Shows a fixed giveaway page, loaded from a configured address, in a full-screen WebView. A
 * spinner dialog stays up until a page finishes loading. Links open inside the view, except mailto
 * links, which go to the app's mail helper with only their address. The back key steps back
 * through the view's history before it leaves the screen.
 */
package com.dorralia.craigslist;

import android.app.ProgressDialog;
import android.net.MailTo;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

public class DorraLiaWebGiveAway extends DorraLiaBaseActivity {

	private WebView mWebView = null;
	private ProgressDialog progressDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.post_view);
		
		mWebView = (WebView) findViewById(R.id.webview);
		// Returning true keeps every link in this view instead of handing it to an outside
		// browser; the view then loads it itself.
		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (MailTo.isMailTo(url)) {
					// email: the address alone, without the link's subject or other parameters
					String email = MailTo.parse(url).getTo();
					getApp().sendEmail(DorraLiaWebGiveAway.this, 
							email, "", "", "Send mail..." );
				} else {
					view.loadUrl(url);
				}
				return true;
			}	    
			public void onPageFinished(WebView view, String url) {								
				// onPageFinished fires for every page, including later link clicks, so the check
				// avoids dismissing a dialog that is already gone.
				if (progressDialog.isShowing()) {
					progressDialog.dismiss();
				}
			}

		});		

		// The page load below is asynchronous, so this dialog already exists by the time
		// onPageFinished can run.
		progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setTitle("Please wait ...");
		progressDialog.setMessage("Opening Giveaway of the Month...");
		progressDialog.setIcon(R.drawable.icon);
		progressDialog.setCancelable(true);
		progressDialog.show();

		TextView title_bar = (TextView)findViewById(R.id.title_bar);
		if (title_bar != null) {
			title_bar.setText(getString(R.string.t_giveaway_title));
		}

		String postLinkUrl =  getString(R.string.conf_url_mobile_giveaway);
		
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setPluginsEnabled(true);
		mWebView.loadUrl(postLinkUrl);

		//Ads
		getApp().loadAds(this);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a held back key steps back. Other keys, or an empty history, go
		// to the default handler.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0
				&& mWebView.canGoBack()) {
			mWebView.goBack();
			return true;
		} else
			return super.onKeyDown(keyCode, event);
	}
}
