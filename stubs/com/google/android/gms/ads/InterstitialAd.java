// Stand-in for the Google Mobile Ads library's InterstitialAd, which no registry here serves: a load
// keeps the request and reports to the listener that the ad has loaded; no ad is shown.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private String adUnitId;
	private AdListener listener;
	private AdRequest request;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		this.request = request;
		if (listener != null) {
			listener.onAdLoaded();
		}
	}
}
