/* Stand-in for OneSignal 3.x's OSNotificationReceivedResult: what NotificationExtenderService.onNotificationProcessing
 * gets. */
package com.onesignal;

public class OSNotificationReceivedResult {

    public OSNotificationPayload payload;

    public OSNotificationReceivedResult(OSNotificationPayload payload) {
        this.payload = payload;
    }
}
