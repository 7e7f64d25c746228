package com.welvanex.SportsTrekker.listener;

/**
 * Notified when a list scrolls vertically by dy pixels.
 */
public interface OnListScrolledListener {
    void onListVerticalScroll(int dy);
}
