/*
 * Loads an AdMob native express ad into a caller-supplied LinearLayout, sized from dimension
 * resources. The container is shown or hidden depending on the load result. Usage mirrors the
 * banner: construct, call display, and call invoke to destroy the view; modes other than
 * MODE_ADMOB load nothing.
 */
package com.jalsavan;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

public class AdsNative extends Ads{

	LinearLayout llNativeAdd = null;
	private NativeExpressAdView adView = null;

	public AdsNative(Activity ctx, String adid, LinearLayout llNativeAdd){
		super (ctx, adid);
		this.llNativeAdd = llNativeAdd;
	}

	public void display(){
		L.debug("admode: " + adMode);

		if (adMode == MODE_NOAD) {
			return;
		} else if (adMode == MODE_ADMOB) {
			loadAdMobNative();
		} else if (adMode == MODE_MOPUB) {

		}
	}

	private void loadAdMobNative() {
		if (llNativeAdd == null || ctx == null) {
			return;
		}

		//  Create the adView.
		adView = new NativeExpressAdView(ctx);
		adView.setAdUnitId(adid);
		// getDimension returns pixels, so dividing by density converts back to dp for AdSize; a
		// 300dp dimension on a density 2 screen gives 600 / 2 = 300, truncated to int below.
		float width = ctx.getResources().getDimension(R.dimen.nativePubAdWidth)/ctx.getResources().getDisplayMetrics().density;
		float height = ctx.getResources().getDimension(R.dimen.nativePubAdHeight)/ctx.getResources().getDisplayMetrics().density;

		// ad size in dp
		AdSize adSize = new AdSize((int) width, (int) height);
		adView.setAdSize(adSize);

		AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID").build();

		// Show the ad container only when an ad was loaded.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				llNativeAdd.setVisibility(View.VISIBLE);
				// Flipping to GONE and back restores the original visibility while sending the
				// view through a fresh layout now that content is present.
				int visibility = adView.getVisibility();
				adView.setVisibility(View.GONE);
				adView.setVisibility(visibility);
			}
			
			@Override
			public void onAdFailedToLoad(int errorCode) {
				//if failed to load, make it invisible
				llNativeAdd.setVisibility(View.GONE);
				// Both container and view are hidden so the failed slot takes no space.
				adView.setVisibility(View.GONE);
			}
		});
		
		adView.loadAd(adRequest);
		// The view joins the container after the request starts; the container's visibility is
		// left to the listener.
		llNativeAdd.addView(adView);
	}


	public void invoke(){
		if(adView != null){
			adView.destroy();
			adView = null;
		}
	}
}
