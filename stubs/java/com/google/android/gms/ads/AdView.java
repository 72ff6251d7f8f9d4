// Stand-in for Google Mobile Ads' AdView, which no registry here serves: a plain empty view
// that takes the calls the game makes and never shows an ad.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	private AdListener listener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** No ad is ever loaded, so the listener is never told of one. */
	public void loadAd(AdRequest request) {
	}
}
