package com.welvanex.SportsTrekker;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.core.CrashlyticsCore;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.welvanex.SportsTrekker.manager.AccountManager;
import com.welvanex.SportsTrekker.manager.EventSystem;
import com.welvanex.SportsTrekker.manager.FirebaseManager;
import com.welvanex.SportsTrekker.manager.MediaPlayerManager;
import com.welvanex.SportsTrekker.manager.NotificationManager;
import com.welvanex.SportsTrekker.manager.PreferencesManager;
import com.welvanex.SportsTrekker.manager.ServerConfigManager;
import com.welvanex.SportsTrekker.util.AppLog;
import com.welvanex.SportsTrekker.util.AppsFlyerUtil;

import io.branch.referral.Branch;
import io.fabric.sdk.android.Fabric;

/**
 * Application class. It sets up third-party SDKs and the singleton managers once per process,
 * before any activity runs.
 */
public class WelvanexApp extends Application implements FacebookSdk.InitializeCallback {
    private static final String TAG = "WelvanexApp";

    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        // Release builds log errors only.
        AppLog.setLogLevel(BuildConfig.DEBUG ?
                Log.VERBOSE :
                Log.ERROR);
        AppLog.d(TAG, "(onCreate) called");

        //region Install Third-Party Libraries
        // Initialise Facebook SDK.
        FacebookSdk.sdkInitialize(this, this);

        // Returning users and installation of our application.
        AppEventsLogger.activateApp(this);

        // Initialise Branch.io.
        Branch.getAutoInstance(this);

        // Initialise Fabric Crashlytics Report to Firebase.
        CrashlyticsCore crashCore = new CrashlyticsCore.Builder()
                .disabled(BuildConfig.DEBUG)
                .build();

        // Crash reporting is disabled in debug builds, so only release crashes are sent.
        Fabric.with(this, new Crashlytics.Builder().core(crashCore).build());
        //endregion

        //region Initialize Tracker
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
        mTracker = analytics.newTracker(R.xml.app_tracker);

        // Enable auto activity tracking.
        mTracker.enableAutoActivityTracking(true);
        //endregion

        // Initialise classes that are subscribers (Singletons).
        PreferencesManager.initialize(this);
        // These managers are set up before the AppsFlyer block, because
        // AccountManager.getInstance() below depends on AccountManager.initialize having run.
        ServerConfigManager.initialize();
        AccountManager.initialize(this);
        EventSystem.initialize();
        FirebaseManager.initialize(this);
        NotificationManager.initialize(this);
        MediaPlayerManager.initialize(this);

        //region AppsFlyer
        // Initialize AppsFlyer.
        AppsFlyerUtil.initialize(this);

        // Handle returning user differently than new user.
        AccountManager accountManager = AccountManager.getInstance();
        // Only logged-in users get their id and e-mail attached before tracking starts. Everyone
        // else is tracked without a user id.
        if (accountManager != null && accountManager.isLoggedIn()) {
            // Update user id.
            AppsFlyerUtil.setUserId(accountManager.getProfile().getId());

            // Update user e-mail.
            String email = accountManager.getProfile().getEmail();
            // The e-mail can be null. AccountActivity treats a null e-mail as having no Welvanex
            // account.
            if (email != null) {
                AppsFlyerUtil.setUserEmails(email);
            }
        }

        // Start tracking using AppsFlyer.
        AppsFlyerUtil.startTracking(this);
        //endregion
    }
    /**
     * When using multidex dex files, attach the base context.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // MultiDex must be installed here, before onCreate, so classes in secondary dex files can
        // load when the SDKs initialise.
        MultiDex.install(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        AppLog.w(TAG, "(onLowMemory) Application is running low on memory!");
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    // region Facebook SDk - Callbacks

    @Override
    public void onInitialized() {
        AppLog.w(TAG, "(onInitialized) Facebook Sdk was initialized.");
    }
    // endregion


    public Tracker getTracker() {
        // Null until onCreate has run.
        return mTracker;
    }

}
