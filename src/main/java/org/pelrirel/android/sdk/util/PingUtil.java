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
     * The request runs on a thread of its own, since events are tracked from the UI thread too.
     *
     * @return the milliseconds an HTTP request to url takes, or -1 when offline or when it fails
     */
    public static long getLatency(final String url, Context context) {
        final long[] latency = { -1 };
        if (ConnectionUtil.hasInternetConnection(context)) {
            Thread ping = new Thread(new Runnable() {
                @Override
                public void run() {
                    latency[0] = ping(url);
                }
            });
            ping.start();
            try {
                ping.join();
            } catch (InterruptedException e) {
                Log.w(TAG, "Interrupted while measuring the latency", e);
            }
        }
        return latency[0];
    }

    private static long ping(String url) {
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
