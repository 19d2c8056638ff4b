/*
 * Puts a banner ad into the RelativeLayout with id ad_view inside a given view, and takes it out
 * again. enableAds returns the AdView, or null when the view has no such layout. disableAds
 * expects that value, and it destroys the ad before removing it.
 */
package com.miravan.myowncookbookfree;

import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class MocAdView {
    private static final String TAG = "MOCAdView";
	
	static public View enableAds(View view) {
		AdView adView = null;
		
	    RelativeLayout rl = (RelativeLayout)(view.findViewById(R.id.ad_view));
		if (rl != null) {
			// Create the adView
			adView = new AdView(MainActivity.sContext);
			adView.setAdUnitId("ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX");
			adView.setAdSize(AdSize.FULL_BANNER);
			rl.addView(adView);

			// Initiate a generic request to load it with an ad
			AdRequest adRequest = new AdRequest.Builder().build();
			Log.d(TAG, "Loading AD!");
			adView.loadAd(adRequest);
			// Draws the banner above the other children of the layout.
			adView.bringToFront();
		}		
		return adView;
	}
	
	static public void disableAds(View view, View adView) {
		if (adView != null) {
			RelativeLayout rl = (RelativeLayout)(view.findViewById(R.id.ad_view));
			if (rl != null) {
				Log.d(TAG, "Remove AD!");
				AdView a = (AdView)adView;
				a.destroy();
				rl.removeView(adView);
			}
		}
	}
}
