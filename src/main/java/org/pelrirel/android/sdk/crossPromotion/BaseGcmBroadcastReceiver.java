package org.pelrirel.android.sdk.crossPromotion;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

/**
 * Subclass application specific broadcast receiver which extends this one.
 * Add the following to the applications manifest:
 * 
 * <receiver android:name=".YOUR_APPLICATION_BROADCAST_RECEIVER_CLASS" 
 *  		 android:permission="com.google.android.c2dm.permission.SEND" >
 *	<intent-filter>
 *	   <action android:name="com.google.android.c2dm.intent.RECEIVE" />
 *         <category android:name="YOUR_APPLICATION_PACKAGE_NAME" />
 *     </intent-filter>        
 * </receiver>
 */
public abstract class BaseGcmBroadcastReceiver extends WakefulBroadcastReceiver {
	
	/**
	 * Sends the incoming GCM intent on to the app's own service in this package, holding a wake
	 * lock until that service calls completeWakefulIntent.
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String serviceClassName = getServiceClassName();
		// The service must be in the app's package, named by its fully qualified class name.
		ComponentName comp = new ComponentName(context.getPackageName(), serviceClassName);
		// Start the service, keeping the device awake while it is launching.
		startWakefulService(context, intent.setComponent(comp));
		// Marks the ordered broadcast as handled.
		setResultCode(Activity.RESULT_OK);
	}

	/**
	 * Override to return the canonical name of the application specific GCM intent service class
	 */
	protected abstract String getServiceClassName();
}
