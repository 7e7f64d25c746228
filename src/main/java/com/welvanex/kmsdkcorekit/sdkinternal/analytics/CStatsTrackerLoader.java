package com.welvanex.kmsdkcorekit.sdkinternal.analytics;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.XmlRes;

import com.welvanex.kmsdkcorekit.sdkinternal.util.WelvanexLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * An XML parser for the purpose of loading a client statistics tracking configuration.
 */
public class CStatsTrackerLoader {

    /** The tag used for logging. */
    private static final String TAG = "CStatsTrackerLoader";

    /** The name of the xml attribute property that contains the property's identifier. */
    private static final String PROPERTY_ATTR_ID_NAME = "name";

    /** The name of the element that defines the auto-sampling mode of the tracker. */
    private static final String PROPERTY_AUTO_SAMPLING = "autoSampling";

    /** The name of the element that defines the auto-dispatch mode of the tracker. */
    private static final String PROPERTY_AUTO_DISPATCH = "autoDispatch";

    /** The name of the element that defines the auto-dispatch period of the tracker. */
    private static final String PROPERTY_AUTO_DISPATCH_PERIOD = "autoDispatchPeriod";

    /** The name of the element that defines the auto-sampling period of the tracker. */
    private static final String PROPERTY_AUTO_SAMPLE_PERIOD = "autoSamplePeriod";

    /** The name of the element that defines the dry run mode of the tracker. */
    private static final String PROPERTY_DRY_RUN_MODE = "dryRunMode";

    /** The expected data type of a boolean parsed value. */
    private static final String PROPERTY_TYPE_BOOLEAN = "bool";

    /** The expected data type of an integer parsed value. */
    private static final String PROPERTY_TYPE_INTEGER = "integer";

    /** The resources with which the loader will parse the tracker configuration xml. */
    private final Resources mResources;

    /**
     * Creates a new loader for the given context.
     *
     * @param context a reference to the context of the containing application.
     */
    public CStatsTrackerLoader(Context context) {
        // Only the Resources are kept, so the loader holds no reference to the context itself.
        mResources = context.getResources();
    }

    /**
     * Attempts to configure the given tracker from the given xml resource.
     * If any error occurred, a log is issued and <code>false</code> returned.
     *
     * @throws Resources.NotFoundException if resource DNE.
     * @return <code>true</code> if loaded successfully.
     */
    public boolean load(@NonNull CStatsTracker tracker, @XmlRes int configFileResourceId)
            throws Resources.NotFoundException {

        // if an exception is thrown during parse, such error will be returned here.
        boolean isOk = false;

        // attempt to obtain a parser for the given resource id.
        try {

            // Resources.NotFoundException from getXml is not caught and reaches the caller; only
            // parse and read errors become a false result.
            XmlResourceParser parser = mResources.getXml(configFileResourceId);
            // If parsing fails partway, properties applied before the error stay set on the
            // tracker.
            try {
                load(tracker, parser);
            } finally {
                parser.close();
            }
            isOk = true;

        } catch (XmlPullParserException e) {
            WelvanexLog.e(TAG, "Failed to parse tracker configuration!", e);
        } catch (IOException e) {
            WelvanexLog.e(TAG, "Failed to read tracker configuration!", e);
        }

        // return whether or not a problem occurred.
        return isOk;
    }

