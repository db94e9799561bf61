package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Measures the latency to a server.
 */
public final class PingUtil {
    private static final String TAG = PingUtil.class.getSimpleName();

    private static final int TIMEOUT_MILLIS = 2000;

    private PingUtil() {
        // private constructor prevents instantiation
    }

    /**
     * @return the milliseconds an HTTP request to url takes, or -1 when offline or when it fails
     */
    public static long getLatency(String url, Context context) {
        if (!ConnectionUtil.hasInternetConnection(context)) {
            return -1;
        }
        long latency = -1;
        HttpURLConnection conn = null;
        try {
            long start = System.currentTimeMillis();
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(TIMEOUT_MILLIS);
            conn.setReadTimeout(TIMEOUT_MILLIS);
            conn.getResponseCode();
            latency = System.currentTimeMillis() - start;
        } catch (IOException e) {
            Log.w(TAG, "Could not reach " + url, e);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        return latency;
    }
}
