package com.welvanex.SportsTrekker.listener;

import android.os.Bundle;

/**
 * Notified of the app events broadcast through the EventSystem; data may be null.
 */
public interface OnEventListener {
    void onEvent(String event, Bundle data);
}
