/*
 * Fans Google Analytics Tracker calls out to a list of trackers: each setter, enable call and send
 * loops over the list in order and passes the same arguments to every tracker. Only get() reads a
 * value back, and it asks just the first tracker. The list is fixed at construction and shared
 * with whoever supplied it.
 */
package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.net.Uri;

import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * Forwards every call to all trackers in the set.
 */
public class TrackerSet {

    /**
     * Only the constructors assign this field. It holds either a fixed-size view over the given
     * array or the caller's own list, and a null value would make every loop throw.
     */
    private List<Tracker> mTrackers;

    public TrackerSet(Tracker[] trackers) {
        // Arrays.asList wraps the array without copying it. Later writes to the array's elements
        // change which trackers receive calls, while add or remove on the view throws
        // UnsupportedOperationException.
        mTrackers = Arrays.asList(trackers);
    }

    public TrackerSet(List<Tracker> trackers) {
        // Stores the caller's list reference itself, so trackers the caller later adds or removes
        // are included in, or dropped from, later calls.
        mTrackers = trackers;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        for (Tracker tracker : mTrackers) {
            tracker.enableAdvertisingIdCollection(enabled);
        }
    }

    public void enableAutoActivityTracking(boolean enabled) {
        for (Tracker tracker : mTrackers) {
            tracker.enableAutoActivityTracking(enabled);
        }
    }

    /**
     * Gets a field from the tracker. The first tracker in the set is used. Returns null if no trackers in set.
     * @param field Tracker.Name, Tracker.Id, etc...
     * @return the value of tracker[0][field]
     */
    public String get(String field) {
        // With trackers [A, B], get returns A's value even if B was changed on its own; an empty
        // list gives null instead of an index exception.
        return mTrackers.size() <= 0? null : mTrackers.get(0).get(field);
    }

    public void send(Map<String, String> params) {
        for (Tracker tracker : mTrackers) {
            // The same map instance goes to each tracker in turn. An exception from one tracker
            // ends the loop, so the trackers after it send nothing.
            tracker.send(params);
        }
    }
    public void set(String key, String value) {
        for (Tracker tracker : mTrackers) {
            tracker.set(key, value);
        }
    }

    public void setAnonymizeIp(boolean anonymize) {
        for (Tracker tracker : mTrackers) {
            tracker.setAnonymizeIp(anonymize);
        }
    }

    public void setAppId(String appId) {
        for (Tracker tracker : mTrackers) {
            tracker.setAppId(appId);
        }
    }

    public void setAppInstallerId(String appInstallerId) {
        for (Tracker tracker : mTrackers) {
            tracker.setAppInstallerId(appInstallerId);
        }
    }

    public void setAppName(String appName) {
        for (Tracker tracker : mTrackers) {
            tracker.setAppName(appName);
        }
    }

    public void setAppVersion(String appVersion) {
        for (Tracker tracker : mTrackers) {
            tracker.setAppVersion(appVersion);
        }
    }

    public void setCampaignParamsOnNextHit(Uri uri) {
        for (Tracker tracker : mTrackers) {
            tracker.setCampaignParamsOnNextHit(uri);
        }
    }

    public void setClientId(String clientId) {
        for (Tracker tracker : mTrackers) {
            tracker.setClientId(clientId);
        }
    }

    public void setEncoding(String encoding) {
        for (Tracker tracker : mTrackers) {
            tracker.setEncoding(encoding);
        }
    }

    public void setHostname(String hostname) {
        for (Tracker tracker : mTrackers) {
            tracker.setHostname(hostname);
        }
    }

    public void setLanguage(String language) {
        for (Tracker tracker : mTrackers) {
            tracker.setLanguage(language);
        }
    }

    public void setPage(String page) {
        for (Tracker tracker : mTrackers) {
            tracker.setPage(page);
        }
    }

    public void setReferrer(String referrer) {
        for (Tracker tracker : mTrackers) {
            tracker.setReferrer(referrer);
        }
    }

    public void setSampleRate(double sampleRate) {
        for (Tracker tracker : mTrackers) {
            // The rate is forwarded unchanged; no range check is done here.
            tracker.setSampleRate(sampleRate);
        }
    }

    public void setScreenColors(String screenColors) {
        for (Tracker tracker : mTrackers) {
            tracker.setScreenColors(screenColors);
        }
    }

    public void setScreenName(String screenName) {
        for (Tracker tracker : mTrackers) {
            tracker.setScreenName(screenName);
        }
    }

    /**
     * Width and height are forwarded as given, without validation.
     */
    public void setScreenResolution(int width, int height) {
        for (Tracker tracker : mTrackers) {
            tracker.setScreenResolution(width, height);
        }
    }

    public void setSessionTimeout(long sessionTimeout) {
        for (Tracker tracker : mTrackers) {
            tracker.setSessionTimeout(sessionTimeout);
        }
    }

    public void setTitle(String title) {
        for (Tracker tracker : mTrackers) {
            tracker.setTitle(title);
        }
    }

    public void setUseSecure(boolean useSecure) {
        for (Tracker tracker : mTrackers) {
            tracker.setUseSecure(useSecure);
        }
    }

    public void setViewportSize(String viewportSize) {
        for (Tracker tracker : mTrackers) {
            tracker.setViewportSize(viewportSize);
        }
    }

}
