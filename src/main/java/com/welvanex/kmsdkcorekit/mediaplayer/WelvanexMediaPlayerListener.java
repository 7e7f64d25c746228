package com.welvanex.kmsdkcorekit.mediaplayer;

/**
 * Interface definition of callback to be invoked for notifying media player status changes.
 *
 * @see #onVideoUnavailable()
 * @see #onPlayingFromCellularNetwork()
 * @see #onNoNetworkConnection()
 * @see #onVideoOutOfRegion()
 * @see #onPlayerUpdateState(int)
 * @see #onFailover(String)
 */
public interface WelvanexMediaPlayerListener {

    /**
     * Indicates that video is unavailable.
     */
    void onVideoUnavailable();

    /**
     * Indicates that connection to Wi-Fi is lost/not active,
     * and player now using cellular data.
     */
    void onPlayingFromCellularNetwork();

    /**
     * Indicates that connection is lost/not active, no Wi-Fi or cellular data.
     */
    void onNoNetworkConnection();

    /**
     * Indicates that region has been changed and content is out of new region.
     */
    void onVideoOutOfRegion();

    /**
     * Indicates the media player current state.
     * The possible state are: {@link WelvanexMediaPlayer#WELVANEX_MEDIA_PLAYER_IDLE},
     * {@link WelvanexMediaPlayer#WELVANEX_MEDIA_PLAYER_PLAYING}, {@link WelvanexMediaPlayer#WELVANEX_MEDIA_PLAYER_PAUSED},
     * {@link WelvanexMediaPlayer#WELVANEX_MEDIA_PLAYER_COMPLETED}.
     *
     * @param state the new current state
     */
    void onPlayerUpdateState(int state);

    /**
     * Indicates failing event id.
     *
     * @param eventId the failing event id
     */
    void onFailover(String eventId);
}
