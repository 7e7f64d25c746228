package com.welvanex.SportsTrekker.controller;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.data.Channel;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.provider.ChannelProvider;

import java.util.List;

/**
 * Defines the interface for a controller that handles the logic involved with displaying a list
 * of channels.
 */
public interface ChannelListController {

    /**
     * The same value, 10, is declared separately in ClipListController, EventListController and
     * FeedController, so changing it here leaves the others unchanged.
     */
    int REQUEST_MORE_THRESHOLD = 10;

    /**
     * Clears all entries from the list and resets the controller's state.
     */
    void clear();

    /**
     * Sets a listener for receiving notifications when the controller's state changes.
     */
    void setOnLoadedListener(OnLoadedListener listener);

    /**
     * Sets a listener for receiving a notification when a channel is clicked or otherwise
     * selected.
     */
    void setOnChannelSelectedListener(OnChannelActionListener listener);

    /**
     * Sets a listener for receiving notifications when a list scroll is requested.
     */
    void setOnListScrolledListener(OnListScrolledListener listener);

    /**
     * Returns the current number of channels loaded in the list.
     */
    int getNumberOfChannelsLoaded();

    /**
     * Sets the provider that the list should use to retrieve channels.
     */
    void setChannelProvider(@NonNull ChannelProvider provider);

    /**
     * Sets the already loaded channels that should be displayed in the list.
     */
    void setChannels(@NonNull List<Channel> channels);

    /**
     * Returns {@code true} if the list is currently loading channels, {@code false} otherwise.
     */
    boolean isLoading();

    /**
     * Reloads the channels in the list.
     */
    void reload();

    /**
     * Scrolls the list back to its home position.
     */
    void scrollToHome();

    /**
     * Returns true if the controller can scroll vertically, false otherwise.
     */
    boolean canScrollVertically(int direction);
}
