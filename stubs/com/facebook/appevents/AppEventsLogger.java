/* Stand-in for the Facebook SDK's AppEventsLogger: app events are only written to the log (android.util.Log);
 * nothing is sent anywhere. */
package com.facebook.appevents;

import android.app.Application;
import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    private static final String TAG = "FacebookStandIn";

    private AppEventsLogger() {
    }

    public static void activateApp(Application application) {
        Log.d(TAG, "activateApp");
    }

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String eventName) {
        Log.d(TAG, "app event: " + eventName);
    }
}
