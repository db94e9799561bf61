/*
 * Forwards Android activity lifecycle callbacks to a fixed list of retention providers. At
 * construction, the configuration's registered services are turned into provider instances through
 * RetentionProviderFactory, with the internal session tracker always placed first, and the list
 * never changes afterwards. onStart and onStop each make a single connectivity check. When online
 * they pass the call to every provider in list order, and when offline no provider sees the call.
 * Only the application context is kept, so the stored context does not tie the service to one
 * activity.
 */
package org.pelrirel.android.sdk.retention;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.pelrirel.android.sdk.retention.provider.RetentionProvider;
import org.pelrirel.android.sdk.retention.provider.RetentionProviderFactory;
import org.pelrirel.android.sdk.util.ConnectionUtil;

class RetentionServiceAndroidImpl implements RetentionService<Activity> {
	
	private static final String TAG = RetentionServiceAndroidImpl.class.getSimpleName();
	
	private Context context;
	private List<RetentionProvider> providers;

	RetentionServiceAndroidImpl(Context context, RetentionServiceConfiguration configuration) {
		// Must run before initProviders, which reads this field to build the providers.
		this.context = context.getApplicationContext();
		this.providers = initProviders(configuration);
	}

	private List<RetentionProvider> initProviders(RetentionServiceConfiguration configuration) {
		// An empty configuration is rejected even though the internal provider would still be
		// added, so callers must register at least one external service.
		if (configuration.isEmpty()) {
			throw new IllegalArgumentException("No retention service providers registerred");
		}
		
		Map<ExternalRetentionService, String> registeredProviders = configuration.getRegisteredProviders();
		List<RetentionProvider> providers = new LinkedList<RetentionProvider>();
		
		// add internal tracking provider
		RetentionProvider defaultProvider = RetentionProviderFactory.getProvider(context,
				ExternalRetentionService.IMPERIA_ONLINE, null);
		providers.add(defaultProvider);
		
		// other providers
		for (Map.Entry<ExternalRetentionService, String> providerEntry : registeredProviders.entrySet()) {
			RetentionProvider provider = RetentionProviderFactory.getProvider(context,
					providerEntry.getKey(), providerEntry.getValue());
			if (provider != null) {
				providers.add(provider);
			}
		}
		
		return providers;
	}

	@Override
	public void onStart(Activity activity) {
		if (ConnectionUtil.hasInternetConnection(activity)) {
			for (RetentionProvider provider : providers) {
				if (provider != null) {
					provider.onStart(activity);
					Log.d(TAG, "Tracked on session start with " + provider.getServiceProvider());					
				}
			}
		} else {
			Log.d(TAG, "No Internet connection available. Tracking disabled");
		}
	}

	@Override
	public void onStop(Activity activity, Map<String, Object> data) {
		if (ConnectionUtil.hasInternetConnection(activity)) {
			for (RetentionProvider provider : providers) {
				if (provider != null) {
					provider.onStop(activity, data);
					Log.d(TAG, "Tracked on session end with " + provider.getServiceProvider());
				}
			}
		} else {
			Log.d(TAG, "No Internet connection available. Tracking disabled");
		}
	}
	
}
