/*
 * Factory for the media player UI; construct ignores the context and returns null.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui.factory;

import android.content.Context;

import com.welvanex.kmsdkcorekit.sdkinternal.ui.MediaPlayerUi;

public class MediaPlayerUiFactory {
    public MediaPlayerUi construct(Context context) {
        return null;
    }
}
