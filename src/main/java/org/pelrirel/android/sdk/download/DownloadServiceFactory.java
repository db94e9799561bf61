/*
 * Creates the Android-backed download service; each call returns a new instance.
 */
package org.pelrirel.android.sdk.download;

import android.content.Context;

public final class DownloadServiceFactory {
	
	private DownloadServiceFactory() {
	}
	
	public static DownloadService getDownloadService(Context context) {
		return new DownloadServiceAndroidImpl(context);
	}
}
