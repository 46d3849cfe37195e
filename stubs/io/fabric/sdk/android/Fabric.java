/* Stand-in for Fabric (io.fabric.sdk.android.Fabric): with(...) only logs the kits; there is no crash reporting. */
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

public final class Fabric {

    private static final Fabric INSTANCE = new Fabric();

    private Fabric() {
    }

    public static Fabric with(Context context, Kit... kits) {
        Log.d("FabricStandIn", "with " + (kits == null ? 0 : kits.length) + " kit(s), no crash reporting");
        return INSTANCE;
    }
}
