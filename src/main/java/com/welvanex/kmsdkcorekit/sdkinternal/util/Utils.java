package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;

import java.util.Locale;

public class Utils {
    private static final String TAG = "Utils";
    private static final String PREF_LAST_RUN_TIME = "RUN_TIME";
    private static final String PREF_VIDEO_URL = "videoURL";

    public static void resetLastRunTime(@NonNull Context context) {
    }

    /**
     * With no arguments the result is Integer.MIN_VALUE.
     */
    public static int max(int... arr) {
        int maxValue = Integer.MIN_VALUE;
        for(int n : arr) {
            if(maxValue < n) {
                maxValue = n;
            }
        }
        return maxValue;
    }
    /**
     * Use Locale#toLanguageTag if it is available. Otherwise, build a BCP47 style tag
     * from the locale's language, country and variant.
     */
    public static String makeLanguageTag(Locale locale) {
        if (locale == null) {
            return null;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return locale.toLanguageTag();
        }

        // Already BCP47, just with underscores.  Fix and return.
        {
            String language = locale.getLanguage();
            String region = locale.getCountry();
            // BCP47 separates subtags with "-", while locale variants may use "_".
            String variant = locale.getVariant().replace('_', '-');

            if (language.isEmpty()) {
                // "und" is the BCP47 tag for an undetermined language.
                language = "und";
            }

            // Android uses older language codes for some languages, convert to BCP47 tags.
            if ("no".equals(language) && "NO".equals(region) && "NY".equals(variant)) {
                // Norwegian Nynorsk.  Language code should really be 'nn' but Android
                // will dump it here as 'no' in all valid cases.
                language = "nn";
                // Locale("no", "NO", "NY") therefore becomes "nn-NO".
                region = "NO";
                variant = "";
            }

            StringBuilder sb = new StringBuilder(16);

            sb.append(language);
            if (!region.isEmpty()) {
                sb.append('-').append(region);
            }
            if (!variant.isEmpty()) {
                sb.append('-').append(variant);
            }

            return sb.toString();
        }
    }

    /**
     * Method to combine url. Uses the scheme, host, port and path from the config url,
     * falling back to the default url for missing parts, and the query of the default url.
     */
    private static String combineUrl(String defaultUrl, String configUrl) {
        String returnURL;
        // Only null returns the default unchanged. Otherwise each part missing from the config url
        // falls back to the default url's part.
        if (configUrl == null) {
            returnURL = defaultUrl;
        } else {
            Uri uriOriginal = Uri.parse(defaultUrl);
            Uri uriConfiged = Uri.parse(configUrl);

            String scheme = uriConfiged.getScheme();
            String host = uriConfiged.getHost();
            int port = uriConfiged.getPort();
            String path = uriConfiged.getPath();

            if (scheme == null || scheme.equals(""))
                scheme = uriOriginal.getScheme();
            if (host == null || host.equals(""))
                host = uriOriginal.getHost();
            if (port == -1)
                port = uriOriginal.getPort();
            if (path == null || path.equals(""))
                path = uriOriginal.getPath();

            returnURL = scheme + "://" + host + (port != -1 ? ":" + port : "") + path;
            // The config url's query is never used, and neither url's fragment is kept.
            String query = uriOriginal.getQuery();
            if (query != null)
                returnURL = returnURL + "?" + query;
        }
        return returnURL;
    }
}
