/*
 * Static entry point that returns a new CrossPromotionServiceAndroidImpl on each call; the class
 * itself cannot be instantiated.
 */
package org.pelrirel.android.sdk.crossPromotion;

import android.app.Activity;
import android.content.Context;

public final class CrossPromotionServiceFactory {

	private CrossPromotionServiceFactory() {
		//not allowed
	}
	
	public static CrossPromotionService<Activity> getCrossPromotionService(Context context) {
		return new CrossPromotionServiceAndroidImpl(context);
	}
}
