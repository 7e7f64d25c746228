/*
 * Callbacks through which a player adaptor reports play success or failure, end of stream,
 * disconnect errors, completed seeks and received metadata.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.mediaplayer;

public interface VegPlayerAdaptorListener {
    void onPlaySuccessful(final int currentPosition);

    void onPlayFailed(final int what);

    void onVideoEOS(final int currentPosition);

    void onVideoErrorDisc(final int currentPosition);

    void onRcvPIPMetadata(byte[] PIPdata);

    void onRcvMetadata(String metaData);

    void onSeekCompleted();
}
