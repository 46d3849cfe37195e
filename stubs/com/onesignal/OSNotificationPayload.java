/* Stand-in for OneSignal 3.x's OSNotificationPayload: the notification's custom data (additionalData). */
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationPayload {

    public JSONObject additionalData;

    public OSNotificationPayload(JSONObject additionalData) {
        this.additionalData = additionalData;
    }
}
