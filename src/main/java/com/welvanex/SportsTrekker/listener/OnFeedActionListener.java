package com.welvanex.SportsTrekker.listener;

import android.view.View;

import com.welvanex.SportsTrekker.data.Clip;
import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.data.FeedItem;

/**
 * Notified of the actions on the cards of a feed.
 */
public interface OnFeedActionListener extends OnChannelActionListener {
    void onEventSelected(Event event, OnOperationCallback<Event> callback);

    void onClipSelected(Clip clip, View transitionView);

    void onFeedOptionsRequested(FeedItem feedItem);
}
