package com.welvanex.SportsTrekker.listener;

import com.welvanex.SportsTrekker.data.Clip;

/**
 * Notified when a clip is selected and when its options are requested.
 */
public interface OnClipActionListener {
    void onClipSelected(Clip clip);

    void onClipOptionsRequested(Clip clip);
}
