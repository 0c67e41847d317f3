// Stand-in for the Google Mobile Ads SDK (an ad service, not rebuilt here): every load succeeds at once,
// and show only logs.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	public void loadAd(AdRequest request) {
		Log.i("InterstitialAd", "loadAd");
		if (listener != null) {
			listener.onAdLoaded();
		}
	}

	public void show() {
		Log.i("InterstitialAd", "show");
	}
}
