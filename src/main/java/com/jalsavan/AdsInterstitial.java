/*
 * Singleton that loads and shows interstitial ads according to the inherited adMode. In AdMob mode
 * it builds an InterstitialAd and can show it as soon as it loads. In internal mode it starts an
 * in-app purchase activity in place of an ad. A static timestamp, shared by all instances, keeps
 * displays at least 20 seconds apart, and nothing is shown while a game is running.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class AdsInterstitial extends Ads{

	public static int VIEW_SS3=3;
	public static int VIEW_SS8=8;
	public static int VIEW_SS11=11;

	/**
	 * 20000 ms is 20 s. The check uses <=, so a request exactly 20000 ms after the last ad is
	 * still refused.
	 */
	private int KILL_ADD_MILLISECONDS= 20000;			//milliseconds
	/**
	 * Stays 0 until the first display, which lets the first ad through without any gap check.
	 */
	private static long lastTimeDisplayedAd;
	private static AdsInterstitial mInstance;
	private boolean showAd = true;
	private int view;
	private String currentClass = "";
	/**
	 * While true, checkTimePassedAllowAd skips the gap check.
	 */
	private static boolean isOpened;
	private InterstitialAd iAd=null;


	public AdsInterstitial(Context context, String adid){
		super(context, adid);
		AdsInterstitial.isOpened = false;
		this.showAd = true;
	}


	public static AdsInterstitial getInstance(Context context, String adid){
		// A new instance is made when none exists, or when both ad ids are non-null and differ. A
		// null adid keeps the current instance.
		if( mInstance == null || mInstance != null && (adid!=null) && mInstance.adid != null && !adid.equals(mInstance.adid)){
			if(mInstance != null)
				mInstance.invoke();
			mInstance = new AdsInterstitial(context, adid);
		}
		// The context is refreshed on every call, so later ad creation and the Activity cast use
		// the latest caller.
		mInstance.ctx = context;
		return mInstance;
	}

	/**
	 * 1)interstitial Ad should not be displayed twice in less than 20 seconds
	 * 2)Also, the first ad is always allowed
	 * @return true if an ad may be displayed now
	 */
	private boolean checkTimePassedAllowAd(){
		long current = System.currentTimeMillis();
		// Example: last ad at 100000 ms. At 115000 the gap is 15000, which is refused. At 121000
		// the gap is 21000, which is allowed.
		if(adMode>MODE_NOAD && lastTimeDisplayedAd>0 && !isOpened){

			L.toast(ctx.getApplicationContext(), "seconds since last ad:"+(current-lastTimeDisplayedAd)/1000+" allowed: "+(KILL_ADD_MILLISECONDS/1000));
			if((current - lastTimeDisplayedAd)<=KILL_ADD_MILLISECONDS){
				L.toast(ctx.getApplicationContext(), "killed Ad because it was too soon");
				return false;
			}
		}
		return true;
	}

	/**
	 *
	 * @param showWhenLoaded - display the ad as soon as it is loaded
	 */
	public void loadInterstitial(boolean showWhenLoaded){

		L.debug("admode: " + adMode);

		if(adMode == MODE_NOAD){
			return;
		}
		else if (adMode == MODE_ADMOB) {
			loadAdMobInterstitial(showWhenLoaded);

		} else if (adMode == MODE_MOPUB) {
		} else if (adMode == MODE_INTERNAL){
			// Internal mode has nothing to preload, so it only acts when the caller asked to show
			// immediately.
			if(showWhenLoaded && !LocalStorage.isGameRunning() && checkTimePassedAllowAd()){
				Tools.startIABActivityAsAd((Activity) ctx);
				lastTimeDisplayedAd = System.currentTimeMillis();
			}
		}
	}

	public void displayInterstitial(){
		//no ads while a game is running
		if(LocalStorage.isGameRunning()){
			return;
		}

		if(!checkTimePassedAllowAd())
			return;

		if (adMode == MODE_ADMOB) {

			// If no earlier load has finished, nothing is shown and the timestamp stays unchanged.
			if(iAd != null && iAd.isLoaded()){
				iAd.show();
				AdsInterstitial.lastTimeDisplayedAd = System.currentTimeMillis();
			}	

		} else if (adMode == MODE_MOPUB) {

		} else if (adMode == MODE_INTERNAL){
			Tools.startIABActivityAsAd((Activity) ctx);
			AdsInterstitial.lastTimeDisplayedAd = System.currentTimeMillis();
		}
	}


	public void invoke(){
		// Clearing showAd stops a load that is still pending from showing itself in onAdLoaded.
		showAd=false;
		if(iAd!=null){
			iAd =null;
		}
	}
	

	private void loadAdMobInterstitial(final boolean showWhenLoaded) {
		iAd = new InterstitialAd(this.ctx);
		iAd.setAdUnitId(adid);
		iAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				L.debug("onAdLoaded");
				L.toast(ctx, "Ad loaded successfully");
				// Loading is asynchronous, so the game state and the time gap are checked again
				// when the ad arrives.
				if(showAd && showWhenLoaded && !LocalStorage.isGameRunning() && AdsInterstitial.this.checkTimePassedAllowAd()){
					iAd.show();
					AdsInterstitial.lastTimeDisplayedAd = System.currentTimeMillis();
				}
			}

			public void onAdFailedToLoad(int error) {
				String error_message;
				error_message = String.format("Failed to load add : " + error);
				L.toast(ctx, error_message);
			}
		});

		// Gender stays 0 for an empty stored value. "female" maps to female, and any other
		// non-empty value maps to male. getGender must not return null.
		int gender = 0;
		String userGender = LocalStorage.getGender();
		if(userGender.equals("female")){
			gender = AdRequest.GENDER_FEMALE;
		}else if(!userGender.isEmpty()){
			gender = AdRequest.GENDER_MALE;
		}
		
		
		// hashed id of the test device
		String hashedDeviceId = "YOUR_TEST_DEVICE_ID";
		AdRequest adRequest = new AdRequest.Builder()
		.addTestDevice(hashedDeviceId)
		.setGender(gender)
		.build();

		
		iAd.loadAd(adRequest);
		
		
	}
}
