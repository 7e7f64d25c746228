package com.welvanex.SportsTrekker.listener;

import com.welvanex.SportsTrekker.data.Event;

/**
 * Notified when an event is selected (the callback hears when opening it has finished) and when
 * its options are requested.
 */
public interface OnEventActionListener {
    void onEventSelected(Event event, OnOperationCallback<Event> callback);

    void onEventOptions(Event event);
}
