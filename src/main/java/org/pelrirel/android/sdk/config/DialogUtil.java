/*
 * Builds the AlertDialogs used by the config flow: a single-OK message dialog and an OK/Cancel
 * update dialog. It only builds them; callers show them and supply the listeners.
 */
package org.pelrirel.android.sdk.config;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

class DialogUtil {
	private DialogUtil() {
		//not allowed
	}
	
	static AlertDialog getMessageDialog(
			Context context, String message, DialogInterface.OnClickListener onClickListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, onClickListener);
		return dialogBuilder.create();
	}
	
	static AlertDialog getUpdateMessageDialog(
			Context context, String message, boolean isForce, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
		dialogBuilder.setMessage(message);
		dialogBuilder.setPositiveButton(android.R.string.ok, okListener);
		dialogBuilder.setNegativeButton(android.R.string.cancel, cancelListener);
		AlertDialog dialog = dialogBuilder.create();
		// Touching outside never closes the update dialog. When isForce is true,
		// setCancelable(false) also blocks the back key, so only a button closes it. A back-key
		// cancel would not run cancelListener.
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(!isForce);
		return dialog;
	}
}
