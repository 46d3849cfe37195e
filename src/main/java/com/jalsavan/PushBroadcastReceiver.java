/*
 * Turns push payloads into local notifications and in-app broadcasts, and replays stored ones.
 * prepareJsonForNotification parses a JSON payload, fills defaults and passes everything to
 * notify. notify uses the type key to pick a target activity and an optional local broadcast. It
 * posts a notification on the "jalsavan" channel only when an intent was chosen and show is true.
 * The reload methods send rows from the notification database through the same notify path with
 * vibration and broadcasts off, then empty the table. Active chat, active game and the
 * notification setting are read from LocalStorage, so results depend on which screen is currently
 * open.
 */
package com.jalsavan;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.util.SparseIntArray;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.jalsavan.dbutil.DB_NotificationDataSource;
import com.jalsavan.dbutil.DB_Notifications;

import java.util.List;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.json.JSONException;
import org.json.JSONObject;

public class PushBroadcastReceiver{

    /**
     * Payload keys and values of the type key; notify compares type with String.equals, so
     * matching is exact and case-sensitive, and "dL" must arrive with that capitalisation.
     */
    public final static String TYPE_KEY             = "t";
    public final static String TYPE_VALUE_GAME      = "game";
    public final static String TYPE_VALUE_CHAT      = "chat";
    public final static String TYPE_VALUE_ADM       = "adm";
    public final static String TYPE_VALUE_ADR       = "adr";
    public final static String TYPE_VALUE_DL        = "dL";

    public final static String GAME_ID_KEY          = "g";
    public final static String GROUP_KEY            = "group";
    public final static String OPPONENT_USERNAME_KEY = "o";
    public final static String ALERT_KEY = "alert";
    public final static String LINK_KEY = "link";
    public final static String BADGE_KEY = "badge";

    public final static String L_KEY = "l";
    public final static String S_KEY = "s";
    /**
     * Same key as GAME_ID_KEY, so the deep-link g parameter is the game id; the two differ only in
     * default, "1" for the game and empty for g.
     */
    public final static String G_KEY = "g";
    public final static String CAMPAIGNNAME_KEY = "campaignName";

    public final static String PUSH_HASH_KEY        = "";

    // Local broadcast values
    public static final String GAME_EVENT = "gameEvent";
    public static final String CHAT_EVENT = "chatEvent";



    /**
     * Requires t and alert. If either is missing, getString throws, the exception is only printed,
     * and nothing is shown or broadcast. Other fields fall back to defaults, vibration follows the
     * user's notification setting, and broadcasting is always on.
     */
    public static void prepareJsonForNotification(Context applicationContext, JSONObject json, Boolean show)
    {
        try {

            String type = json.getString(TYPE_KEY);
            String game = json.optString(GAME_ID_KEY,"1");
            int group = json.optInt(GROUP_KEY,1);
            String opponent = json.optString(OPPONENT_USERNAME_KEY,"guestplayer");
            String alert = json.getString(ALERT_KEY);
            String link = json.optString(LINK_KEY, "empty");

            String l = json.optString(L_KEY, "");
            String s = json.optString(S_KEY, "");
            String g = json.optString(G_KEY, "");
            String campaignName = json.optString(CAMPAIGNNAME_KEY, "");

            int badge = json.optInt(BADGE_KEY,0);

            String[] deepLinkParams = new String[]{l, s, g, campaignName};

            // Present but empty values are replaced here. An empty g becomes "0", while an absent
            // g has already become "1" through optString. An empty opponent becomes "guestplayer"
            // and an empty link becomes "empty".
            notify(  applicationContext,
                    type ,
                    game != null && game.length() != 0 ? game : "0",
                    group,
                    opponent != null && opponent.length() != 0 ? opponent :"guestplayer",
                    alert,
                    link != null && link.length() != 0 ? link: "empty",
                    deepLinkParams,
                    badge,
                    LocalStorage.getEnabledNotifications(),
                    true, show);

        }
        catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Dispatches on type: it chooses the activity intent and any local broadcast, and posts a
     * notification only when show is true and an intent was set. vibrate drives both the channel
     * and the notification's sound and vibration. broadcast gates every LocalBroadcastManager
     * send.
     */
    private static void notify(  Context applicationContext,
                                         String type,
                                         String game,
                                         int group,
                                         String opponent,
                                         String alert,
                                         String link,
                                         String[] deepLinkParams,
                                         int badge,
                                         Boolean vibrate,
                                         Boolean broadcast,
                                         Boolean show ) {

        Intent intent = null;
        L.debug("JalsaVan", "notification options: " + type);

        NotificationManager mNotificationManager = (NotificationManager) applicationContext.getSystemService(Context.NOTIFICATION_SERVICE);

        final int importance = NotificationManager.IMPORTANCE_DEFAULT;

        // Channels exist only from API 26, and the id "jalsavan" must match setChannelId below.
        // Once a channel with this id exists, creating it again updates only its name and
        // description, so its vibration setting stays as first created.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel mChannel = new NotificationChannel("jalsavan", "jalsavan", importance);
            mChannel.setDescription("jalsavan");
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});

