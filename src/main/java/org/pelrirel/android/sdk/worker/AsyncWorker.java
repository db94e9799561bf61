package org.pelrirel.android.sdk.worker;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * A helper class that controls worker threads.<br/>
 *
 * @param <P>
 *            The type of the parameters that are passed as an input to this
 *            task on runtime.
 * @param <R>
 *            They type of the result that this task will return on completion.
 */
public abstract class AsyncWorker<P, R> {

    /** Log TAG. */
    private static final String TAG = AsyncWorker.class.getSimpleName();

    /** The maximum number of threads available for the worker. */
    private static final int MAX_THREADS = 2;

    /** Static thread executor available for any of the workers. */
    private static final ExecutorService EXECUTOR = Executors
            .newFixedThreadPool(MAX_THREADS);

    /** The Handler of the UI thread. */
    private Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The task that will be executed asynchronously.<br/>
     */
    private FutureTask<R> future;

    /**
     * Create a new worker object.
     *
     * @param param
     *            The parameters that will be passed to the worker, on runtime.
     */
    public AsyncWorker(final P param) {
        // Initialize the callable
        Callable<R> callable = new Callable<R>() {
            @Override
            public R call() throws Exception {
                // The parameter is captured at construction, so each run sees the same value.
                return doInBackground(param);
            }
        };

        // Initialize the future completion listener
        future = new FutureTask<R>(callable) {
            @Override
            protected void done() {
                try {
                    // The task has already completed when done() runs, so get() returns without
                    // blocking.
                    R result = get();
                    // This runs on the pool thread, not the UI thread. UI changes must go through
                    // postRunnableOnUIThread.
                    onDone(result);
                } catch (InterruptedException e) {
                    Log.w(TAG, "Worker interrupted while computing result", e);
                } catch (ExecutionException e) {
                    // Thrown when doInBackground threw. onDone is then skipped and the failure is
                    // only logged.
                    Log.w(TAG, "An error occurred while executing worker", e);
                }
            }
        };
    }

    /**
     * Code to be executed in background. This is like doInBackground from
     * {@link AsyncTask}.
     *
     * @param param
     *            The parameters that were used to initialize this worker.
     * @return The result of this worker.
     */
    protected abstract R doInBackground(P param);

    /**
     * Callback that is invoked on the worker thread when the work is
     * completed and will receive the resulting value from
     * {@link AsyncWorker#doInBackground(Object)}.
     *
     * @param result
     *            The result of {@link AsyncWorker#doInBackground(Object)}.
     */
    protected abstract void onDone(R result);

    /**
     * Send a runnable to be executed on the UI thread.<br/>
     * This should be used when the actual UI manipulation is done after the
     * work was completed. This is like onPostExecute from {@link AsyncTask}.
     *
     * @param doneRunnable
     *            The runnable to be executed on the UI thread.
     */
    protected void postRunnableOnUIThread(Runnable doneRunnable) {
        if (handler != null) {
            handler.post(doneRunnable);
        }
    }

    /**
     * Submit the task for execution to the thread executor.
     */
    public void execute() {
        // The shared pool has two threads, so at most two workers run at once and later ones wait
        // in its queue. A FutureTask runs only once, so calling this again does not repeat the
        // work.
        EXECUTOR.execute(future);
    }
}
