/*
 * Forwards activity start and stop to the EasyTracker singleton for that activity's context. The
 * key given to the constructor is stored by the superclass, but no method here reads it, and the
 * data map passed to stop is ignored.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

/**
 * Retention provider working with the Google Analytics service
 */
public class GoogleAnalyticsProvider extends RetentionProvider {

    GoogleAnalyticsProvider(String key) {
        super(ExternalRetentionService.GOOGLE_ANALYTICS, key);
    }

    @Override
    public void onStart(Activity activity) {
        EasyTracker.getInstance(activity).activityStart(activity);
    }

    @Override
    public void onStop(Activity activity, Map<String, Object> data) {
        EasyTracker.getInstance(activity).activityStop(activity);
    }

}
