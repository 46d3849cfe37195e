/* Stand-in for AdMob's AdListener (pre-v20 API): the ad callbacks the app overrides, empty by default. */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
