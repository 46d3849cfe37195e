/*
 * Intercepts incoming OneSignal notifications. The payload's extra data is saved to the
 * notification database under its game id, then shown through PushBroadcastReceiver's own builder
 * instead of the SDK's.
 */
package com.jalsavan;

import com.onesignal.NotificationExtenderService;
import com.onesignal.OSNotificationReceivedResult;
import com.jalsavan.dbutil.DB_NotificationDataSource;

import org.json.JSONObject;

public class NotificationExtender extends NotificationExtenderService {

  @Override
  protected boolean onNotificationProcessing(OSNotificationReceivedResult receivedResult) {
    // Read properties from result.
    JSONObject data = receivedResult.payload.additionalData;
    // Without extra data, returning false leaves display to the SDK as usual.
    if (data == null) return false;

    String strgameid = data.optString("g", "1");
    DB_NotificationDataSource dbNotification = new DB_NotificationDataSource(this.getApplicationContext());
    dbNotification.open();
    // A missing or empty g is stored under game 1; a non-numeric g makes parseInt throw.
    dbNotification.createNotification(Integer.parseInt(strgameid != null && strgameid.length() != 0 ? strgameid : "1"), data);
    dbNotification.close();
    // Return true to stop the notification from displaying.

    PushBroadcastReceiver.prepareJsonForNotification(App.getContextOfApplication(), data, true);
    return true;
  }
}
