// Stand-in for CrashlyticsCore (com.crashlytics.android.core) of a crash-report service: it only keeps whether reporting is disabled.
package com.crashlytics.android.core;

import io.fabric.sdk.android.Kit;

/**
 * The crash-report core; disabled means no reports are sent.
 */
public class CrashlyticsCore extends Kit {
    private final boolean mDisabled;

    private CrashlyticsCore(boolean disabled) {
        mDisabled = disabled;
    }

    public static class Builder {
        private boolean mDisabled;

        public Builder disabled(boolean isDisabled) {
            mDisabled = isDisabled;
            return this;
        }

        public CrashlyticsCore build() {
            return new CrashlyticsCore(mDisabled);
        }
    }
}
