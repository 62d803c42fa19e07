/*
 * Stand-in for AdMob's AdRequest: what AdView.loadAd is given.
 */
package com.google.ads;

public class AdRequest {
}
