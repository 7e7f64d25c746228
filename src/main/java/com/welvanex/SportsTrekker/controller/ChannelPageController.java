package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.listener.OnEventActionListener;

/**
 * Defines the interface for a controller that handles the logic involved with a channel page.
 */
public interface ChannelPageController {
    /**
     * Reloads the page for the controller.
     */
    void reload();

    /**
     * Displays the initial page for the controller.
     */
    void showInitPage();

    /**
     * Opens the page for the controller and loads the channel corresponding to the channel id.
     */
    void openChannel(String channelId);

    /**
     * Open a channel without recording it in the user's local history.
     */
    void openChannelFromHistory(String ChannelId);

    /**
     * Called when this page becomes the selected one.
     */
    void onSelected();

    /**
     * Sets the listener that should be notified when an event is selected.
     */
    void setOnEventSelectedListener(OnEventActionListener listener);
}
