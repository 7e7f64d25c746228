package com.welvanex.SportsTrekker.controller;

import android.support.annotation.NonNull;

import com.welvanex.SportsTrekker.data.Event;
import com.welvanex.SportsTrekker.listener.OnEventActionListener;
import com.welvanex.SportsTrekker.listener.OnListScrolledListener;
import com.welvanex.SportsTrekker.listener.OnLoadedListener;
import com.welvanex.SportsTrekker.provider.EventProvider;

import java.util.List;

/**
 * Defines the interface for a controller that handles the logic involved with displaying a list
 * of events.
 */
public interface EventListController {

    /** Threshold required to reach to request for more items. */
    int REQUEST_MORE_THRESHOLD = 10;

    /**
     * Clears all entries from the list and resets the controller's state.
     */
    void clear();

    /**
     * Reloads the events in the list.
     */
    void reload();

    /**
     * Sets a listener for receiving notifications when the controller's state changes.
     */
    void setOnLoadedListener(OnLoadedListener listener);

    /**
     * Sets a listener for receiving a notification when an event is clicked or otherwise selected.
     */
    void setOnEventSelectedListener(OnEventActionListener listener);

    /**
     * Sets a listener for receiving notifications when a list scroll is requested.
     */
    void setOnListScrolledListener(OnListScrolledListener listener);

    /**
     * Returns the current number of events loaded in the list.
     */
    int getNumberOfEventsLoaded();

    /**
     * Sets the provider that the list should use to retrieve events.
     */
    void setEventProvider(@NonNull EventProvider provider);

    /**
     * Returns true if the list can scroll vertically in the given direction, false otherwise.
     */
    boolean canScrollVertically(int direction);

    /**
     * Sets the already loaded events that should be displayed in the list.
     */
    void setEvents(@NonNull List<Event> events);

    /**
     * Scrolls the list back to its home position.
     */
    void scrollToHome();

    /**
     * Returns {@code true} if the list is currently loading events, {@code false} otherwise.
     */
    boolean isLoading();
}
