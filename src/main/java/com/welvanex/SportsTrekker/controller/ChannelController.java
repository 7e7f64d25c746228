package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;

/**
 * Defines the interface for a controller that handles the logic involved with displaying
 * a channel view.
 */
public interface ChannelController {
    /**
     * Sets the listener that should be notified when an event is selected.
     */
    void setOnEventSelectedListener(OnEventActionListener listener);

    /**
     * Sets the listener that should be notified when a channel is selected.
     */
    void setOnChannelSelectedListener(OnChannelActionListener listener);

    /**
     * Loads the channel with the given id, replacing any channel already being displayed.
     */
    void load(String channelId);

    /**
     * Loads the channel with the given id, replacing any channel already being displayed.
     * Doesn't record this action in history.
     */
    void loadFromHistory(String channelId);

    /**
     * Reloads the currently displayed channel, if there is one.
     */
    void reload();
}
