package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.google.gson.JsonObject;
import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;
import com.welvanex.kmsdkcorekit.sdkinternal.util.PrimitiveValue;
import com.welvanex.kmsdkcorekit.sdkinternal.util.SimpleJsonUtils;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Merges default properties into each sample, queues the samples as JSON and sends them one per
 * request. Periodic sampling and dispatch run as self-rescheduling messages on a main-looper
 * handler.
 */
class WelvanexCStatsTracker
        implements
            CStatsTracker,
            OnDispatchedListener,
            Handler.Callback {

    private static final String TAG = "WelvanexCStatsTracker";

    /** The version the welvanex-client-stats uses. */
    private static final int CSTATS_VERSION = 2;

    /** A message code requesting a collection of a new sample. */
    private static final int MSG_COLLECT_SAMPLE = 1;

    /** A message code requesting a dispatch to take place. */
    private static final int MSG_DISPATCH_SAMPLES = 2;

    /** The key identifying the operating system value within a cstats. */
    private static final String KEY_OS = "os";

    /** The value to use for a tracked operating system value. */
    private static final String VALUE_OS = "Android";

    /** The minimum possible autoSamplingPeriod that can be set. */
    private static final int MIN_AUTO_SAMPLE_PERIOD = 100;

    /** The minimum possible autoDispatchPeriod that can be set. */
    private static final int MIN_AUTO_DISPATCH_PERIOD = 1000;

    /** The dispatcher that will actually transmit the cstats payload. */
    private CStatsDispatcher mDispatcher;

    /** The current set of default samplePayload properties for each sample. */
    private Map<String, PrimitiveValue> mProperties = new ConcurrentHashMap<>();

    /** A hand-off queue of sample payloads to be dispatched. */
    private AbstractQueue<JsonObject> mSamplePayloads = new ConcurrentLinkedQueue<>();

    /** The message handler for dispatching tracked client statistics after a period of time. */
    private final Handler mHandler;

    ///////////////////////////////////////////
    // member variables maintaining state.
    ///////////////////////////////////////////

    private CStatsProvider mProvider;
    /**
     * Periods are in milliseconds, as used by sendEmptyMessageDelayed.
     */
    private int mAutoDispatchPeriod;
    private int mAutoSamplingPeriod;
    private boolean mIsAutoDispatchEnabled;
    private boolean mIsAutoSamplingEnabled;
    private boolean mIsDryRunModeEnabled;
    private String mServer;

    /**
     * Creates a new instance of the welvanex client statistics tracker.
     *
     * @param dispatcher the dispatcher to be used for the delivery of client statistics.
     */
    public WelvanexCStatsTracker(@NonNull CStatsDispatcher dispatcher) {
        mDispatcher = dispatcher;
        // This replaces any listener previously set on the dispatcher.
        mDispatcher.setOnDispatchedListener(this);

        // create the hooks used for supporting this tracker.
        mHandler = new Handler(Looper.getMainLooper(), this);

        // assign defaults.
        mAutoDispatchPeriod = 1000;
        // The defaults equal the minimums enforced by the period setters.
        mAutoSamplingPeriod = 100;
    }

    /**
     * inherit copies the maps, so the caller's map and the defaults are not changed. Sample values
     * override defaults, and null values are dropped.
     */
    @Override
    public void send(Map<String, PrimitiveValue> sample) {

        // inherit any additional properties and enqueue what must be dispatched.
        enqueue(scrubSample(inherit(sample, mProperties)));
    }

    @Override
    public void dispatch() {

        // verify a server was set.
        if (TextUtils.isEmpty(mServer)) {
            // Queued samples are kept, so they accumulate until a server is set.
            WelvanexLog.e(TAG, "The server was not set before attempting to dispatch!");
        } else {

            // obtain the samples to be dispatched.
            List<JsonObject> samples = new ArrayList<>(mSamplePayloads.size());
            while (!mSamplePayloads.isEmpty()) {
                // The concurrent queue lets send run on other threads, and each payload is removed
                // exactly once.
                samples.add(mSamplePayloads.remove());
            }

            // iterate them all and add the expected properties, then dispatch.
            while (!samples.isEmpty()) {

                // take the next one off the list.
                JsonObject sample = samples.remove(0);

                // add the default country code, if not already added.
                if (!sample.has("cc")) {
                    // A "cc" from the sample or setCountryCode wins. Otherwise the locale country
                    // is used, which is empty when the locale has no country.
                    sample.addProperty("cc", Locale.getDefault().getCountry());
                }

                // add the welvanex version.
                sample.addProperty("v", CSTATS_VERSION);

                // if not in dry-run, dispatch the cstat.
                if (!mIsDryRunModeEnabled) {
                    // Samples are already removed from the queue, so dry-run mode discards them.
                    mDispatcher.dispatch(mServer, sample);
                }

            }
        }

    }

    @Override
    public void setProvider(CStatsProvider provider) {
        mProvider = provider;
    }

    @Override
    public void setServer(@NonNull String server) {
        mServer = server;
    }

    @Override
    public void setAutoSamplingEnabled(boolean isEnabled) {
        // Only a real change restarts the loop, so repeated calls with the same value do not
        // trigger an extra immediate sample.
        if (mIsAutoSamplingEnabled != isEnabled) {
            mIsAutoSamplingEnabled = isEnabled;
            onAutoSamplingModeChanged();
        }
    }

    @Override
    public boolean isAutoSamplingEnabled() {
        return mIsAutoSamplingEnabled;
    }

    @Override
    public void setAutoDispatchEnabled(boolean isEnabled) {
        if (mIsAutoDispatchEnabled != isEnabled) {
            mIsAutoDispatchEnabled = isEnabled;
            onAutoDispatchModeChanged();
        }
    }

    @Override
    public boolean isAutoDispatchEnabled() {
        return mIsAutoDispatchEnabled;
    }

    @Override
    public void setDryRunModeEnabled(boolean isEnabled) {
        // Checked at each dispatch, so it also affects samples already queued.
        mIsDryRunModeEnabled = isEnabled;
    }

    @Override
    public boolean isInDryRunMode() {
        return mIsDryRunModeEnabled;
    }

    @Override
    public void setAutoSamplePeriod(int period) {
        // Values below the minimum are raised, e.g. 20 becomes 100. An already scheduled message
        // keeps its old delay, and the new period applies from the next reschedule.
        mAutoSamplingPeriod = period < MIN_AUTO_SAMPLE_PERIOD ? MIN_AUTO_SAMPLE_PERIOD : period;
    }

    @Override
    public int getAutoSamplePeriod() {
        return mAutoSamplingPeriod;
    }

    @Override
    public void setAutoDispatchPeriod(int period) {
        mAutoDispatchPeriod = period < MIN_AUTO_DISPATCH_PERIOD ? MIN_AUTO_DISPATCH_PERIOD : period;
    }

    @Override
    public int getAutoDispatchPeriod() {
        return mAutoDispatchPeriod;
    }

    @Override
    public PrimitiveValue get(@NonNull String key) {
        return mProperties.get(key);
    }

    @Override
    public void set(@NonNull Map<String, PrimitiveValue> properties) {
        // ConcurrentHashMap rejects null keys and values, so a map containing either throws.
        mProperties.putAll(properties);
    }

    @Override
    public void setCountryCode(@NonNull String countryCode) {
        mProperties.put("cc", new PrimitiveValue(countryCode));
    }

    @Override
    public void setClientId(@NonNull String clientId) {
        mProperties.put("cid", new PrimitiveValue(clientId));
    }

    @Override
    public void setDroppedFrames(int droppedFrames) {
        mProperties.put("drops", new PrimitiveValue(droppedFrames));
    }

    @Override
    public void setDuration(float duration) {
        mProperties.put("pdur", new PrimitiveValue(duration));
    }

    @Override
    public void setErrorCount(int count) {
        mProperties.put("ec", new PrimitiveValue(count));
    }

    @Override
    public void setEventId(@NonNull String eventId) {
        mProperties.put("eid", new PrimitiveValue(eventId));
    }

    @Override
    public void setChannelId(@NonNull String channelId) {
        mProperties.put("chid", new PrimitiveValue(channelId));
    }

    @Override
    public void setErrorMessages(@NonNull String errors) {
        mProperties.put("error", new PrimitiveValue(errors));
    }

    @Override
    public void setLikelyToKeepUp(boolean isLikelyToKeepUp) {
        mProperties.put("keepup", new PrimitiveValue(isLikelyToKeepUp));
    }

    @Override
    public void setIsBufferEmpty(boolean isEmpty) {
        mProperties.put("empty", new PrimitiveValue(isEmpty));
    }

    @Override
    public void setWelvanexUser(@NonNull String username) {
        mProperties.put("kuser", new PrimitiveValue(username));
    }

    @Override
    public void setManufacture(@NonNull String manufacture) {
        // Kept to at most 5 characters, e.g. "Abcdefg" becomes "Abcde".
        if (manufacture.length() > 5) {
            manufacture = manufacture.substring(0, 5);
        }
        mProperties.put("mfg", new PrimitiveValue(manufacture));
    }

    @Override
    public void setMaxMbps(float Mbps) {
        mProperties.put("maxmbps", new PrimitiveValue(Mbps));
    }

    @Override
    public void setAvgMbps(float Mbps) {
        mProperties.put("mbps", new PrimitiveValue(Mbps));
    }

    @Override
    public void setMinMbps(float Mbps) {
        mProperties.put("minmbps", new PrimitiveValue(Mbps));
    }

    @Override
    public void setMediaServer(@NonNull String hostname) {
        mProperties.put("ms", new PrimitiveValue(hostname));
    }

    @Override
    public void setMediaType(@NonNull String mediaType) {
        mProperties.put("mtype", new PrimitiveValue(mediaType));
    }

    @Override
    public void setModel(@NonNull String model) {
        // Kept to at most 10 characters.
        if (model.length() > 10) {
            model = model.substring(0, 10);
        }
        mProperties.put("mdl", new PrimitiveValue(model));
    }

    @Override
    public void setNetworkType(@NonNull String networkType) {
        mProperties.put("nt", new PrimitiveValue(networkType));
    }

    @Override
    public void setOverdueSegmentCount(int overdueCount) {
        mProperties.put("overdue", new PrimitiveValue(overdueCount));
    }

    @Override
    public void setOrientation(@NonNull String orientation) {
        mProperties.put("orient", new PrimitiveValue(orientation));
    }

    @Override
    public void setPlayerTime(float duration) {
        mProperties.put("ptime", new PrimitiveValue(duration));
    }

    @Override
    public void setStreamName(String streamName) {
        mProperties.put("sn", new PrimitiveValue(streamName));
    }

    @Override
    public void setStallsCount(int stalls) {
        mProperties.put("stalls", new PrimitiveValue(stalls));
    }

    @Override
    public void setStalls2Count(int stalls) {
        mProperties.put("stalls2", new PrimitiveValue(stalls));
    }

    @Override
    public void setWidgetId(@NonNull String widgetId) {
        mProperties.put("widget", new PrimitiveValue(widgetId));
    }

    /**
     * Callback provided for when a dispatch has occurred.
     * @param isSuccessful <code>true</code> if successful.
     */
    @Override
    public void onDispatched(boolean isSuccessful) {
        // Failed samples are only logged; they have already left the queue and are not requeued.
        if (!isSuccessful) {
            WelvanexLog.e(TAG, "Failed to dispatch samples!");
        }
    }

    /**
     * Returning false lets the Handler's own handleMessage run too. It does nothing for a plain
     * Handler.
     */
    @Override
    public boolean handleMessage(Message msg) {

        // do something with the message.
        switch (msg.what) {

            case MSG_COLLECT_SAMPLE:
                doCollectSample();
                break;

            case MSG_DISPATCH_SAMPLES:
                doPerformDispatch();
                break;

            default:
                break;

        }

        // always return false from this message handler.
        return false;
    }

    /**
     * Handles when the auto-sampling mode of this tracker gets toggled.
     */
    protected void onAutoSamplingModeChanged() {

        // remove any messages already queued for collection of a sample.
        mHandler.removeMessages(MSG_COLLECT_SAMPLE);

        // automatically sample right now if the mode was switched on.
        if (mIsAutoSamplingEnabled) {
            // The first sample is taken at once, and doCollectSample then reschedules itself every
            // period.
            mHandler.sendEmptyMessage(MSG_COLLECT_SAMPLE); // brand new always collect a sample.
        }

    }

    /**
     * Handles when the auto-dispatch mode of this tracker gets toggled.
     */
    protected void onAutoDispatchModeChanged() {

        // remove any messages already queued for dispatching.
        mHandler.removeMessages(MSG_DISPATCH_SAMPLES);

        // automatically perform dispatch now if the mode was switched on.
        if (mIsAutoDispatchEnabled) {
            // The first dispatch runs at once, and doPerformDispatch then reschedules itself every
            // period.
            mHandler.sendEmptyMessage(MSG_DISPATCH_SAMPLES);
        }
    }

    /**
     * Gets the set of properties with the given default properties merged in.
     *
     * In the event both sets defined a value for the same key, the one defined in the properties
     * set will be used over the default value (shouldn't be an error).
     *
     * @param properties the collection of properties to inherit from and be inherited by.
     * @param defaults the default collection of properties to use.
     *
     * @return a clone of the properties with the defaults inherited in.
     */
    @NonNull
    private Map<String, PrimitiveValue> inherit(@NonNull Map<String, PrimitiveValue> properties,
                                                @NonNull Map<String, PrimitiveValue> defaults) {

        // initialize a copy of the defaults and then add what was passed in.
        Map<String, PrimitiveValue> fields = new HashMap<>(defaults);
        // Applied after copying the defaults so sample values override defaults with the same key.
        fields.putAll(properties);

        // return the inherited properties.
        return fields;
    }

    @NonNull
    private Map<String, PrimitiveValue> scrubSample(@NonNull Map<String, PrimitiveValue> sample) {

        // remove any null valued sample properties.
        String [] keys = sample.keySet().toArray(new String[0]);
        for (String key : keys) {
            // Removes both missing values and PrimitiveValues that report isNull.
            if (sample.get(key) == null || sample.get(key).isNull()) {
                sample.remove(key);
            }
        }

        // return the sample.
        return sample;
    }

    /**
     * Queues the sample payload to be dispatched at the configured server.
     *
     * @param sample the sample payload to be dispatched.
     */
    private void enqueue(@NonNull Map<String, PrimitiveValue> sample) {

        // add the operating system to the mix.
        sample.put(KEY_OS, new PrimitiveValue(VALUE_OS));

        // generate the sample payload.
        JsonObject payload = SimpleJsonUtils.buildJsonObject(sample);
        // When JSON cannot be built the sample is lost; nothing is queued.
        if (payload == null) {
            WelvanexLog.e(TAG, "Failed to generate json for a sample.");
        } else {

            // throw this payload on the list to be dispatched.
            mSamplePayloads.add(payload);
        }

    }

    /**
     * Dispatches the queued samples and schedules the next dispatch if auto-dispatch is enabled.
     */
    private void doPerformDispatch() {

        // do the dispatch action.
        dispatch();

        // remove any pending dispatches and schedule the next one.
        mHandler.removeMessages(MSG_DISPATCH_SAMPLES);
        if (mIsAutoDispatchEnabled) {
            mHandler.sendEmptyMessageDelayed(MSG_DISPATCH_SAMPLES, mAutoDispatchPeriod);
        }

    }

    /**
     * Collects the samples and queues them up to be dispatched on the next cycle.
     */
    private void doCollectSample() {

        // collect the sample.
        if (mProvider != null) {
            send(mProvider.collectSample());
        }

        // remove any pending sample collections and queue up another.
        mHandler.removeMessages(MSG_COLLECT_SAMPLE);
        // Clearing before rescheduling keeps at most one pending collect message.
        if (mIsAutoSamplingEnabled) {
            mHandler.sendEmptyMessageDelayed(MSG_COLLECT_SAMPLE, mAutoSamplingPeriod);
        }

    }


}
