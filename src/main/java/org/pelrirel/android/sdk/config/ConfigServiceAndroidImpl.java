/*
 * Shows a config's message in a dialog fragment picked by its message type and reports the config
 * to the callback when that dialog is dismissed; the activity must be a FragmentActivity.
 */
package org.pelrirel.android.sdk.config;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

/**
 * Shows config messages as support-library dialog fragments.
 */
class ConfigServiceAndroidImpl extends ConfigServiceAndroidBaseImpl {

	ConfigServiceAndroidImpl(Context context) {
		super(context);
	}

	@Override
	public void loadConfig(Activity activity, String configUrl, ConfigService.Callback callback) {
		// Checked before the request is queued, so a wrong activity throws at once rather than
		// later, when processConfig casts it.
		if (!(activity instanceof FragmentActivity)) {
			throw new IllegalArgumentException("The activity is not FragmentActivity");
		}
		super.loadConfig(activity, configUrl, callback);
	}

	@Override
	protected void processConfig(final Activity activity, final Config config, final ConfigService.Callback callback) {
		String message = config.getMessage();
		if (message == null) {
			callback.onConfigLoaded(config);
			return;
		}
		DialogFragment dialog = null;
		String tag = null;
		String messageType = config.getMessageType();
		if ("none".equals(messageType)) {
			dialog = MessageDialog.getInstance(message, new MessageDialog.MessageDialogCallback() {
				@Override
				public void onDismiss() {
					callback.onConfigLoaded(config);
				}
			});
			tag = MessageDialog.TAG;
		} else if ("future".equals(messageType) || "required".equals(messageType)) {
			// Only "required" forces the update; "future" shows the same dialog without forcing
			// it.
			boolean isForce = "required".equals(messageType);
			dialog = UpdateMessageDialog.getInstance(message, isForce, new UpdateMessageDialog.ForceUpdateMessageDialogCallback() {
				@Override
				public void onUpdate() {
					onUpdateApproved();
				}

				@Override
				public void onDismiss() {
					callback.onConfigLoaded(config);
				}
			});
			tag = UpdateMessageDialog.TAG;
		}
		// An unknown message type shows nothing and reports at once. When the activity is not
		// resumed, the dialog is neither shown nor dismissed, so the callback is not called.
		if (dialog == null) {
			callback.onConfigLoaded(config);
		} else if (isActivityResumed) {
			dialog.show(((FragmentActivity) activity).getSupportFragmentManager(), tag);
		}
	}
}
