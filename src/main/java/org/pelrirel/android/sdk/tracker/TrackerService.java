/*
 * Declares session start, event and session end tracking for a service that also follows onResume
 * and onPause.
 */
package org.pelrirel.android.sdk.tracker;

import java.util.Map;

import org.pelrirel.android.sdk.LifecycleAware;

/**
 * Tracks sessions and events
 */
public interface TrackerService extends LifecycleAware {
    void trackSessionStart();

    void trackEvent(String eventType, Map<String, Object> data);

    void trackSessionEnd(Map<String, Object> data);
}
