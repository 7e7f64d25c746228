/*
 * Declares success and failure callbacks for event and clip fetches, each pair keyed by fetch
 * source or clip id so replies match requests.
 */
package com.welvanex.kmsdkcorekit;

import com.welvanex.kmsdkcorekit.data.Clip;
import com.welvanex.kmsdkcorekit.sdkinternal.data.Event;

public interface KMSDKCoreKitInterface {

  interface OnEventReceivedListener {
    void onEventReceived(String fetchSource, Event event);
    void onEventFailed(String fetchSource, String reason);
  }

  interface OnClipReceivedListener {
    void onClipReceived(int clipId, Clip clip);
    void onClipFailed(int clipId, String reason);
  }
}
