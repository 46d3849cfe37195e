/* Stand-in for the Facebook SDK's LoginManager. There is no Facebook sign-in here: it signs in the ONE local identity
 * named by the Java system property facebook.id (its token is facebook.token, or "local-token-<id>" when unset; the
 * rest of the profile is read by GraphRequest). logInWithReadPermissions sets the current AccessToken and posts
 * onSuccess(LoginResult) to the main thread; with no facebook.id it posts onError("no local Facebook identity").
 * logOut() clears the current AccessToken. */
package com.facebook.login;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.Collection;

public class LoginManager {

    private static final String TAG = "FacebookStandIn";
    private static final LoginManager INSTANCE = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return INSTANCE;
    }

    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final FacebookCallback<LoginResult> target = callback;
        final String id = System.getProperty("facebook.id");
        Runnable report;
        if (id == null || id.trim().isEmpty()) {
            Log.d(TAG, "sign-in: no local Facebook identity (facebook.id unset)");
            report = new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onError(new FacebookException("no local Facebook identity"));
                    }
                }
            };
        } else {
            String token = System.getProperty("facebook.token");
            if (token == null || token.isEmpty()) {
                token = "local-token-" + id.trim();
            }
            final AccessToken accessToken = new AccessToken(token, id.trim());
            AccessToken.setCurrentAccessToken(accessToken);
            Log.d(TAG, "sign-in: local identity " + accessToken.getUserId() + " permissions " + permissions);
            report = new Runnable() {
                @Override
                public void run() {
                    if (target != null) {
                        target.onSuccess(new LoginResult(accessToken));
                    }
                }
            };
        }
        new Handler(Looper.getMainLooper()).post(report);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }
}
