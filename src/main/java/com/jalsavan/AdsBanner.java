/*
 * Loads an AdMob banner into the rlBanner container of the hosting activity's layout, showing the
 * container on success and removing it on failure. Callers construct it, call display, and call
 * invoke when the screen goes away to destroy the AdView. Only MODE_ADMOB loads anything; other
 * modes leave the container untouched.
 */
package com.jalsavan;

import android.app.Activity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

public class AdsBanner extends Ads {


	RelativeLayout rlBanner = null;
    private AdView adView = null;
	int layoutId;

	public AdsBanner(Activity ctx, String adid, int layoutId){
		super (ctx, adid);
		// The container is looked up in the activity's current layout, so this must be constructed
		// after setContentView; if the layout has no rlBanner the field is null and loading is
		// skipped.
		this.rlBanner = (RelativeLayout) ((Activity) this.ctx).findViewById(R.id.rlBanner);
		this.layoutId = layoutId;
	}

	public void display(){
    	L.debug("admode: " + adMode);
		
        if(adMode == MODE_NOAD){
			return;
		}
		else if (adMode == MODE_ADMOB) {
			loadAdMobBanner();
		} else if (adMode == MODE_MOPUB) {
		} 
	}

	//fix layout to display banner
	private void fixBannerLayout(final RelativeLayout banner) {
		ViewTreeObserver vto = banner.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
				lp.setMargins(0, 0, 0, banner.getHeight());
				((LinearLayout) ((Activity) ctx).findViewById(layoutId)).setLayoutParams(lp);
			}
		});
	}

	private void loadAdMobBanner(){

		if(rlBanner == null || ctx == null){
			return;
		}

		//  Create the adView.
		adView = new AdView(ctx);
		adView.setAdSize(AdSize.BANNER);
		// The adid is passed straight through as the unit id; only ids starting with the admob
		// prefix reach here.
		adView.setAdUnitId(adid);
		rlBanner.addView(adView);

		AdRequest adRequest = new AdRequest.Builder().build();

		// Show the banner only when an ad was loaded.
		adView.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				rlBanner.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAdFailedToLoad(int errorCode) {
				//if failed to load, make it invisible
				rlBanner.setVisibility(View.GONE);
			}
		});
		// The listener is set before loadAd so the outcome of this request is delivered to it.
		adView.loadAd(adRequest);

	}


	/**
	 * Releases the AdView; clearing the field makes further calls no-ops, and a later display
	 * builds a fresh view.
	 */
	public void invoke(){
		if(adView != null){
			adView.destroy();
			adView = null;
		}
	}
}
