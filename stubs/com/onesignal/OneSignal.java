/* Stand-in for OneSignal 3.x's OneSignal: there is no push service. It keeps what the app sets (the opened handler,
 * in-focus display option, privacy consent, subscription, and the tags in a static map) and lets the host deliver an
 * opened notification to the registered handler with handleNotificationOpen(JSONObject additionalData), as the SDK
 * does when the user taps one. Host/test read-backs: getSentTags(), isSubscribed(), userProvidedPrivacyConsent(),
 * requiresUserPrivacyConsent(), getInFocusDisplaying(). Tags are kept whatever the consent state. */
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
    private static OSInFocusDisplayOption inFocusDisplaying = OSInFocusDisplayOption.InAppAlert;
    private static boolean requiresConsent;
    private static boolean consentGiven;
    private static boolean subscribed = true;

    private OneSignal() {
    }

    public static Builder startInit(Context context) {
        return new Builder();
    }

    public static final class Builder {

        private NotificationOpenedHandler handler;
        private OSInFocusDisplayOption displayOption;

        private Builder() {
        }

        public Builder setNotificationOpenedHandler(NotificationOpenedHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder inFocusDisplaying(OSInFocusDisplayOption displayOption) {
            this.displayOption = displayOption;
            return this;
        }

        public Builder unsubscribeWhenNotificationsAreDisabled(boolean set) {
            return this;
        }

        public void init() {
            synchronized (OneSignal.class) {
                openedHandler = handler;
                if (displayOption != null) {
                    inFocusDisplaying = displayOption;
                }
            }
            Log.d(TAG, "init (stand-in, no push service)");
        }
    }

    public static synchronized void setInFocusDisplaying(OSInFocusDisplayOption displayOption) {
        inFocusDisplaying = displayOption;
    }

    public static synchronized OSInFocusDisplayOption getInFocusDisplaying() {
        return inFocusDisplaying;
    }

    public static synchronized void setRequiresUserPrivacyConsent(boolean required) {
        requiresConsent = required;
    }

    public static synchronized boolean requiresUserPrivacyConsent() {
        return requiresConsent;
    }

    public static synchronized void provideUserConsent(boolean consent) {
        consentGiven = consent;
    }

    public static synchronized boolean userProvidedPrivacyConsent() {
        return consentGiven;
    }

    public static synchronized void sendTag(String key, String value) {
        tags.put(key, value);
        Log.d(TAG, "tag " + key + "=" + value);
    }

    public static synchronized void deleteTag(String key) {
        tags.remove(key);
    }

    public static synchronized Map<String, String> getSentTags() {
        return new HashMap<String, String>(tags);
    }

    public static synchronized void setSubscription(boolean enable) {
        subscribed = enable;
    }

    public static synchronized boolean isSubscribed() {
        return subscribed;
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
