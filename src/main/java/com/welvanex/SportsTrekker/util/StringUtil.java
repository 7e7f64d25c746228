/*
 * String helpers. They provide null-in, null-out case and trim wrappers, a whitespace check,
 * replacement of five XML character entities, compact K/M/B formatting of counts, Base64
 * round-tripping of Serializable objects through Java serialization, and a clipboard copy.
 * encodeObject and decodeObject work as a pair: encodeObject produces NO_WRAP Base64 of an
 * ObjectOutputStream byte stream, and decodeObject turns that back into an object. Failures in
 * those two methods and in the clipboard copy are logged through AppLog and reported as null or
 * false rather than thrown.
 */
package com.welvanex.SportsTrekker.util;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

public class StringUtil {
    private static final String TAG = "StringUtil";

    private static final Pattern WHITESPACE = Pattern.compile("\\s");
    private static final Pattern SPACES = Pattern.compile(" +");

    /**
     * Maps each entity to its character for clearEncodedCharacters. HashMap gives no fixed
     * iteration order, so the order of the replacements is not fixed either.
     */
    private static final Map<String,String> ENCODED_STRING_MAP = new HashMap<String,String>() {{
        put("&amp;", "&");
        put("&quot;", "\"");
        put("&apos;", "'");
        put("&gt;", ">");
        put("&lt;", "<");
    }};

    private static final int THOUSAND = 1000;
    private static final int MILLION = 1000000;
    private static final int BILLION = 1000000000;

    public static String toUpperCase(@Nullable String value) {
        return (value == null) ? null : value.toUpperCase();
    }

    public static String toLowerCase(@Nullable String value) {
        return (value == null) ? null : value.toLowerCase();
    }

    public static String trim(@Nullable String value) {
        return (value == null) ? null : value.trim();
    }

    /**
     * Null and empty strings return false before the regex runs. find() succeeds on any whitespace
     * character anywhere in the string, not just on spaces.
     */
    public static boolean hasWhitespace(@Nullable String value) {
        return !TextUtils.isEmpty(value) && WHITESPACE.matcher(value).find();
    }

    public static String clearEncodedCharacters(@Nullable String text) {
        if(text == null) {
            return null;
        }

        // String.replace handles every occurrence of one entity per pass, so the text is rescanned
        // once for each of the five keys.
        for(String key : ENCODED_STRING_MAP.keySet()) {
            text = text.replace(key, ENCODED_STRING_MAP.get(key));
        }

        return text;
    }

    public static String approximate(int value) {
        // Values under 1000, including every negative value, are returned as plain digits.
        if (value < THOUSAND) {
            return String.valueOf(value);
        }

        StringBuilder buffy = new StringBuilder();
        int divisor;
        char suffix;

        // divisor holds the value in tenths of the chosen unit, truncated rather than rounded. For
        // example, 1999 / 100 = 19, which becomes "1.9K", and 2,500,000 / 100,000 = 25, which
        // becomes "2.5M".
        if (value < MILLION) {
            divisor = value / 100;
            suffix = 'K';
        } else if (value < BILLION) {
            divisor = value / (100 * 1000);
            suffix = 'M';
        } else {
            divisor = value / (100 * 1000 * 1000);
            suffix = 'B';
        }

        // Below 100 units one decimal digit is shown. From 100 units up it is dropped: 150,000
        // gives 1500, which becomes "150K", and 999,999 gives 9999, which becomes "999K". For B
        // the int range caps divisor at 21, so a decimal is always shown.
        if (divisor < 1000) {
            buffy.append(divisor / 10)
                    .append('.')
                    .append((divisor % 10));
        } else {
            buffy.append(divisor / 10);
        }

        buffy.append(suffix);

        return buffy.toString();
    }

    public static String encodeObject(@Nullable Serializable object) {
        // Null gives null. An IOException while serialising, such as a NotSerializableException
        // from a field, is logged and also gives null.
        if(object == null) {
            return null;
        }

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream out = new ObjectOutputStream(baos);
            out.writeObject(object);
        } catch(IOException e) {
            AppLog.w(TAG, "(encodeSerializable) Failed to store object!");
            return null;
        }

        // NO_WRAP keeps the output on a single line and matches the flag that decodeObject decodes
        // with.
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }

    public static Object decodeObject(@Nullable String encoded) {
        if(encoded == null) {
            return null;
        }

        // An IllegalArgumentException from malformed Base64 is not among the caught exceptions, so
        // it reaches the caller.
        byte[] data = Base64.decode(encoded, Base64.NO_WRAP);
        Object object = null;

        // Each caught failure is only logged and leaves object null. OptionalDataException and
        // StreamCorruptedException come before their parent IOException, so each one gets its own
        // message.
        try {
            ByteArrayInputStream bais = new ByteArrayInputStream(data);
            ObjectInputStream in = new ObjectInputStream(bais);
            object = in.readObject();
        } catch (OptionalDataException e) {
            AppLog.w(TAG, "(decodeObject) Object not found!");
        } catch (StreamCorruptedException e) {
            AppLog.w(TAG, "(decodeObject) Object corrupted!");
        } catch (IOException e) {
            AppLog.w(TAG, "(decodeObject) Failed to read from stream!");
        } catch (ClassNotFoundException e) {
            AppLog.w(TAG, "(decodeObject) Serializable implementation not found!");
        }

        return object;
    }

    /**
     * Returns true once the clip is set. An IllegalStateException from the clipboard is logged and
     * gives false; any other exception propagates.
     */
    public static boolean copyToAndroidClipboard(Context context, String label, String text){
        try {
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            ClipData clip = ClipData.newPlainText(label, text);
            clipboard.setPrimaryClip(clip);
            return true;
        } catch (IllegalStateException exception) {
            AppLog.e(TAG, "(copyToAndroidClipboard) Error while copying to clipboard: " + exception.getMessage());
        }
        return false;
    }

    private StringUtil() {}
}
