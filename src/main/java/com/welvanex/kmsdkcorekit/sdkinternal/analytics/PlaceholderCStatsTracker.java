/*
 * Stands in for a CStatsTracker that has no effect. Every setter, send and dispatch ignores its
 * arguments, and every getter returns a fixed default (false, 0 or null) whatever was set before.
 * Code holding a CStatsTracker can call it freely, but no value round-trips through it.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.support.annotation.NonNull;

import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;

import java.util.Map;

/**
 * The class is package-private, so only code in this analytics package can create one directly.
 */
class PlaceholderCStatsTracker implements CStatsTracker {
    public PlaceholderCStatsTracker() {

    }

    @Override
    public void send(Map<String, PrimitiveValue> params) {

    }

    @Override
    public void dispatch() {
    }

    @Override
    public void setProvider(CStatsProvider provider) {

    }

    @Override
    public void setServer(@NonNull String serverHost) {

    }

    @Override
    public void setAutoSamplingEnabled(boolean isEnabled) {

    }

    @Override
    public boolean isAutoSamplingEnabled() {
        // Returns false even right after setAutoSamplingEnabled(true), because the setter keeps no
        // state.
        return false;
    }

    @Override
    public void setAutoDispatchEnabled(boolean isEnabled) {

    }

    @Override
    public boolean isAutoDispatchEnabled() {
        return false;
    }

    @Override
    public void setDryRunModeEnabled(boolean isEnabled) {

    }

    @Override
    public boolean isInDryRunMode() {
        // Reports dry-run mode as off, although nothing is ever sent here.
        return false;
    }

    @Override
    public void setAutoSamplePeriod(int period) {

    }

    @Override
    public int getAutoSamplePeriod() {
        // Returns zero whatever setAutoSamplePeriod received, so callers that schedule on this
        // value or divide by it must handle zero.
        return 0;
    }

    @Override
    public void setAutoDispatchPeriod(int period) {

    }

    @Override
    public int getAutoDispatchPeriod() {
        return 0;
    }

    @Override
    public PrimitiveValue get(@NonNull String key) {
        // Returns null for every key, including keys passed to set(), so callers must null-check
        // the result.
        return null;
    }

    @Override
    public void set(@NonNull Map<String, PrimitiveValue> params) {

    }

    @Override
    public void setCountryCode(@NonNull String code) {

    }

    @Override
    public void setClientId(@NonNull String clientId) {

    }

    @Override
    public void setDroppedFrames(int droppedFrames) {

    }

    @Override
    public void setDuration(float duration) {

    }

    @Override
    public void setErrorCount(int errorCount) {

    }

    @Override
    public void setEventId(@NonNull String eventId) {

    }

    @Override
    public void setChannelId(@NonNull String channelId) {

    }

    @Override
    public void setErrorMessages(@NonNull String errorMessages) {

    }

    @Override
    public void setLikelyToKeepUp(boolean isLikelyToKeepUp) {

    }

    @Override
    public void setIsBufferEmpty(boolean isBufferEmpty) {

    }

    @Override
    public void setWelvanexUser(@NonNull String userId) {

    }

    @Override
    public void setManufacture(@NonNull String manufacture) {

    }

    @Override
    public void setMaxMbps(float maxMbps) {

    }

    @Override
    public void setAvgMbps(float avgMbps) {

    }

    @Override
    public void setMinMbps(float minMbps) {

    }

    @Override
    public void setMediaServer(@NonNull String mediaServer) {

    }

    @Override
    public void setMediaType(@NonNull String mediaType) {

    }

    @Override
    public void setModel(@NonNull String model) {

    }

    @Override
    public void setNetworkType(@NonNull String networkType) {

    }

    @Override
    public void setOrientation(@NonNull String orientation) {

    }

    @Override
    public void setOverdueSegmentCount(int overdueSegmentCount) {

    }

    @Override
    public void setPlayerTime(float playerTime) {

    }

    @Override
    public void setStreamName(String streamName) {

    }

    @Override
    public void setStallsCount(int stallsCount) {

    }

    @Override
    public void setStalls2Count(int stalls2Count) {

    }

    @Override
    public void setWidgetId(@NonNull String widgetId) {

    }
}