    /**
     * Each property is an element whose tag gives the type ("bool" or "integer"), whose "name"
     * attribute gives the property and whose text gives the value, e.g. <integer
     * name="autoSamplePeriod">500</integer>. Properties are applied in document order, so a
     * repeated name ends with the last value.
     */
    private void load(@NonNull CStatsTracker tracker, @NonNull XmlResourceParser parser)
            throws XmlPullParserException, IOException {
        boolean isParsing = true;

        String currentPropertyName = null;
        while (isParsing) {
            String value;
            switch (parser.next()) {

                // Every start tag clears the pending name, so text is applied only to the most
                // recent valid element. An empty element such as <bool name="dryRunMode"/> sets
                // nothing.
                case XmlPullParser.START_TAG:

                    // reset the current property.
                    currentPropertyName = null;

                    // current property name to remember if not null.
                    value = parser.getAttributeValue(null, PROPERTY_ATTR_ID_NAME);

                    // make sure we have a valid property
                    if (!isValidProperty(value, parser.getName())) {
                        WelvanexLog.w(TAG, "(load) Invalid property encountered!");
                        // do nothing
                    } else {
                        currentPropertyName = value;
                    }

                    break;

                // The name is cleared after the first text event, so any further text in the same
                // element is ignored.
                case XmlPullParser.TEXT:

                    // for valid properties only; use their defined values to configure the tracker.
                    if (currentPropertyName != null) {
                        processProperty(tracker, currentPropertyName, parser.getText());
                    }

                    // reset the property name.
                    currentPropertyName = null;

                    break;

                case XmlPullParser.END_TAG:

                    // no validation required...
                    break;

                // This is the only way out of the loop; exceptions from next() go to the caller.
                case XmlPullParser.END_DOCUMENT:
                    isParsing = false;
                    break;

                default:
                    break;

            }
        }
    }

    /**
     * name is the "name" attribute and type is the element tag. The three mode properties require
     * "bool" and the two periods require "integer". Unknown names, a missing attribute or a
     * mismatched tag give false, and the element is skipped.
     */
    private boolean isValidProperty(@Nullable String name, @Nullable String type) {
        boolean isValid = false;

        if (name != null && type != null) {

            // verify the property.
            int expectedType;
            switch (name) {

                case PROPERTY_AUTO_DISPATCH:
                case PROPERTY_AUTO_SAMPLING:
                case PROPERTY_DRY_RUN_MODE:
                    expectedType = 0;
                    break;

                case PROPERTY_AUTO_SAMPLE_PERIOD:
                case PROPERTY_AUTO_DISPATCH_PERIOD:
                    expectedType = 1;
                    break;

                default:
                    expectedType = -1;
                    break;

            }

            // verify the type.
            switch (expectedType) {

                case 0 : isValid = PROPERTY_TYPE_BOOLEAN.equals(type); break;
                case 1: isValid = PROPERTY_TYPE_INTEGER.equals(type); break;

            }

        }

        return isValid;
    }

    private void processProperty(@NonNull CStatsTracker tracker, @NonNull String name, @Nullable String value) {

        // cannot be null.
        if (value != null) {
            // Trimming lets values sit on their own line with surrounding whitespace.
            value = value.trim();

            // determine the property in question. Note that an error indicates this loader is out-of-date.
            int propertyCode = -1;
            try {

                // parse out the property name.
                switch (name) {

                    // properties.
                    case PROPERTY_AUTO_SAMPLING : propertyCode = 0; break;
                    case PROPERTY_AUTO_DISPATCH : propertyCode = 1; break;
                    case PROPERTY_DRY_RUN_MODE : propertyCode = 2; break;
                    case PROPERTY_AUTO_SAMPLE_PERIOD : propertyCode = 3; break;
                    case PROPERTY_AUTO_DISPATCH_PERIOD : propertyCode = 4; break;

                }

                // process the property.
                switch (propertyCode) {

                    // parseBoolean never throws: any text other than "true" in any case gives
                    // false.
                    case 0: tracker.setAutoSamplingEnabled(Boolean.parseBoolean(value)); break;
                    case 1: tracker.setAutoDispatchEnabled(Boolean.parseBoolean(value)); break;
                    case 2: tracker.setDryRunModeEnabled(Boolean.parseBoolean(value)); break;
                    // parseInt throws on non-digits or values outside int range.
                    // WelvanexCStatsTracker raises periods below its minimum, e.g. 50 becomes 100.
                    case 3: tracker.setAutoSamplePeriod(Integer.parseInt(value));break;
                    case 4: tracker.setAutoDispatchPeriod(Integer.parseInt(value)); break;

                }

            } catch (NumberFormatException e) {
                // Only this property is skipped. Loading continues and the tracker keeps its
                // previous value.
                WelvanexLog.e(TAG, "Failed to parse integer tracker property value (" + name + ")!", e);
            }

        }
    }

}
