/*
 * Contract for starting a download that reports percent progress, the saved path or a typed
 * failure through a per-request callback.
 */
package org.pelrirel.android.sdk.download;

import org.pelrirel.android.sdk.LifecycleAware;

public interface DownloadService extends LifecycleAware {
	void download(String fileUrl, String destinationFileName,
			Callback callback);

	public interface Callback {
		void onDownloadProgress(int currentProgress);

		void onDownloadComplete(String filePath);

		void onDownloadFailed(DownloadServiceException e);
	}
}
