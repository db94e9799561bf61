/*
 * Connects a caller to DownloadExecutionService. onResume starts and binds the service, the
 * connection callback stores the service object, and download forwards requests only while that
 * object is held. onPause unbinds and drops the reference once the service reports it has stopped.
 */
package org.pelrirel.android.sdk.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

class DownloadServiceAndroidImpl implements DownloadService {
	private Context context;
	private boolean isBound;
	private DownloadExecutionService service;
	private DownloadServiceConnection connection;

	DownloadServiceAndroidImpl(Context context) {
		this.context = context.getApplicationContext();
		connection = new DownloadServiceConnection();
	}

	@Override
	public void onResume() {
		Intent intent = new Intent(context, DownloadExecutionService.class);
		// The service is started as well as bound, so it keeps running after unbind and downloads
		// continue across onPause; it ends itself through stopSelf.
		context.startService(intent);
		if (!isBound) {
			isBound = context.bindService(intent, connection,
					Context.BIND_AUTO_CREATE);
		}
	}

	@Override
	public void onPause() {
		// Unbinds only once the connection has delivered the service; the reference itself
		// survives unless the service has stopped.
		if (isBound && service != null) {
			context.unbindService(connection);
			isBound = false;
		}
		if (service != null && service.isStopped()) {
			service = null;
		}
	}

	@Override
	public void download(String fileUrl, String destinationFileName,
			Callback callback) {
		// Binding completes asynchronously, so a call made before onServiceConnected is dropped
		// and its callback never hears back.
		if (isBound && service != null) {
			service.startDownload(fileUrl, destinationFileName, callback);
		}
	}

	private class DownloadServiceConnection implements ServiceConnection {
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			isBound = true;
			// The cast holds because DownloadExecutionService.onBind returns a
			// DownloadExecutionBinder.
			DownloadExecutionService.DownloadExecutionBinder downloadBinder = (DownloadExecutionService.DownloadExecutionBinder) binder;
			service = downloadBinder.getService();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			isBound = false;
			service = null;
		}
	}
}
