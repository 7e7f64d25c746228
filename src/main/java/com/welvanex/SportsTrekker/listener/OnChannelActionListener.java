package com.welvanex.SportsTrekker.listener;

import android.view.View;

import com.welvanex.SportsTrekker.data.Channel;

/**
 * Notified when a channel is selected. The view is the channel's icon, used for the shared
 * element transition; it may be null.
 */
public interface OnChannelActionListener {
    void onChannelSelected(Channel channel, View transitionIconView);
}
