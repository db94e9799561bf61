/*
 * Runs file downloads for a bound client. startDownload creates one background task per request
 * and counts it as running. The task checks connectivity, opens an HTTP connection, compares the
 * reported size with free internal memory, then streams the body into a private app file. Progress
 * and the outcome reach the caller's callback on the main thread. The task returns either the
 * saved path or one of three error codes, which onPostExecute turns into a typed failure. When the
 * shared running count falls to zero, the service flags itself stopped and ends.
 */
package org.pelrirel.android.sdk.download;

import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.pelrirel.android.sdk.util.ConnectionUtil;
import org.pelrirel.android.sdk.util.StorageUtil;

public class DownloadExecutionService extends Service {
	private static final String TAG = DownloadExecutionService.class
			.getSimpleName();
	/**
	 * Bytes copied per read; a read may return fewer.
	 */
	private static final int BUFFER_SIZE = 8192;

	private DownloadExecutionBinder binder;
	/**
	 * Set when the last running download finishes; DownloadServiceAndroidImpl.onPause reads it to
	 * decide whether to drop its reference to this service.
	 */
	private boolean isStopped;
	/**
	 * Tasks started but not yet finished. It is raised in startDownload and lowered in
	 * onPostExecute. With two downloads it goes 2, then 1 after the first ends (the service stays
	 * up), then 0, which stops the service.
	 */
	private int runningDownloads;

	@Override
	public void onCreate() {
		super.onCreate();
		binder = new DownloadExecutionBinder();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	void startDownload(String fileUrl, String destinationFileName,
			DownloadService.Callback callback) {
		// Each call gets its own task holding its own callback, so results go back to the caller
		// that asked.
		DownloadTask task = new DownloadTask(callback);
		runningDownloads++;
		// These arrive in doInBackground as param[0], the URL, and param[1], the destination file
		// name.
		task.execute(fileUrl, destinationFileName);
	}

	boolean isStopped() {
		return isStopped;
	}

	/**
	 * Returned by onBind; the client casts it and calls getService to reach this service object
	 * directly.
	 */
	class DownloadExecutionBinder extends Binder {
		DownloadExecutionService getService() {
			return DownloadExecutionService.this;
		}
	}

	/**
	 * The String result carries either the saved file's path or one of the error codes below;
	 * progress values are whole percentages.
	 */
	private class DownloadTask extends AsyncTask<String, Float, String> {
		private static final String ERROR_INSUFFICIENT_STORAGE = "insufficient_storage";
		private static final String ERROR_NO_CONNECTION = "no_connection";
		private static final String ERROR_NO_INTERNET_CONNECTION = "no_internet_connection";

		private DownloadService.Callback callback;

		private DownloadTask(DownloadService.Callback callback) {
			this.callback = callback;
		}

		@Override
		protected String doInBackground(String... param) {
			String result = null;
			// Without connectivity nothing is opened and the result is the no-internet code.
			if (ConnectionUtil.hasInternetConnection(DownloadExecutionService.this)) {
				String url = param[0];
				HttpURLConnection conn = establishConnection(url);
				File file = null;

				if (conn == null) {
					Log.w(TAG, "No connection available. Aborting download");
					result = ERROR_NO_CONNECTION;
				} else {
					// The reported body length in bytes, checked against free internal memory
					// before any file is touched.
					long downloadSize = conn.getContentLength();
					long availableInternalMemory = StorageUtil
							.getAvailableInternalMemory();
					// Only when free memory is strictly larger is the old file removed and the
					// body saved. Otherwise the connection is closed here, because download(),
					// which would close it, is not reached.
					if (availableInternalMemory > downloadSize) {
						String fileName = param[1];
						// Deletes any earlier file of that name and keeps its File for the result
						// path. download() writes the same name through openFileOutput, so this
						// path points at the new file.
						file = cleanDestinationFile(fileName);
						if (download(fileName, conn)) {
							Log.d(TAG, "File downloaded");
						} else {
							// Clearing file keeps the error code from being replaced by a path
							// below.
							file = null;
							result = ERROR_NO_CONNECTION;
						}
					} else {
						Log.w(TAG, "Insufficient storage space. Needed: "
								+ downloadSize + ", available: "
								+ availableInternalMemory);
						conn.disconnect();
						result = ERROR_INSUFFICIENT_STORAGE;
					}
				}

				// file is still set only after a completed download, so the path replaces result
				// only on success.
				if (file != null) {
					result = file.getPath();
				}

			} else {
				Log.w(TAG, "No Internet connection available");
				result = ERROR_NO_INTERNET_CONNECTION;
			}
			return result;
		}

		/**
		 * Returns null when the URL is malformed or the connection cannot be opened;
		 * doInBackground maps null to the connection-failure code.
		 */
		public HttpURLConnection establishConnection(String urlString) {
			HttpURLConnection conn = null;
			try {
				URL url = new URL(urlString);
				conn = (HttpURLConnection) url.openConnection();
			} catch (MalformedURLException e) {
				Log.e(TAG, "Could not download file. Malformed URL", e);
			} catch (IOException e) {
				Log.e(TAG, "Could not establish a connection", e);
			}
			return conn;
		}

		/**
		 * Copies the response body into the app's private file of that name. It returns true only
		 * if every read and write finishes without an IOException. Streams and connection are
		 * closed in every case.
		 */
		private boolean download(String fileName, HttpURLConnection conn) {
			boolean success = false;
			BufferedInputStream in = null;
			BufferedOutputStream out = null;
			try {
				in = new BufferedInputStream(conn.getInputStream());
				out = new BufferedOutputStream(openFileOutput(fileName,
						MODE_PRIVATE));
				byte data[] = new byte[BUFFER_SIZE];
				int total = 0;
				int count;
				int lastProgress = -1;
				long downloadSize = conn.getContentLength();
				while ((count = in.read(data, 0, data.length)) != -1) {
					total += count;
					out.write(data, 0, count);
					// progress is reported as the percentage grows
					int currentProgress = (int) ((total / (float) downloadSize) * 100);
					// Truncation makes many reads share one percent, so only a higher value is
					// published. For a 20000-byte file read as 8192, 4096 and 7712 bytes, the
					// totals 8192, 12288 and 20000 give 40, 61 and 100.
					if (currentProgress > lastProgress) {
						lastProgress = currentProgress;
						publishProgress((float) currentProgress);
					}
				}
				success = true;
			} catch (IOException e) {
				Log.e(TAG, "Could not download file", e);
			} finally {
				// Closing the output flushes its buffer to the file; an error there is ignored and
				// leaves success unchanged.
				if (out != null) {
					try {
						out.close();
					} catch (IOException e) {
						// should not get here
					}
				}
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						// should not get here
					}
				}
				if (conn != null) {
					conn.disconnect();
				}
			}
			return success;
		}

