// Stand-in for Google Mobile Ads' AdListener: the callback the game overrides.
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
