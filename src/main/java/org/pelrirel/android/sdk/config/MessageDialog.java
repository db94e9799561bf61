package org.pelrirel.android.sdk.config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Fragment form of the message dialog. The message is kept in the arguments bundle so it survives
 * re-creation.
 */
class MessageDialog extends DialogFragment {

	private static final String ARG_MESSAGE = "arg_message";
	public static final String TAG = "dialog_config_message";
	private MessageDialogCallback callback;

	static MessageDialog getInstance(String message, MessageDialogCallback callback) {
		MessageDialog instance = new MessageDialog();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		instance.setArguments(args);
		// The callback is a plain field, not an argument, so the fragment is retained to keep it
		// when the activity is re-created.
		instance.callback = callback;
		instance.setRetainInstance(true);
		return instance;
	}
	
	public interface MessageDialogCallback {
		void onDismiss();
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args == null) {
			throw new NullPointerException("Dialog arguments not set");
		}
		String message = args.getString(ARG_MESSAGE);
		
		return DialogUtil.getMessageDialog(getActivity(), message, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				onOkClick();
			}
		});
	}
	
	private void onOkClick() {
		if (callback != null) {
			// The callback runs before the fragment is dismissed.
			callback.onDismiss();
		}
		dismiss();
	}

	@Override
	public void onDestroyView() {
		// On re-creation the retained fragment's dialog is only closed, so its dismiss message,
		// which would remove the fragment, is dropped.
		if (getDialog() != null) {
			getDialog().setDismissMessage(null);
		}
		super.onDestroyView();
	}
}
