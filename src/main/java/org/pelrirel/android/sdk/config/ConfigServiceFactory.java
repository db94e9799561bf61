/*
 * Static entry point for the config service: getConfigService returns ConfigServiceAndroidImpl,
 * getConfigServiceNoFragments the plain-AlertDialog variant, each a new instance.
 */
package org.pelrirel.android.sdk.config;

import android.app.Activity;
import android.content.Context;

public final class ConfigServiceFactory {

	private ConfigServiceFactory() {
		//not allowed
	}
	
	public static ConfigService<Activity> getConfigService(Context context) {
		return new ConfigServiceAndroidImpl(context);
	}
	
	public static ConfigService<Activity> getConfigServiceNoFragments(Context context) {
		return new ConfigServiceAndroidNoFragmentImpl(context);
	}
}
