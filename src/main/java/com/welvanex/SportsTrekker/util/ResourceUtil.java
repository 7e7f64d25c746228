package com.welvanex.SportsTrekker.util;

import android.content.ContentResolver;
import android.net.Uri;
import android.support.annotation.NonNull;

public class ResourceUtil {
    private static final String TAG = "ResourceUtil";

    /**
     * True for a file, content or app resource uri, which ImageView.setImageURI loads itself; any
     * other uri is fetched from the network.
     */
    public static boolean isLocalUri(@NonNull Uri uri) {
        String scheme = uri.getScheme();
        return ContentResolver.SCHEME_FILE.equals(scheme)
                || ContentResolver.SCHEME_CONTENT.equals(scheme)
                || ContentResolver.SCHEME_ANDROID_RESOURCE.equals(scheme);
    }

    private ResourceUtil() {}
}
