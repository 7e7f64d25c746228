/*
 * Declares what a profile view controller must offer: taking a Profile to show, reloading,
 * registering listeners for list scrolling and for channel and event selection, and reacting to
 * edit and share presses.
 */
package com.welvanex.SportsTrekker.controller;

import com.welvanex.SportsTrekker.data.Profile;
import com.welvanex.SportsTrekker.listener.OnChannelActionListener;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;

public interface ProfileController {
    void setProfile(Profile profile);

    void reload();

    void setOnListScrolledListener(OnListScrolledListener listener);

    /**
     * Sets the listener that should be notified when a channel is selected.
     */
    void setOnChannelSelectedListener(OnChannelActionListener listener);

    void setOnEventSelectedListener(OnEventActionListener listener);

    void onEditPressed();

    void onSharePressed();
}
