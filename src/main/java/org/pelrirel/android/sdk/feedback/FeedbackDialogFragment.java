/*
 * Wraps FeedbackDialog in a support DialogFragment. getInstance stores the layout and theme ids in
 * the fragment arguments. onCreateDialog rebuilds the dialog from them whenever the fragment needs
 * one.
 */
package org.pelrirel.android.sdk.feedback;

import android.app.Dialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

class FeedbackDialogFragment extends DialogFragment {
	
	private FeedbackDialog.FeedbackDialogCallback callback;
	public final static String TAG = "dialog_feedback";
	private final static String DIALOG_LAYOUT_XML = "dialog_layout_xml";
	private final static String DIALOG_THEME = "dialog_theme";
	
	static FeedbackDialogFragment getInstance(int layoutId,
			int dialogTheme,
			FeedbackDialog.FeedbackDialogCallback callback) {
		FeedbackDialogFragment dialog = new FeedbackDialogFragment();
		// The callback cannot be put in the arguments bundle, so it lives only in this field.
		dialog.callback = callback;
		// Retained, so the callback field outlives the activity's re-creation.
		dialog.setRetainInstance(true);
		
		Bundle data = new Bundle();
		data.putInt(DIALOG_LAYOUT_XML, layoutId);
		data.putInt(DIALOG_THEME, dialogTheme);
		dialog.setArguments(data);
		
		return dialog;
	}
	
	@Override
	public @NonNull Dialog onCreateDialog(Bundle savedInstanceState) {
		Bundle dialogData = getArguments();
		// Both values are required; getInstance puts both into the bundle.
		if (dialogData == null || dialogData.isEmpty()) {
			throw new IllegalArgumentException("Requiered data is missing!");
		}
		int dialogXml = dialogData.getInt(DIALOG_LAYOUT_XML);
		// getInt returns 0 for an absent key, so 0 counts as no layout; the theme gets no such
		// check.
		if (dialogXml == 0) {
			throw new IllegalArgumentException("Missing dialog layout id.");
		}
		int theme = dialogData.getInt(DIALOG_THEME);
		return new FeedbackDialog(getActivity(), dialogXml, theme, callback);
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
