/*
 * Contract for a video player UI: open a key with an optional offset, change the key, drive
 * playback with play, pause and stop, then close.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.ui;

import android.support.annotation.NonNull;

public interface VideoPlayerUi {
    public void setUiListener(VideoPlayerUiListener listener);

    public VideoPlayerUiListener getUiListener();

    public void play();

    public void pause();

    public void stop();

    public void open(@NonNull String key);

    public void open(@NonNull String key, long offset);

    public void setKey(@NonNull String key);

    public void close();
}
