/*
 * Wraps one SharedPreferences file that stores tutorial-completion flags and a saved Locale.
 * Setters and clear write into a single lazily created editor shared across calls. Nothing is
 * persisted until commit or apply, both of which drop the editor, while cancel discards it. Reads
 * go to the stored values, so they do not see pending edits. The Locale is stored as a Base64
 * string of its Java serialization.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.welvanex.kmsdkcorekit.R;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.Locale;

public class PreferenceManager
{
    /**
     * Prefix for every key written here.
     */
    private static final String PREF_PREFIX = "com_welvanex_mediaplayerfragment_pref_";

    private static final String PREF_LOCALE = newKey("locale");


    private static String newKey(@NonNull String key) {
        return PREF_PREFIX + key;
    }


    @IntDef({TUTORIAL_VIDEO_PLAYER_PORT, TUTORIAL_VIDEO_PLAYER_LAND})
    @Retention(RetentionPolicy.SOURCE)
    public @interface Tutorial {}

    public static final int TUTORIAL_VIDEO_PLAYER_PORT = 1 << 0;
    public static final int TUTORIAL_VIDEO_PLAYER_LAND = 1 << 1;


    /**
     * Only the single flags 1 and 2 map to a key; any other value, including both flags combined
     * as 3, yields null.
     */
    private static String getTutorialKey(@Tutorial int tutorial) {
        StringBuilder builder = new StringBuilder(PREF_PREFIX).append("tutorial_");

        switch (tutorial) {
            case TUTORIAL_VIDEO_PLAYER_PORT:
                builder.append("video_player_portrait_was_completed");   break;
            case TUTORIAL_VIDEO_PLAYER_LAND:
                builder.append("video_player_landscape_was_completed"); break;

            default:
                return null;
        }

        return builder.toString();
    }


    /**
     * For example, app_name "Player" with package "com.example.app" gives
     * "Player.com.example.app".
     */
    private static String getDefaultPrefsName(Context context) {
        StringBuilder builder = new StringBuilder()
                .append(context.getString(R.string.app_name))
                .append('.')
                .append(context.getApplicationContext().getPackageName());

        return builder.toString();
    }


    private final String mPrefsName;
    private final SharedPreferences mPrefs;
    /**
     * Pending editor, null when no edits are queued; see getEditor.
     */
    private SharedPreferences.Editor mEditor;


    public PreferenceManager(Context context) {
        this(context, getDefaultPrefsName(context));
    }


    public PreferenceManager(Context context, String name) {
        mPrefsName = name;
        mPrefs      = context.getSharedPreferences(name, Context.MODE_PRIVATE);
    }


    public String getPreferencesName() {
        return mPrefsName;
    }


    public boolean hasCompletedTutorial(@Tutorial int tutorial) {
        return mPrefs.getBoolean(getTutorialKey(tutorial), false);
    }


    /**
     * Returns null when no value is stored, when the decoded bytes are empty, or when
     * deserialization fails with an I/O or class error.
     */
    public Locale getLocale() {
        String localeStr = mPrefs.getString(PREF_LOCALE, null);

        if (localeStr == null) {
            return null;
        }

        byte[] bytes = Base64.decode(localeStr, Base64.NO_WRAP);

        if (bytes == null || bytes.length <= 0) {
            return null;
        }

        Locale locale = null;

        ByteArrayInputStream bais = new ByteArrayInputStream(bytes);

        try {
            ObjectInputStream ois = new ObjectInputStream(bais);
            locale = (Locale) ois.readObject();
        } catch (IOException | ClassNotFoundException ignored) {}

        return locale;
    }


    public void setHasCompletedTutorial(@Tutorial int tutorial, boolean value) {
        getEditor().putBoolean(getTutorialKey(tutorial), value);
    }


    public void setLocale(Locale locale) {
        // A null locale encodes to null, and putting a null string removes the key once committed.
        getEditor().putString(PREF_LOCALE, encodeSerializable(locale));
    }


    /**
     * Returns false without writing when no editor is pending; otherwise returns the synchronous
     * commit result, after which the next setter starts a new editor.
     */
    public boolean commit() {
        boolean result;
        if (mEditor == null) {
            result = false;
        }
        else {
            result = mEditor.commit();
            mEditor = null;
        }

        return result;
    }


    /**
     * Asynchronous counterpart of commit; does nothing when no edits are pending.
     */
    public void apply() {
        if (mEditor != null) {
            mEditor.apply();
            mEditor = null;
        }
    }


    public void clear() {
        // Queued like other edits; Android performs clear before the other changes in the same
        // editor, whatever the call order.
        getEditor().clear();
    }


    public void cancel() {
        mEditor = null;
    }


    /**
     * Reuses one editor so several setters batch into a single commit or apply.
     */
    @SuppressLint("CommitPrefEdits")
    private SharedPreferences.Editor getEditor() {
        if (mEditor == null) {
            mEditor = mPrefs.edit();
        }
        return mEditor;
    }


    /**
     * Serializes into memory and Base64-encodes without line breaks to match the NO_WRAP decode in
     * getLocale; returns null for null input or on an IOException.
     */
    private String encodeSerializable(Serializable serializable) {
        String encoded = null;

        if (serializable != null) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream(64);

            byte[] bytes;
            try {
                ObjectOutputStream oos = new ObjectOutputStream(baos);
                oos.writeObject(serializable);

                bytes = baos.toByteArray();
            } catch (IOException e) {
                return null;
            }

            encoded = Base64.encodeToString(bytes, Base64.NO_WRAP);
        }

        return encoded;
    }
}
