/* Stand-in for AdMob's AdView (pre-v20 API): a banner view that never gets an ad (see BaseAdView). */
package com.google.android.gms.ads;

import android.content.Context;

public final class AdView extends BaseAdView {

    public AdView(Context context) {
        super(context);
    }
}
