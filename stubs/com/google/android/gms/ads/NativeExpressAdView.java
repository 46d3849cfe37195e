/* Stand-in for AdMob's NativeExpressAdView (pre-v20 API): a native ad view that never gets an ad (see BaseAdView). */
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
