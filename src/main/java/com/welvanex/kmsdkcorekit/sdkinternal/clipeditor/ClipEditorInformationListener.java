/*
 * Callback that receives a channel, a stream and a clip's start and end times.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.clipeditor;

public interface ClipEditorInformationListener {
    void onReceivedClipEditorInformation(String channelId, String streamId, int clipStartTime, int clipEndTime);
}
