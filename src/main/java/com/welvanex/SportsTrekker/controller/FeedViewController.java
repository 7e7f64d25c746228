package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;

/**
 * Defines the interface for a controller that handles the logic involved with displaying
 * feed content.
 */
public interface FeedViewController {
    /**
     * Reloads all content.
     */
    void reload();

    /**
     * Sets the listener that should be notified when an event is selected.
     */
    void setOnEventSelectedListener(OnEventActionListener listener);

    /**
     * Sets the listener that should be notified when a channel is selected.
     */
    void setOnChannelSelectedListener(OnChannelActionListener listener);

    /**
     * Scrolls the feed back to its home position.
     */
    void scrollToHome();
}
