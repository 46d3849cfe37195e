/* Stand-in for OneSignal 3.x's OneSignal: there is no push service. It keeps the opened handler that init()
 * registers and lets the host deliver an opened notification to it with handleNotificationOpen(JSONObject
 * additionalData), as the SDK does when the user taps one, and keeps the tags the app sends (getSentTags() reads them
 * back); the display, consent and subscription calls only log. */
package com.onesignal;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

public final class OneSignal {

    private static final String TAG = "OneSignalStandIn";

    public enum OSInFocusDisplayOption {
        None, InAppAlert, Notification
    }

    public interface NotificationOpenedHandler {
        void notificationOpened(OSNotificationOpenResult result);
    }

    private static final Map<String, String> tags = new HashMap<String, String>();
    private static NotificationOpenedHandler openedHandler;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private NotificationOpenedHandler handler;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                openedHandler = handler;
            }
            Log.d(TAG, "init (stand-in, no push service)");
        }
    }

    public static void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
    }

    public static void setRequiresUserPrivacyConsent(boolean required) {
    }

    public static void provideUserConsent(boolean consent) {
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
    }

    public static synchronized Map<String, String> getSentTags() {
        return new HashMap<String, String>(tags);
    }

    public static void setSubscription(boolean enable) {
        Log.d(TAG, "subscription " + enable);
    }
    /** Hands a notification the user opened to the registered NotificationOpenedHandler, on the calling thread.
     *  Returns false when no handler is registered (init() not called). */
    public static boolean handleNotificationOpen(JSONObject additionalData) {
        NotificationOpenedHandler handler;
        synchronized (OneSignal.class) {
            handler = openedHandler;
        }
        if (handler == null) {
            Log.w(TAG, "notification opened, but no NotificationOpenedHandler is registered");
            return false;
        }
        handler.notificationOpened(new OSNotificationOpenResult(
                new OSNotification(new OSNotificationPayload(additionalData))));
        return true;
    }
}
