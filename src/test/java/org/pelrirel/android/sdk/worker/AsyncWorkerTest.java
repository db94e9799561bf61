/*
 * Checks that AsyncWorker runs doInBackground on a thread other than the main looper's, and that
 * the runnable which onDone posts with postRunnableOnUIThread runs on the main looper's thread.
 * LengthWorker records both threads and a text result in the test's fields, and each test polls
 * those fields through TestSupport.await.
 */
package org.pelrirel.android.sdk.worker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.pelrirel.android.sdk.TestSupport;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AsyncWorkerTest {

	/**
	 * These fields are volatile because the worker thread and the main thread write them while the
	 * test thread reads them.
	 */
	private volatile Thread workThread;
	private volatile String result;
	private volatile Thread uiThread;

	private class LengthWorker extends AsyncWorker<String, Integer> {
		LengthWorker(String param) {
			super(param);
		}

		@Override
		protected Integer doInBackground(String param) {
			workThread = Thread.currentThread();
			// A null param throws NullPointerException here after workThread is already set, so
			// the failure test can tell that the work ran.
			return param.length();
		}

		@Override
		protected void onDone(final Integer length) {
			postRunnableOnUIThread(new Runnable() {
				@Override
				public void run() {
					uiThread = Thread.currentThread();
					result = "length " + length;
				}
			});
		}
	}

	@Test
	public void runsInTheBackgroundAndHandsTheResultToTheUiThread() throws Exception {
		new LengthWorker("egg").execute();
		TestSupport.await(() -> result != null);
		assertEquals("length 3", result);
		assertNotSame(Looper.getMainLooper().getThread(), workThread);
		assertSame(Looper.getMainLooper().getThread(), uiThread);
	}

	@Test
	public void aFailedWorkSkipsOnDone() throws Exception {
		// With null, doInBackground throws. The 200 ms sleep gives a wrongly called onDone time to
		// post its runnable before result is checked to still be null.
		new LengthWorker(null).execute();
		TestSupport.await(() -> workThread != null);
		Thread.sleep(200);
		TestSupport.await(() -> true);
		assertNull(result);
	}
}
