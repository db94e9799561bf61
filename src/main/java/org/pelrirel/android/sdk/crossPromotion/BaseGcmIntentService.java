package org.pelrirel.android.sdk.crossPromotion;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.List;

/**
 * Handles GCM intents passed on by BaseGcmBroadcastReceiver. Subclasses supply the target
 * activity, the notification, its id and send-error handling.
 */
public abstract class BaseGcmIntentService extends IntentService {
	private static final String TAG = BaseGcmIntentService.class.getSimpleName();
	public static final String MESSAGE_EXTRA = "message";
	private static final String MESSAGE_PROPERTY_CODE = "code";
	private static final String MESSAGE_PROPERTY_IS_VALID = "isValid";
	private static final String MESSAGE_PROPERTY_TIME_REMAINING = "timeRemaining";
	private static final String TRUE = "true";
	private static final int CALLBACK_INTENT_REQUEST_CODE = 11;
	
	public BaseGcmIntentService() {
		super(TAG);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		// The getMessageType() intent parameter must be the intent you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents without extras and unknown message types are ignored, but the wake lock is still
		// released below.
		if (!extras.isEmpty()) {
			/*
			 * Filter messages based on message type. Since it is likely that
			 * GCM will be extended in the future with new message types, just
			 * ignore any message types you're not interested in, or that you
			 * don't recognize.
			 */
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR
					.equals(messageType)) {
				Log.w(TAG, "An error occurred while sending push notification");
				onSendError();
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				Log.i(TAG, "Push notification received");
				onMessage(extras);
			}
		}
		// Release the wake lock provided by the WakefulBroadcastReceiver.
		BaseGcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * If this app is on top, opens the target activity directly. Otherwise it posts a notification
	 * that opens it when tapped.
	 */
	private void onMessage(Bundle extras) {
		CrossPromotionMessage message = parseMessage(extras);
		Intent callbackIntent = createCallbackIntent(message);
		if (callbackIntent != null) {
			if (checkAppInForeground()) {
				startActivity(callbackIntent);
			} else {
				NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
				PendingIntent notificationIntent = PendingIntent.getActivity(
						this, CALLBACK_INTENT_REQUEST_CODE, callbackIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				builder.setContentIntent(notificationIntent);
				Notification notification = createNotification(builder, message);
				sendNotification(notification);
			}
		}
	}

	/**
	 * All values arrive as strings. Only the exact string "true" counts as valid. An invalid
	 * message keeps code null and timeRemaining 0. For a valid one, timeRemaining must be a
	 * decimal int, e.g. "3600" gives 3600, otherwise parseInt throws NumberFormatException.
	 */
	private CrossPromotionMessage parseMessage(Bundle extras) {
		String isValidString = extras.getString(MESSAGE_PROPERTY_IS_VALID);
		boolean isValid = TRUE.equals(isValidString);
		int timeRemaining = 0;
		String code = null;
		if (isValid) {
			String timeRemainingString = extras.getString(MESSAGE_PROPERTY_TIME_REMAINING);
			timeRemaining = Integer.parseInt(timeRemainingString);
			code = extras.getString(MESSAGE_PROPERTY_CODE);
		}
		return new CrossPromotionMessage(code, isValid, timeRemaining);
	}
	
	private void sendNotification(Notification notification) {
		NotificationManager nm = (NotificationManager) 
				getSystemService(Context.NOTIFICATION_SERVICE);
		// The subclass picks the id. Posting again with the same id replaces the earlier
		// notification instead of adding another.
		nm.notify(getNotificationId(), notification);
	}
	
	/**
	 * True when the top activity of the most recent task belongs to this app's package. With no
	 * running task the app is not in front.
	 */
	private boolean checkAppInForeground() {
		ActivityManager manager = (ActivityManager) 
				getSystemService(Context.ACTIVITY_SERVICE);
		List<RunningTaskInfo> runningTasks = manager.getRunningTasks(1);
		if (runningTasks.isEmpty()) {
			return false;
		}
		RunningTaskInfo runningTaskInfo = runningTasks.get(0);
		ComponentName componentInfo = runningTaskInfo.topActivity;
		String componentPackage = componentInfo.getPackageName();
		String packageName = this.getPackageName();
		return packageName.equals(componentPackage);
	}
	
	private Intent createCallbackIntent(CrossPromotionMessage message) {
		Class<?> targetClass = getTargetClass();
		Intent callbackIntent = new Intent(this, targetClass);
		// The message travels as a Serializable extra. Extras added after it under the same key
		// replace it.
		callbackIntent.putExtra(MESSAGE_EXTRA, message);
		Bundle additionalExtras = getCallbackIntentExtras();
		if(additionalExtras != null && !additionalExtras.isEmpty()) {
			callbackIntent.putExtras(additionalExtras);
		}
		// NEW_TASK is required to start an activity from a service. SINGLE_TOP hands the intent to
		// an instance already on top via onNewIntent.
		callbackIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		callbackIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		return callbackIntent;
	}
	
	/**
	 * Use this to supply additional extras that need to be passed in the callback intent which launches after the notification is tapped
	 * @return a non-<code>null</code> {@link Bundle} object with the extras if any should be added.
	 * <code>null</code> if no extras need to be added.
	 */
	protected abstract Bundle getCallbackIntentExtras();

	protected abstract int getNotificationId();

	protected abstract Notification createNotification(NotificationCompat.Builder builder, CrossPromotionMessage message);
	
	protected abstract Class<?> getTargetClass();

	protected abstract void onSendError();
}
