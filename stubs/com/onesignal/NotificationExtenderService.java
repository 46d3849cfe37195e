/* Stand-in for OneSignal 3.x's NotificationExtenderService. There is no push service: the service delivers what it is
 * given. Start it with an Intent whose String extra "json_payload" (EXTRA_JSON_PAYLOAD) is a JSON object; that object
 * becomes payload.additionalData of an OSNotificationReceivedResult, onNotificationProcessing is called with it (on the
 * main thread, inside onStartCommand), and the service stops itself. A missing or malformed payload is logged and
 * dropped. When onNotificationProcessing returns false the real SDK would show its own notification; the stand-in
 * shows none (it logs that). */
package com.onesignal;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NotificationExtenderService extends Service {

    public static final String EXTRA_JSON_PAYLOAD = "json_payload";

    private static final String TAG = "OneSignalStandIn";

    protected abstract boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        try {
            String json = intent == null ? null : intent.getStringExtra(EXTRA_JSON_PAYLOAD);
            if (json == null) {
                Log.w(TAG, "started without a " + EXTRA_JSON_PAYLOAD + " extra: nothing to deliver");
            } else {
                JSONObject additionalData;
                try {
                    additionalData = new JSONObject(json);
                } catch (JSONException e) {
                    additionalData = null;
                    Log.w(TAG, "malformed " + EXTRA_JSON_PAYLOAD + ", dropped: " + e.getMessage());
                }
                if (additionalData != null) {
                    OSNotificationReceivedResult result =
                            new OSNotificationReceivedResult(new OSNotificationPayload(additionalData));
                    boolean handled = onNotificationProcessing(result);
                    if (!handled) {
                        Log.d(TAG, "not handled by the app; the stand-in displays no notification of its own");
                    }
                }
            }
        } finally {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
