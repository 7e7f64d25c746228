package com.welvanex.SportsTrekker.controller;

/**
 * Defines the interface for a controller that handles the logic involved with editing a channel.
 */
public interface ChannelEditorController {
    /**
     * Allows the user to edit the channel with the provided id.
     */
    void edit(String channelId);
}
