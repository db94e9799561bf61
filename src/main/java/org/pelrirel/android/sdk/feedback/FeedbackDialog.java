/*
 * Shows a feedback form from a caller-supplied layout, finding its email field, message field and
 * two buttons by fixed resource names at runtime. A click on send hands both texts to the
 * callback, and the dialog closes only if that returns true. Any other click closes it at once.
 * Touches outside the dialog do not close it.
 */
package org.pelrirel.android.sdk.feedback;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

class FeedbackDialog extends Dialog implements View.OnClickListener {
	// Views
	private EditText userEmailInputField;
	private EditText feedbackInputField;
	
	// View data
	private int dialogXml;
	private FeedbackDialogCallback callback;
	
	// view ids
	private final static String DIALOG_EMAIL_INPUT_FIELD_ID = "feedback_dialog_user_email_input_field";
	private final static String DIALOG_FEEDBACK_INPUT_FIELD_ID = "feedback_dialog_input_field";
	private final static String DIALOG_BUTTON_SEND_ID = "feedback_dialog_btn_send";
	private final static String DIALOG_BUTTON_CANCEL_ID = "feedback_dialog_btn_cancel";
	
	FeedbackDialog(Context context, int dialogXml, int dialogTheme,
			FeedbackDialogCallback callback) {
		super(context, dialogTheme);
		this.dialogXml = dialogXml;
		this.callback = callback;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		View view = initView();
		setContentView(view);
		setCanceledOnTouchOutside(false);
	}
	
	private View initView() {
		LayoutInflater inflater =
				(LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(dialogXml, null);
		
		userEmailInputField = view.findViewById(getViewId(DIALOG_EMAIL_INPUT_FIELD_ID));
		feedbackInputField = view.findViewById(getViewId(DIALOG_FEEDBACK_INPUT_FIELD_ID));
		
		Button sendButton = view.findViewById(getViewId(DIALOG_BUTTON_SEND_ID));
		// Both buttons share this dialog as listener; onClick tells them apart by id.
		sendButton.setOnClickListener(this);
		Button cancelButton = view.findViewById(getViewId(DIALOG_BUTTON_CANCEL_ID));
		cancelButton.setOnClickListener(this);
		
		return view;
	}
	
	/**
	 * Throws if the field was not found in the layout instead of returning empty text.
	 */
	private String getInputFieldText(EditText inputField) {
		if (inputField == null) {
			throw new NullPointerException("Selected input field is null.");
		}
		return inputField.getText().toString();
	}
	
	/**
	 * Looks up an id by name in the app's resources. A result of 0 means there is no such id and
	 * throws, so a layout missing a name fails while the dialog is being built.
	 */
	private int getViewId(String idName) {
		if (idName == null) {
			throw new NullPointerException("Passed id name is null.");
		}
		Resources resources = getContext().getResources();
		int id = resources.getIdentifier(idName, "id", getContext().getPackageName());
		if (id == 0) {
			throw new IllegalArgumentException("Missing or incorrect view id in dialog layout xml file.");
		} else {
			return id;
		}
	}
	
	@Override
	public void onClick(View v) {
		boolean success = true;
		int sendButtonId = getViewId(DIALOG_BUTTON_SEND_ID);
		if (v.getId() == sendButtonId) {
			String userEmail = getInputFieldText(userEmailInputField);
			String feedbackMessage = getInputFieldText(feedbackInputField);
			// A false result, for example on invalid input, keeps the dialog open with the typed
			// text.
			success = callback.sendFeedback(userEmail, feedbackMessage);
		}
		// Cancel is any click other than send, so success stays true and the dialog closes.
		if (success) {
			this.dismiss();
		}
	}
	
	public interface FeedbackDialogCallback {
		public boolean sendFeedback(String userEmail, String feedbackMessage);
	}
}