		private File cleanDestinationFile(String fileName) {
			// Resolves the name inside the app's private files directory, the same place
			// openFileOutput writes.
			File file = getFileStreamPath(fileName);
			String filePath = file.getPath();
			if (file.exists()) {
				file.delete();
				Log.d(TAG, "File " + filePath
						+ " already exists and was deleted");
			} else {
				Log.d(TAG, "Downloading file to " + filePath);
			}
			return file;
		}

		@Override
		protected void onProgressUpdate(Float... progress) {
			if (callback != null) {
				callback.onDownloadProgress(progress[0].intValue());
			}
		}

		@Override
		protected void onPostExecute(String result) {
			if (callback != null) {
				String message = "Download failed";
				if (ERROR_NO_INTERNET_CONNECTION.equals(result)) {
					callback.onDownloadFailed(new DownloadServiceException(
							message,
							DownloadServiceException.FailureType.NO_INTERNET_CONNECTION));
				} else if (ERROR_NO_CONNECTION.equals(result)) {
					callback.onDownloadFailed(new DownloadServiceException(
							message,
							DownloadServiceException.FailureType.CONNECTION_FAILURE));
				} else if (ERROR_INSUFFICIENT_STORAGE.equals(result)) {
					callback.onDownloadFailed(new DownloadServiceException(
							message, DownloadServiceException.FailureType.INSUFFICIENT_STORAGE));
				} else {
					callback.onDownloadComplete(result);
				}
			}
			// The service stops itself only after its last running download.
			if (--runningDownloads == 0) {
				isStopped = true;
				stopSelf();
			}
		}
	}
}
