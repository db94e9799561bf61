package org.pelrirel.android.sdk.tracker;

import android.content.Context;

/**
 * Factory that creates a TrackerService
 */
public final class TrackerServiceFactory {
    /**
     * Only the first call creates the instance. The context and pingUrl of later calls are
     * ignored.
     */
    private static TrackerServiceAndroidImpl instance = null;

    private TrackerServiceFactory() {
        // private constructor prevents instantiation
    }

    /**
     * Either returns an existing instance or creates new one
     *
     * @param context  context to be used in TrackerService
     * @param pingUrl  URL used to measure the latency
     * @return TrackerService the service that can be used to track events
     */
    public static synchronized TrackerService getTrackerService(Context context, String pingUrl) {
        if (instance == null) {
            instance = new TrackerServiceAndroidImpl(context, pingUrl);
        }
        return instance;
    }
}
