/* Stand-in for the Facebook SDK's FacebookSdk: the SDK is not served here. Initialising only records that it
 * happened and logs; there is no Facebook service behind it. */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

    static final String TAG = "FacebookStandIn";

    private static volatile boolean initialized;

    private FacebookSdk() {
    }

    public static void sdkInitialize(Context applicationContext) {
        if (!initialized) {
            Log.d(TAG, "sdkInitialize (stand-in, no Facebook service)");
        }
        initialized = true;
    }
}
