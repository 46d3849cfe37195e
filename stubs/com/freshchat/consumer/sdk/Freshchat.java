/* Stand-in for Freshchat's Freshchat (support chat and FAQ). There is no support service and no Freshchat screen:
 *  - showFAQs(Context) only counts and logs the request (read back with getFaqOpenCount());
 *  - the user and user properties are kept in memory (getUserProperties() reads them back); resetUser clears them;
 *    setUser / setUserProperties throw MethodNotAllowedException before init(config);
 *  - the unread count is held here (0 by default); setUnreadCount(Context, int) is the host's/test's way to change it:
 *    it also sends the local broadcast ACTION_MESSAGE_COUNT_CHANGED, as the SDK does; getUnreadCountAsync posts
 *    onResult(STATUS_SUCCESS, count) to the main thread (STATUS_ERROR, 0 before init). */
package com.freshchat.consumer.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;

import java.util.HashMap;
import java.util.Map;

public final class Freshchat {

    public static final String ACTION_MESSAGE_COUNT_CHANGED = "com.freshchat.consumer.sdk.MessageCountChanged";

    private static final String TAG = "FreshchatStandIn";

    private static Freshchat instance;
    private static FreshchatImageLoader imageLoader;
    private static int faqOpenCount;
    private static int unreadCount;

    private FreshchatConfig config;
    private FreshchatUser user = new FreshchatUser();
    private final Map<String, String> userProperties = new HashMap<String, String>();

    private Freshchat() {
    }

    public static synchronized Freshchat getInstance(Context context) {
        if (instance == null) {
            instance = new Freshchat();
        }
        return instance;
    }

    public static synchronized void setImageLoader(FreshchatImageLoader loader) {
        imageLoader = loader;
    }

    public synchronized void init(FreshchatConfig config) {
        this.config = config;
        Log.d(TAG, "init (stand-in, no support service)");
    }

    public synchronized FreshchatUser getUser() {
        return user;
    }

    public synchronized void setUser(FreshchatUser user) throws MethodNotAllowedException {
        checkInitialized("setUser");
        this.user = user != null ? user : new FreshchatUser();
    }

    public synchronized void setUserProperties(Map<String, String> properties) throws MethodNotAllowedException {
        checkInitialized("setUserProperties");
        if (properties != null) {
            userProperties.putAll(properties);
        }
    }

    public void getUnreadCountAsync(final UnreadCountCallback callback) {
        final boolean ready;
        final int count;
        synchronized (this) {
            ready = config != null;
            count = ready ? unreadCount : 0;
        }
        if (callback == null) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(ready ? FreshchatCallbackStatus.STATUS_SUCCESS : FreshchatCallbackStatus.STATUS_ERROR, count);
            }
        });
    }

    public static void showFAQs(Context context) {
        synchronized (Freshchat.class) {
            faqOpenCount++;
        }
        Log.d(TAG, "FAQ requested (no support service, nothing shown)");
    }

    public static synchronized int getFaqOpenCount() {
        return faqOpenCount;
    }

    public static void resetUser(Context context) {
        Freshchat freshchat = getInstance(context);
        synchronized (freshchat) {
            freshchat.user = new FreshchatUser();
            freshchat.userProperties.clear();
        }
    }

    public static void setUnreadCount(Context context, int count) {
        synchronized (Freshchat.class) {
            unreadCount = count;
        }
        LocalBroadcastManager.getInstance(context.getApplicationContext())
                .sendBroadcast(new Intent(ACTION_MESSAGE_COUNT_CHANGED));
    }

    private void checkInitialized(String method) throws MethodNotAllowedException {
        if (config == null) {
            throw new MethodNotAllowedException(method + " before Freshchat.init");
        }
    }
}
