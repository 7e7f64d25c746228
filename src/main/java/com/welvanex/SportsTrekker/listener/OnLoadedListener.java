package com.welvanex.SportsTrekker.listener;

/**
 * Notified when a load has finished.
 */
public interface OnLoadedListener {
    void onLoaded();
}
