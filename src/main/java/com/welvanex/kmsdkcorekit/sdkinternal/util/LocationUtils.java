/*
 * Works out a device country code, caches it in a static field and returns it uppercased. The
 * sources are tried in order: the network ISO, the SIM ISO, then the country of the configuration
 * locale, falling back to an empty string.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class LocationUtils {

    private static String mCountryCode;

    @NonNull
    public static String getCountryCode(Context context) {
        // An empty result counts as missing, so every call retries the lookup until a non-empty
        // code is found.
        if ((mCountryCode == null) || (mCountryCode.isEmpty())) {
            // Locale.US keeps uppercasing independent of the default locale; for example, "us"
            // becomes "US".
            mCountryCode = attemptGetCountryCode(context).toUpperCase(Locale.US);
        }

        return mCountryCode;
    }

    @NonNull
    private static String attemptGetCountryCode(Context context) {

        String countryCode;
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (tm == null) {
            countryCode = attemptGetCountryCodeFallback(context);
        }
        else {
            countryCode = tm.getNetworkCountryIso();

            if ((countryCode == null) || (countryCode.isEmpty())) {
                countryCode = tm.getSimCountryIso();
            }

            if ((countryCode == null) || (countryCode.isEmpty())) {
                countryCode = attemptGetCountryCodeFallback(context);
            }
        }

        return countryCode;
    }

    @NonNull
    private static String attemptGetCountryCodeFallback(Context context) {

        String countryCode;

        Locale locale = context.getResources().getConfiguration().locale;
        if (locale == null) {
            countryCode = "";
        }
        else {
            countryCode = locale.getCountry();
            // Leaves an empty string rather than null, to keep the @NonNull contract.
            countryCode = ((countryCode == null) || countryCode.isEmpty()) ? "" : countryCode;
        }

        return countryCode;
    }

}
