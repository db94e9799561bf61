// Stand-in for Google Play services' cloud messaging client, which is not served here: it reads the
// message type that a push intent carries.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	public static final String MESSAGE_TYPE_SEND_ERROR = "send_error";
	private static final String EXTRA_MESSAGE_TYPE = "message_type";

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging();
	}

	/**
	 * A push intent without a message type is a plain message.
	 */
	public String getMessageType(Intent intent) {
		String messageType = intent.getStringExtra(EXTRA_MESSAGE_TYPE);
		return messageType == null ? MESSAGE_TYPE_MESSAGE : messageType;
	}
}
