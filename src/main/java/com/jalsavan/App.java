/*
 * Runs once per process before any activity. It keeps the application context in a static field
 * for code without a Context, settles the UI language and builds the version string sent to the
 * backend. It then initialises analytics, Facebook, Freshchat, OneSignal push and Crashlytics. The
 * language must be stored before refreshVersion runs, because the version string embeds it.
 * Notifications opened by the user go to PushBroadcastReceiver unless a game is running.
 */
package com.jalsavan;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.multidex.MultiDex;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.freshchat.consumer.sdk.Freshchat;
import com.freshchat.consumer.sdk.FreshchatConfig;
import com.freshchat.consumer.sdk.j.af;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

import org.json.JSONObject;

public class App extends Application {
    private static FirebaseAnalytics mFirebaseAnalytics;

    /**
     * Returns null until onCreate has run.
     */
    public static Context getContextOfApplication() {
        return contextOfApplication;
    }

    public static Context contextOfApplication;
    public static String VERSION = "";
    public static int VERSION_ID=0;
    private static String PROPERTY_ID;
    public static final String TAG = "JalsaVan";
    public static boolean showSplash=true;

    /**
     * Builds VERSION from the versionBackend string, the package versionName and the backend
     * language, so versionName 2.1 with language de gives the prefix followed by 2.1-de; on lookup
     * failure the previous values stay.
     */
    public static void refreshVersion(Context context) {
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            PROPERTY_ID = context.getString(R.string.property_id);
            VERSION = context.getString(R.string.versionBackend) + pInfo.versionName + "-" + LocalStorage.getLanguageForBackend();
            VERSION_ID = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        L.debug("onCreate App");

        contextOfApplication = getApplicationContext();
        // "empty" is what LocalStorage reports when no locale was saved, so the device locale is
        // used only on first launch; later launches reapply the saved one through LocaleHelper.
        if (LocalStorage.getLocale().equals("empty")) {
            Locale current;
            // Android N added a locale list whose first entry is the preferred one; older versions
            // expose a single locale field.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                current = contextOfApplication.getResources().getConfiguration().getLocales().get(0);
            } else {
                current = contextOfApplication.getResources().getConfiguration().locale;
            }
            String language = current.getLanguage();
            // Only Greek, German and English are supported; a French device, for example, falls
            // back to en and the UK flag.
            if (!language.equals("el") && !language.equals("de") && !language.equals("en"))
                current = new Locale("en");
            LocalStorage.setLocale(current.getLanguage());
            LocalStorage.setLanguageForBackend(LocalStorage.getLocale());
            if (current.getLanguage().equals("el")) {
                LocalStorage.setLanguageForSpinner(R.drawable.language_el);
            } else if (current.getLanguage().equals("de")) {
                LocalStorage.setLanguageForSpinner(R.drawable.language_de);
            } else {
                LocalStorage.setLanguageForSpinner(R.drawable.language_uk);
            }
        } else {
            LocaleHelper.setLocale(this, LocalStorage.getLocale());
        }

        // Runs after the language is settled because VERSION includes LocalStorage's backend
        // language.
        refreshVersion(contextOfApplication);

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        FacebookSdk.sdkInitialize(getApplicationContext());
//        Facebook app events
        AppEventsLogger.activateApp(this);

        FreshchatConfig fc = new FreshchatConfig(
                "YOUR_FRESHCHAT_APP_ID",
                "YOUR_FRESHCHAT_APP_KEY");

        Freshchat.setImageLoader(af.aw(this));
        Freshchat.getInstance(getApplicationContext()).init(fc);

        // OneSignal Initialization
        OneSignal.startInit(this).setNotificationOpenedHandler(new OneSignalPushBroadcastOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();

        // This later call overrides the Notification option given to the builder, so notifications
        // arriving while the app is in front are not displayed.
        OneSignal.setInFocusDisplaying(OneSignal.OSInFocusDisplayOption.None);
        // With consent required and set to false, OneSignal holds back its work until consent is
        // provided through provideUserConsent.
        OneSignal.setRequiresUserPrivacyConsent(true);
        OneSignal.provideUserConsent(false);
        Fabric.with(this, new Crashlytics());

    }


    private class OneSignalPushBroadcastOpenedHandler implements OneSignal.NotificationOpenedHandler {


        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            try {
                JSONObject jsonObjectData = result.notification.payload.additionalData;
                // A notification opened while a game is running is dropped; any failure in reading
                // the payload is printed rather than thrown.
                if (!LocalStorage.isGameRunning())
                    PushBroadcastReceiver.prepareJsonForNotification(App.getContextOfApplication(), jsonObjectData, false);
            } catch (Exception exp) {
                exp.printStackTrace();
            }
        }
    }


    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Installed here because attachBaseContext runs before onCreate, so classes from secondary
        // dex files can be loaded once onCreate starts.
        MultiDex.install(this);
    }
}
