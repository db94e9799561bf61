/*
 * Shows the config's message, if any, as a plain AlertDialog on the given activity and decides
 * when the callback receives the config. A null message hands the config on at once. Message types
 * "none", "future" and "required" pick an OK dialog, an optional update prompt or a forced one,
 * and the hand-off waits until the user presses a button.
 */
package org.pelrirel.android.sdk.config;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class ConfigServiceAndroidNoFragmentImpl extends ConfigServiceAndroidBaseImpl {
	
	ConfigServiceAndroidNoFragmentImpl(Context context) {
		super(context);
	}

	@Override
	protected void processConfig(final Activity activity, final Config config, final ConfigService.Callback callback) {
		AlertDialog dialog = null;
		String message = config.getMessage();
		if (message == null) {
			callback.onConfigLoaded(config);
		} else {
			String messageType = config.getMessageType();
			if ("none".equals(messageType)) {
				dialog = DialogUtil.getMessageDialog(activity, message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callback.onConfigLoaded(config);
					}
				});
			}
			if ("future".equals(messageType)) {
				// Optional update: OK goes to the inherited onUpdateApproved without handing on
				// the config, while Cancel closes the dialog and continues loading.
				dialog = DialogUtil.getUpdateMessageDialog(activity, message, false, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onUpdateApproved();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
						callback.onConfigLoaded(config);
					}
				});
			}
			if ("required".equals(messageType)) {
				// Forced update: this dialog never hands on the config, and Cancel ends the
				// activity instead.
				dialog = DialogUtil.getUpdateMessageDialog(activity, message, true, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						onUpdateApproved();
					}
				}, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						activity.finish();
					}
				});
			}
		}
		
		// An unknown message type leaves dialog null, so nothing is shown and the config is handed
		// on at once. A dialog built while isActivityResumed is false is dropped.
		if (dialog != null && isActivityResumed) {
			dialog.show();
		} else if (dialog == null && message != null) {
			callback.onConfigLoaded(config);
		}
	}
}
