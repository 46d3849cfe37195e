package com.jalsavan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;

import com.jalsavan.dbutil.DB_NotificationDataSource;

/**
 * Receives the delete intent of a shown notification (PushBroadcastReceiver.getDeleteIntent)
 * and removes the stored notification of that game, so it is not shown again on reload.
 */
public class DeleteNotificationsBroadcastReceiver extends BroadcastReceiver {

    public static final String ACTION_NOTIFICATION_CANCELLED = "notification_cancelled";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || !ACTION_NOTIFICATION_CANCELLED.equals(intent.getAction())) {
            return;
        }

        int id = intent.getIntExtra("id", -1);
        L.debug("notification cancelled " + id);
        if (id == -1) {
            return;
        }

        DB_NotificationDataSource dbNotification = new DB_NotificationDataSource(context.getApplicationContext());
        try {
            dbNotification.open();
            dbNotification.deleteNotification(id);
        } catch (SQLException e) {
            L.debug(e.toString());
        } finally {
            dbNotification.close();
        }
    }
}
