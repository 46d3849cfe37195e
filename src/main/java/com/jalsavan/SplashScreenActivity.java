/*
 * Runs the app's startup sequence as a chain of API calls whose results all come back through
 * onTaskCompleted, which branches on the request code. onCreate asks for the API directory. That
 * reply either shows a forced upgrade dialog or, after a delay, opens language setup, checks a
 * stored login, or opens the account screen. A successful login check stores user data, passes it
 * to Freshchat and loads groups, then games, and finally opens the terms screen or the games
 * screen. The visible flag, set and cleared by the lifecycle methods, decides whether a failed
 * reply shows the no-internet dialog.
 */
package com.jalsavan;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.badoo.mobile.util.WeakHandler;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatUser;
import com.freshchat.consumer.sdk.exception.MethodNotAllowedException;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.jalsavan.util.CustomAlertDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class SplashScreenActivity extends Activity implements AsyncApiCallOnTaskCompleted {
    /**
     * Delay in milliseconds before routing after the directory reply; the directory branch sets it
     * to 0 when a login is stored, so returning users skip the 2000 ms wait.
     */
    private int SPLASH_TIME_OUT = 2000;

    /**
     * Request codes handed to AsyncApiCall and returned as `what` to onTaskCompleted, which
     * compares against them; they must stay distinct or replies would reach the wrong branch.
     */
    private int CHECK_INTERNET = 0;
    private int CHECK_LOGIN = 1;
    private int LOAD_GAMES = 2;
    private int CHECK_APIDIRECTORY = 3;
    private int LOAD_MYGROUPS = 4;
    private int JOIN_GROUP = 5;
    private int GET_INITIAL_PARAMETERS = 7;

    /**
     * True from onStart/onResume until onStop, so a reply that fails while the screen is hidden
     * shows no dialog.
     */
    private boolean visible = false;

    private FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Holds the delayed routing Runnable posted in the directory branch; onDestroy clears it.
     */
    private WeakHandler splashHandler = new WeakHandler();

    @Override
    protected void attachBaseContext(Context newBase) {
        // Applies the stored locale before any resources load, so the splash layout is already in
        // the user's language.
        super.attachBaseContext(MyContextWrapper.wrap(newBase, new Locale(LocalStorage.getLocale())));
    }

    @Override
    protected void onStart() {
        super.onStart();
        GoogleAnalytics.getInstance(this).reportActivityStart(this);
        visible = true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Replaces the stored intent so later getIntent calls see the newest launch instead of the
        // first.
        setIntent(intent);
    }

    @Override
    protected void onStop() {
        super.onStop();
        visible = false;
        GoogleAnalytics.getInstance(this).reportActivityStop(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops a still-pending routing Runnable so it cannot start activities or API calls after
        // this screen is gone.
        splashHandler.removeCallbacksAndMessages(null);
        Tools.unbindDrawables(findViewById(R.id.splash_root));
        System.gc();
    }

    @Override
    protected void onResume() {
        super.onResume();
        visible = true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splashscreen);

        // Obtain the FirebaseAnalytics instance.
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        mFirebaseAnalytics.setCurrentScreen(this, "SplashScreen", null);

        // First link of the chain; its reply arrives with what == CHECK_APIDIRECTORY.
        new AsyncApiCall(CHECK_APIDIRECTORY,this,false).execute(new String[]{WebApi.getApiDirectory()});
    }


    /**
     * Passes the games reply on as a raw JSON string, then finishes so Back does not return to the
     * splash.
     */
    private void startGamesActivity(String json) {
        Intent intent = new Intent(getApplicationContext(), SS3GamesUpdatedActivity.class);
        intent.putExtra("splash",1);
        intent.putExtra("games", json);

        startActivity(intent);
        finish();
    }

    private void startAccountActivity() {
        Intent intent = new Intent(this, SS0AccountActivity.class);
        startActivity(intent);
        finish();
    }

    @Override
    public void onTaskCompleted(int what, Bundle params, String json) {

    }

    @Override
    public void onTaskCompleted(final int what, String response) {
        // A null result stands for an unusable reply and falls through to the no-internet branch
        // at the end.
        final JSONObject json = WebInterface.validateJSON(this, response);
        if (json != null) {
            if (what == CHECK_LOGIN) {
                // A missing loginSuccess counts as "0", so the stored data is cleared and the user
                // must sign in again.
                if (json.optString("loginSuccess", "0").equals("0")) {
                    LocalStorage.clear();
                    startAccountActivity();
                } else {
                    LocalStorage.setGender(json.optString("gender", "m"));
                    LocalStorage.setIsProUser(json.optInt("isPro", 0));
                    LocalStorage.setTournamentMode(json.optInt("tournamentMode", 0));
                    // Absent or 0 showTerms marks terms as accepted; the games branch reads this
                    // flag later.
                    if (json.optInt("showTerms", 0) == 0)
                        LocalStorage.setOptInTerms();

                    Ads.setStorageParameter(json);

                    // pass the current user data on to FreshChat
                    FreshchatUser freshchatUser = Freshchat.getInstance(getApplicationContext()).getUser();
                    freshchatUser.setFirstName(json.optString("username", ""));
                    // A MethodNotAllowedException is only printed, so a Freshchat failure does not
                    // stop the startup chain.
                    try{Freshchat.getInstance(getApplicationContext()).setUser(freshchatUser);} catch (MethodNotAllowedException e) {e.printStackTrace();}

                    Map<String, String> userMeta = new HashMap<>();
                    userMeta.put("userId",json.optString("userId", ""));
                    userMeta.put("userType",LocalStorage.getType());
                    // Reads the isPro value stored above, so isPro 1 gives "pro" and anything else
                    // "not-pro".
                    userMeta.put("pro",LocalStorage.getIsProUser()==1? "pro" : "not-pro" );

                    try{Freshchat.getInstance(getApplicationContext()).setUserProperties(userMeta);} catch (MethodNotAllowedException e) {e.printStackTrace();}

                    new AsyncApiCall(LOAD_MYGROUPS,this,false).execute(new String[]{WebApi.getMyGroups()});
                }
            } else if (what == LOAD_MYGROUPS) {
                L.debug("active group "+json.toString());

                // The same groups array feeds both the cache and the categories; groupIdActive
                // defaults to 0 when absent.
                Cache.cacheGroups(json.optJSONArray("groups"));

                Categories.createCategories(json.optJSONArray("groups"),  false, getApplicationContext());
                LocalStorage.setActiveGroup(json.optInt("groupIdActive", 0));

                new AsyncApiCall(LOAD_GAMES, this, false).execute(new String[]{WebApi.getGames()});

            }
            else if (what == LOAD_GAMES) {
                // Uses the flag set from showTerms; without it the personal screen opens first,
                // carrying ss3 as the destination to reach afterwards.
                if(!LocalStorage.getOptInTerms())// terms not accepted yet: show them first
                {
                    Bundle bundle = new Bundle();
                    bundle.putString("destination", ActivityLoader.ss3);
                    ActivityLoader.load(SplashScreenActivity.this, ActivityLoader.ss17Personal, bundle);
                }
                else
                {
                    startGamesActivity(json.toString());
                }
            }
           else if (what == CHECK_APIDIRECTORY) {
                // Stores the directory and the initial parameters before branching, so both are
                // saved even when an upgrade is required.
                WebApi.setApiDirectory(json);
                LocalStorage.setPrefsInitialParameters(json);

                // outdated app version: ask the user to upgrade
                if (json.optInt("needToUpgrade", 0) == 1){
                    final String url = json.optString("reviewLink","");
                    String txt = json.optString("msgReview","");
                    final CustomAlertDialog alert = new CustomAlertDialog(this);
                    alert.setText(txt);
                    alert.setCancelable(false);
                    alert.setYes(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Sounds.buttonClick();
                            alert.dismiss();
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(intent);
                        }
                    });
                    alert.setNo(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Sounds.buttonClick();
                            alert.dismiss();
                            finish();
                        }
                    });

                    // Showing a dialog on an activity that is already finishing can fail because
                    // its window is going away.
                    if (!isFinishing()) alert.show();
                } else {
                    // For example, with a stored login the routing runs at once (0 ms); otherwise
                    // it waits 2000 ms.
                    if ( LocalStorage.getUserLogin()) {
                        SPLASH_TIME_OUT = 0;
                    }

                    splashHandler.postDelayed(new Runnable() {

                        @Override
                        public void run() {

                            L.debug("JalsaVan", new LocalStorage().toString());

                            // Checks run in order: unfinished language setup first, then a stored
                            // login, else the account screen.
                            if(!LocalStorage.getInitialLanguageSetupDone())
                            {
                                ActivityLoader.load(SplashScreenActivity.this, ActivityLoader.press0);
                            }
                            else if (LocalStorage.getUserLogin()) {
                                // Only the type "email" uses the email check; any other type uses
                                // the Facebook check, and both reply as CHECK_LOGIN.
                                if (LocalStorage.getType().equals("email")) {
                                    new AsyncApiCall(CHECK_LOGIN, SplashScreenActivity.this, false).execute(new String[]{WebApi.checkCachedLoginDataValidEmail(SplashScreenActivity.this)});
                                } else {
                                    new AsyncApiCall(CHECK_LOGIN, SplashScreenActivity.this, false).execute(new String[]{WebApi.checkCachedLoginValidFacebook(SplashScreenActivity.this)});
                                }
                            } else {
                                startAccountActivity();
                            }
                        }
                    }, SPLASH_TIME_OUT);
                }
            }
            else if (what == JOIN_GROUP) {
                L.debug(json.toString());
            }
        } else {
            // no valid response: show the no-internet dialog while the screen is visible
            if(visible)
            {
                new NoInternetDialogClose(this)
                {
                };
            }
        }
    }
}
