package org.pelrirel.android.sdk.util;

import android.content.Context;
import android.os.Handler;

import com.android.volley.ExecutorDelivery;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.NoCache;

/**
 * Builds the HTTP stack and request queues the SDK sends its requests with.
 */
public final class VolleyUtil {
    private static final int NETWORK_THREADS = 2;

    private VolleyUtil() {
        // private constructor prevents instantiation
    }

    public static HttpStack getHttpStack(Context context) {
        return new HurlStack();
    }

    /**
     * @return a started queue that delivers its answers on handler's thread
     */
    public static RequestQueue getRequestQueue(Context context, Handler handler) {
        RequestQueue queue = new RequestQueue(new NoCache(), new BasicNetwork(getHttpStack(context)),
                NETWORK_THREADS, new ExecutorDelivery(handler));
        queue.start();
        return queue;
    }
}
