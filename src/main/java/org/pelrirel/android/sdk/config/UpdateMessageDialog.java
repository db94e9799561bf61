/*
 * Retained DialogFragment showing an update prompt from DialogUtil.getUpdateMessageDialog, with
 * the message and force flag kept in the arguments Bundle so they survive re-creation. OK forwards
 * to the callback's onUpdate. Cancel finishes the host activity when forced, or else calls
 * onDismiss. Instances must come from getInstance, since onCreate, onCreateDialog and the cancel
 * path throw NullPointerException when the arguments are missing.
 */
package org.pelrirel.android.sdk.config;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

class UpdateMessageDialog extends DialogFragment {
	private static final String ARG_FORCE = "arg_force";
	private static final String ARG_MESSAGE = "arg_message";
	public static final String TAG = "dialog_force_update";
	private ForceUpdateMessageDialogCallback callback;
	
	public interface ForceUpdateMessageDialogCallback {
		void onUpdate();
		void onDismiss();
	}
	
	static UpdateMessageDialog getInstance(String message, boolean force, ForceUpdateMessageDialogCallback callback) {
		UpdateMessageDialog instance = new UpdateMessageDialog();
		Bundle args = new Bundle();
		args.putString(ARG_MESSAGE, message);
		args.putBoolean(ARG_FORCE, force);
		instance.setArguments(args);
		// The callback is not restored on re-creation, so the fragment is retained to keep it when
		// the activity is re-created.
		instance.callback = callback;
		instance.setRetainInstance(true);
		return instance;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Forced prompts are also made non-cancelable on the fragment, because DialogFragment
		// applies its own cancelable flag to the dialog it creates.
		if (isForce()) {
			this.setCancelable(false);
		}
	}

	/**
	 * Reads the flag from the arguments on each call instead of caching it, and throws when
	 * getInstance was bypassed.
	 */
	private boolean isForce() {
		Bundle args = getArguments();
		if (args == null) {
			throw new NullPointerException("Dialog arguments not set");
		}
		return args.getBoolean(ARG_FORCE);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle args = getArguments();
		if (args == null) {
			throw new NullPointerException("Dialog arguments not set");
		}
		String message = args.getString(ARG_MESSAGE);
		boolean isForce = args.getBoolean(ARG_FORCE);
		
		return DialogUtil.getUpdateMessageDialog(getActivity(), message, isForce, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				onUpdateApproved();
			}
		}, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int buttonId) {
				onUpdateCancelled();
			}
		});
	}
	
	private void onUpdateCancelled() {
		// Forced: Cancel ends the host activity and the callback is not told. Not forced:
		// onDismiss runs only when a callback is set.
		if (isForce()) {
			this.getActivity().finish();
		} else if (callback != null) {
			callback.onDismiss();
		}
	}
	
	/**
	 * With no callback, OK does nothing beyond the button closing the dialog.
	 */
	private void onUpdateApproved() {
		if (callback != null) {
			callback.onUpdate();
		}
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
