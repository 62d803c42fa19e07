/*
 * Stand-in for AdMob's AdView, an ad service that is not rebuilt here: a view that the layouts
 * inflate and that shows no ad, so it stays empty and takes no room.
 */
package com.google.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Requests and shows nothing, unlike AdMob's loadAd, which fetches an ad.
	 */
	public void loadAd(AdRequest request) {
	}
}
