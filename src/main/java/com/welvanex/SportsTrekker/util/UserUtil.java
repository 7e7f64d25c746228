/*
 * Validates sign-up input: email format, password length and character mix, and username length
 * and allowed characters. It also computes an auth expiry time and tests whether a profile still
 * lacks a chosen username. Every check returns false for null. Username length and username
 * content are checked by separate methods, so a full username check needs all three.
 */
package com.welvanex.SportsTrekker.util;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;
import android.util.Patterns;

import com.welvanex.SportsTrekker.data.Profile;

import java.util.regex.Pattern;

public class UserUtil {
    private static final String TAG = "UserUtil";

    private static final Pattern LOWERCASE = Pattern.compile("[a-z]");
    private static final Pattern UPPERCASE = Pattern.compile("[A-Z]");
    /**
     * Matches a digit, an underscore or any non-word character. isPasswordSecure needs one of
     * these besides a lower-case and an upper-case ASCII letter.
     */
    private static final Pattern NUMBER_OR_SPECIAL = Pattern.compile("\\d|\\W|_");
    private static final Pattern USERNAME = Pattern.compile("[[A-Z][a-z][0-9][_]]{1,20}+");
    /**
     * Allows only ASCII letters, digits and underscore, with no length limit; isUsernameLongEnough
     * and isUsernameNotTooLong cover length.
     */
    private static final Pattern USERNAME_IGNORE_LENGTH = Pattern.compile("[[A-Z][a-z][0-9][_]]+");

    private static final int MAX_USERNAME_LENGTH = 20;
    private static final int MIN_PASSWORD_LENGTH = 8;
    private static final int MIN_USERNAME_LENGTH = 1;

    public static boolean isEmailValid(@Nullable String email) {
        return (email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches());
    }

    public static boolean isPasswordLongEnough(@Nullable String password) {
        return password != null && password.length() >= MIN_PASSWORD_LENGTH;
    }

    /**
     * Uses find(), so each required class may appear anywhere: "abcDEF1" passes. Length is judged
     * separately by isPasswordLongEnough.
     */
    public static boolean isPasswordSecure(@Nullable String password) {
        return password != null && LOWERCASE.matcher(password).find()
                && UPPERCASE.matcher(password).find()
                && NUMBER_OR_SPECIAL.matcher(password).find();
    }

    public static boolean isUsernameLongEnough(@Nullable String username) {
        return username != null && username.length() >= MIN_USERNAME_LENGTH;
    }

    public static boolean isUsernameNotTooLong(@Nullable String username) {
        return username != null && username.length() <= MAX_USERNAME_LENGTH;
    }

    public static boolean isUsernameContentValid(@Nullable String username) {
        return username != null && USERNAME_IGNORE_LENGTH.matcher(username).matches();
    }

    public static long getExpirationDate(@NonNull String authKey) {
        // The result does not depend on authKey: it is always the current time plus 180 days.
        // DAY_IN_MILLIS is a long, so the product does not overflow.
        return System.currentTimeMillis() + 180 * DateUtils.DAY_IN_MILLIS; // 180 days
    }

    public static boolean doesNeedUsername(@Nullable Profile profile) {
        // A profile whose username still equals its id counts as needing one. A null id throws
        // NullPointerException here.
        return profile != null && profile.getId().equals(profile.getUsername());
    }

    private UserUtil() {}
}
