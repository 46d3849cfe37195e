/* Stand-in for the Facebook SDK's GameRequestDialog. There is no Facebook app or service to send a game request
 * through: show() logs the request and posts onError("no Facebook app ...") to the registered callback on the main
 * thread; nothing is sent, so there is never a Result. */
package com.facebook.share.widget;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.model.GameRequestContent;

public class GameRequestDialog {

    private static final String TAG = "FacebookStandIn";

    private FacebookCallback<Result> callback;

    public GameRequestDialog(Activity activity) {
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<Result> callback) {
        this.callback = callback;
    }

    public void show(GameRequestContent content) {
        Log.d(TAG, "game request not sent (no Facebook app): to " + (content == null ? null : content.getTo()));
        final FacebookCallback<Result> target = callback;
        if (target != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    target.onError(new FacebookException("no Facebook app to send the game request"));
                }
            });
        }
    }

    public static final class Result {

        private final String requestId;

        Result(String requestId) {
            this.requestId = requestId;
        }

        public String getRequestId() {
            return requestId;
        }
    }
}
