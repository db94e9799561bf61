/*
 * Holds which external service a provider stands for, along with its key, and leaves start and
 * stop handling to subclasses, which read the key field directly.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.app.Activity;

import java.util.Map;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

/**
 * A retention service that is told when a session starts and stops.
 */
public abstract class RetentionProvider {

	private ExternalRetentionService serviceProvider;
	protected String key;

	/**
	 * Package-private, so only classes in this package can subclass it.
	 */
	RetentionProvider(ExternalRetentionService serviceProvider, String key) {
		this.serviceProvider = serviceProvider;
		this.key = key;
	}

	public ExternalRetentionService getServiceProvider() {
		return serviceProvider;
	}

	public abstract void onStart(Activity activity);

	public abstract void onStop(Activity activity, Map<String, Object> data);
}
