/* Stand-in for AdMob's InterstitialAd (pre-v20 API). There is no ad service: loadAd posts
 * onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL) to the main thread, isLoaded() is always false and show() only logs. */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public final class InterstitialAd {

    private static final String TAG = "AdMobStandIn";

    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.d(TAG, "no interstitial loaded, nothing shown");
    }

    public void loadAd(AdRequest adRequest) {
        Log.d(TAG, "no ad service: interstitial " + adUnitId + " gets no fill");
        final AdListener target = adListener;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            });
        }
    }
}