            if (vibrate) {
                mChannel.enableVibration(true);
            }
            if (!vibrate) {
                mChannel.enableVibration(false);
            }

            mNotificationManager.createNotificationChannel(mChannel);
        }

        // If this opponent's chat is not the one in front, the chat screen is opened with
        // opponent, game and group. Otherwise the open chat gets CHAT_EVENT, and with the intent
        // left null no notification appears.
        if ( type.equals(TYPE_VALUE_CHAT) ) {

            intent = null;
            L.debug("notification user: " + opponent);
            L.debug("notification gameid: " + game );
            L.debug("notification group: " + group);

            if ( !opponent.equals(LocalStorage.getActiveChat()) ) {
                intent = new Intent(applicationContext, SS9ChatActivity.class);
                intent.putExtra("opponentUsername", opponent);
                intent.putExtra("gameId", game);
                intent.putExtra("group", group);
            }
            else {
                // chat is open: broadcast to its listener instead
                Intent chatIntent = new Intent(CHAT_EVENT);
                // save the data
                chatIntent.putExtra("gameId", game);
                chatIntent.putExtra("opponent", opponent);
                chatIntent.putExtra("group", group);

                if (broadcast) {

                    LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(chatIntent);
                    L.debug("send chat broadcast");
                }
            }
        }
        else if ( type.equals(TYPE_VALUE_GAME) ) {

            // reset game button
            LocalStorage.killTime("prefs_games_TimeMillis");

            intent = null;

            // When this game is already the active one, the intent stays null and no notification
            // is raised, but GAME_EVENT below is still sent to listeners.
            if(!(game.equals(LocalStorage.getActiveGame()))) {
                intent = new Intent(applicationContext, SS6RunningGameActivity.class);
                intent.putExtra("gameId", game);
                intent.putExtra("group", group);
            }

            // broadcast to listeners, for example the game screen
            Intent gameIntent = new Intent(GAME_EVENT);
            // save the data
            gameIntent.putExtra("gameId", game);
            gameIntent.putExtra("group", group);

            if (broadcast) {

                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(gameIntent);
                L.debug("send game broadcast");
            }

        }
        else if (type.equals(TYPE_VALUE_ADM)) {

           // Administrative message: the games list screen is told to show alert in its message
           // box, and the review box is switched off. The same extras go out as GAME_EVENT.
           intent = new Intent(applicationContext, SS3GamesUpdatedActivity.class);
           intent.putExtra("showMsgBox", 1);
           intent.putExtra("msg", alert);
           intent.putExtra("showMsgReviewBox", 0);
           intent.putExtra("msgReview", "");
           intent.putExtra("reviewLink", "");

            Intent gameIntent = new Intent(GAME_EVENT);
            // save the data
            gameIntent.putExtra("showMsgBox", 1);
            gameIntent.putExtra("msg", alert);
            gameIntent.putExtra("showMsgReviewBox", 0);
            gameIntent.putExtra("msgReview", "");
            gameIntent.putExtra("reviewLink", "");

             if (broadcast) {
                  LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(gameIntent);
                 L.debug("send adm broadcast");
             }

        } else if (type.equals(TYPE_VALUE_ADR)) {
              // review message

            intent = new Intent(applicationContext, SS3GamesUpdatedActivity.class);
            // Review request: mirrors the adm branch, but fills the review box with alert and
            // link, where link is the string "empty" when the payload had none.
            intent.putExtra("showMsgBox", 0);
            intent.putExtra("msg", "");
            intent.putExtra("showMsgReviewBox", 1);
            intent.putExtra("msgReview", alert);
            intent.putExtra("reviewLink", link);

            Intent gameIntent = new Intent(GAME_EVENT);
            // save the data
            gameIntent.putExtra("showMsgBox", 0);
            gameIntent.putExtra("msg", "");
            gameIntent.putExtra("showMsgReviewBox", 1);
            gameIntent.putExtra("msgReview", alert);
            gameIntent.putExtra("reviewLink", link);

            if (broadcast) {
                LocalBroadcastManager.getInstance(applicationContext).sendBroadcast(gameIntent);
                L.debug("send adr broadcast");
            }

        } else if (type.equals(TYPE_VALUE_DL)) {
            // deep link

            if(deepLinkParams.length != 4) {
                // Exactly four params are required. Both reload methods pass an empty array, so a
                // stored dL row never produces a notification.
                intent = null;
            } else {
                String l = deepLinkParams[0];
                String s = deepLinkParams[1];
                String g = deepLinkParams[2];
                String campaignName = deepLinkParams[3];
                intent = new Intent(applicationContext, SS3GamesUpdatedActivity.class);

                // Deep-link extras are added only when all four values are non-empty. If any is
                // empty, the games list still opens, just without isDeepLink.
                if(!l.isEmpty() && !s.isEmpty() && !g.isEmpty() && !campaignName.isEmpty()) {
                    intent.putExtra("isDeepLink", 1);
                    intent.putExtra("l", l);
                    intent.putExtra("s", s);
                    intent.putExtra("g", g);
                    intent.putExtra("campaignName", campaignName);
                }
            }

        } else if (type.equals(TYPE_VALUE_CHAT)) {
            // nothing to do
        }
        else {
            // Any other type resets the same games timer as the game branch and opens the games
            // list.
            LocalStorage.killTime("prefs_games_TimeMillis");
            intent = new Intent(applicationContext, SS3GamesUpdatedActivity.class);
        }


        // a null intent means there is nothing to open, so no notification is shown
        if (show && intent != null) {
            // NEW_TASK is needed to start an activity from a non-activity context. CLEAR_TOP drops
            // activities above an existing instance of the target.
            intent.setFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A unique action makes each intent differ under Intent.filterEquals. This keeps
            // pushes that share a request code from resolving to the same PendingIntent.
            intent.setAction(Long.toString(System.currentTimeMillis()));

            Uri soundUri = Uri.parse("android.resource://" + applicationContext.getPackageName() + "/" + R.raw.notification_sound);

            // The notification id is the numeric game id: game "42" gives 42, so a later push for
            // game 42 replaces the one shown. An empty game, which can only come from stored rows,
            // uses the clock truncated to int. A non-numeric game makes parseInt throw.
            int id = game.equals("") ? (int) System.currentTimeMillis() : Integer.parseInt(game) ;

            // The id doubles as request code here and in getDeleteIntent. The two do not collide,
            // because one is an activity PendingIntent and the other a broadcast.
            PendingIntent pendingIntentOpen = PendingIntent.getActivity(applicationContext, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);

            NotificationCompat.Builder notificationBuilder =
                    new NotificationCompat.Builder(applicationContext)
                            .setContentTitle(applicationContext.getResources().getString(R.string.app_name))
                            .setContentText(alert)
                            .setSmallIcon(R.drawable.icon_notification_android)
                            .setContentIntent(pendingIntentOpen)
                            .setAutoCancel(true)
                            .setStyle(new NotificationCompat.BigTextStyle().bigText(alert))
                            .setDeleteIntent(getDeleteIntent(applicationContext, id))
                            .setChannelId("jalsavan");

            // Sets the launcher badge to the payload's count, where 0 (the default) clears it.
            // During reloads each row applies its own badge, so the last row processed wins.
            ShortcutBadger.applyCount(applicationContext, badge);

            // Default vibration and the bundled sound apply only with vibration enabled; otherwise
            // no sound is set.
            if (vibrate) {
                notificationBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                notificationBuilder.setSound(soundUri);
            }

            Notification note = notificationBuilder.build();

            // A {0, 0} pattern means no wait and no vibration. From API 26 the channel's setting
            // governs instead.
            if (!vibrate) {
                note.vibrate = new long[]{0, 0};
            }

            mNotificationManager.notify(id, note);

            L.debug("create notification with " + game);
        }

    }

    // reload stored notifications for specific games
    public void reloadNotifications(Context _c, SparseIntArray _array) {

        // Re-posts only rows whose game parses to a key present in _array, without vibration or
        // broadcasts and with no deep-link params. Afterwards every row is deleted, skipped ones
        // included. Example: with keys {7}, rows for "7" reappear and a row for "8" is dropped
        // unshown.
        DB_NotificationDataSource dbNotification = new DB_NotificationDataSource(_c);
        dbNotification.open();
        List<DB_Notifications> notification;
        notification = dbNotification.getAllNotifications();

        Boolean vibrate = false;
        for (int i = 0; i < notification.size(); i++) {
            DB_Notifications db_notifications = notification.get(i);

            // The empty check must come first so parseInt never sees an empty game. Only the
            // array's keys are matched; its values are ignored.
            if( !db_notifications.getGame().equals("") && _array.indexOfKey( Integer.parseInt(db_notifications.getGame())) >= 0){

                notify(  _c,
                        db_notifications.getType(),
                        db_notifications.getGame(),
                        db_notifications.getGroup(),
                        db_notifications.getOpponent(),
                        db_notifications.getAlert(),
                        db_notifications.getLink(),
                        new String[]{},
                        db_notifications.getBadge(),
                        vibrate,
                        vibrate,
                        true);
            }
        }
        dbNotification.deleteAllNotification();
        dbNotification.close();
    }


    /**
     * Re-posts every stored row without vibration or broadcast, then empties the table, so each
     * row is replayed at most once.
     */
    public void reloadAllNotifications(Context _c) {

        DB_NotificationDataSource dbNotification = new DB_NotificationDataSource(_c);
        dbNotification.open();
        List<DB_Notifications> notification;

        notification = dbNotification.getAllNotifications();
        Boolean vibrate = false;

        for (int i = 0; i < notification.size(); i++) {
            DB_Notifications db_notifications = notification.get(i);

        notify(  _c,
                db_notifications.getType(),
                db_notifications.getGame(),
                db_notifications.getGroup(),
                db_notifications.getOpponent(),
                db_notifications.getAlert(),
                db_notifications.getLink(),
                new String[]{},
                db_notifications.getBadge(),
                vibrate,
                vibrate,
                true);
        }
        dbNotification.deleteAllNotification();
        dbNotification.close();
    }

    /**
     * Builds the broadcast sent when the user dismisses a notification. It carries the
     * notification id as extra "id" and also uses it as request code, so each id gets its own
     * PendingIntent.
     */
    protected static PendingIntent getDeleteIntent(Context context, int id) {
        Intent intent = new Intent(context, DeleteNotificationsBroadcastReceiver.class);
        intent.setAction("notification_cancelled");
        intent.putExtra("id", id);
        return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_CANCEL_CURRENT);
    }


    /**
     * Cancels notifications whose ids equal the stored rows' database ids. Rows are left in the
     * table, so a later reload can still re-post them.
     */
    public void dismissAllNotifications(Context _c) {

        NotificationManager notificationManager = (NotificationManager)_c.getSystemService(Context.NOTIFICATION_SERVICE);

        DB_NotificationDataSource dbNotification = new DB_NotificationDataSource(_c);
        dbNotification.open();
        List<DB_Notifications> notification = dbNotification.getAllNotifications();

            for (int i = 0; i < notification.size(); i++) {
            DB_Notifications db_notifications = notification.get(i);
            notificationManager.cancel((int) db_notifications.getId());
            }
        dbNotification.close();
     }


}
