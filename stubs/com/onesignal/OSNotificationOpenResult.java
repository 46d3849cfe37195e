/* Stand-in for OneSignal 3.x's OSNotificationOpenResult: what NotificationOpenedHandler.notificationOpened gets. */
package com.onesignal;

public class OSNotificationOpenResult {

    public OSNotification notification;

    public OSNotificationOpenResult(OSNotification notification) {
        this.notification = notification;
    }
}
