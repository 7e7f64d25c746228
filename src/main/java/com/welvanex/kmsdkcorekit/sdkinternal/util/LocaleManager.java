/*
 * Process-wide singleton that keeps the app's chosen Locale. initialize must run before
 * getInstance, which otherwise throws. The constructor loads the saved locale from
 * PreferenceManager and applies it right away. setLocale saves the new locale, then applies it to
 * both the JVM default and the application resources.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.annotation.NonNull;

import java.util.Locale;

public class LocaleManager {

    private static LocaleManager gInstance;

    private Context mContext;
    private PreferenceManager mPrefManager;
    private Locale mLocale;

    public static void initialize(Context context) {
        // Later calls are ignored, even with a different context.
        if (gInstance == null) {
            gInstance = new LocaleManager(context);
        }
    }

    public static LocaleManager getInstance() {
        if (gInstance != null) {
            return gInstance;
        }
        else {
            throw new IllegalStateException("Manager has not been initialized yet!");
        }
    }

    private LocaleManager(Context context) {
        // The application context is kept so the singleton does not hold an Activity.
        mContext = context.getApplicationContext();
        mPrefManager = new PreferenceManager(context);
        mLocale = mPrefManager.getLocale();

        applyLocale();
    }

    public Locale getLocale() {
        // With no saved choice, the locale currently active in the resources is reported instead.
        return ((mLocale == null) ? getActiveLocale() : mLocale);
    }

    public void setLocale(@NonNull Locale locale) {
        mPrefManager.setLocale(locale);
        mPrefManager.commit();
        mLocale = locale;

        applyLocale();
    }

    public void applyLocale() {
        // Does nothing until a locale has been saved or set, leaving the system locale in place.
        if (mLocale != null) {
            Locale.setDefault(mLocale);

            Resources res = mContext.getResources();

            // The current configuration is copied so only the locale changes before
            // updateConfiguration.
            Configuration config = new Configuration(res.getConfiguration());
            config.locale = mLocale;

            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }

    private Locale getActiveLocale() {
        Locale locale = mContext.getResources().getConfiguration().locale;

        if (locale == null) {
            locale = Locale.getDefault();
        }

        return locale;
    }

}
