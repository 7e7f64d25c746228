/*
 * Reads a field from the payload of a dot-separated token. The token must split into exactly three
 * sections. The middle section is Base64-decoded as UTF-8 JSON and parsed with Gson into
 * JwtPayload, and the method returns the payload's sub value. Any failure yields null.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.text.TextUtils;
import android.util.Base64;

import com.google.gson.Gson;

public class JwtUtils {

    /**
     * Fields are filled by Gson through reflection, which is why the unused warning is suppressed.
     */
    @SuppressWarnings("unused")
    private class JwtPayload {
        String sub; // iss = Issuer, sub = Subject
        String exp; // exp = Expiration
        String iss;
    }

    public static String getIssuer(String token) {
        String issuer = null;

        if (!TextUtils.isEmpty(token)) {
            String[] sections = token.split("\\.");

            // For example, "a.b.c" passes this check, while "a.b" and "a.b." do not, since split
            // drops trailing empty strings.
            if (sections.length == 3) {
                String strPayload;
                try {
                    strPayload = new String(Base64.decode(sections[1], Base64.DEFAULT), "UTF-8");
                }
                catch (Exception e) {
                    return issuer;
                }

                JwtPayload payload;
                try {
                    payload = new Gson().fromJson(strPayload, JwtPayload.class);
                }
                catch (Exception e) {
                    return issuer;
                }

                if (payload != null) {
                    // The returned value is sub, not iss.
                    issuer = payload.sub;
                }
            }
        }

        return issuer;
    }
}
