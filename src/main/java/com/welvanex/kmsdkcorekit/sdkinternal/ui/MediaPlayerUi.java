/*
 * Contract for a media player UI that is attached to a holder view, opened or started by a key,
 * driven with play, pause and stop, and closed.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

import android.support.annotation.NonNull;
import android.view.ViewGroup;

public interface MediaPlayerUi {
    public void setUiListener(MediaPlayerUiListener listener);

    public MediaPlayerUiListener getUiListener();

    public void attach(ViewGroup holderView);

    public void play();

    public void pause();

    public void stop();

    public void open(@NonNull String key);

    public void start(@NonNull String key);

    /**
     * Same as start(key), but also passes a starting offset.
     */
    public void start(@NonNull String key, long offset);

    public void close();

    public void loadEvent(@NonNull String vodInfo);
}
