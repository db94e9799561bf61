/*
 * Maps each ExternalRetentionService value to a new provider instance. External providers get the
 * key, and the internal one gets only the context. As shown it never returns null: a value without
 * a case throws IllegalArgumentException, and a null service fails in the switch with
 * NullPointerException.
 */
package org.pelrirel.android.sdk.retention.provider;

import android.content.Context;

import org.pelrirel.android.sdk.retention.ExternalRetentionService;

public final class RetentionProviderFactory {

	private RetentionProviderFactory() {}

	public static RetentionProvider getProvider(Context context, ExternalRetentionService service, String key) {
		RetentionProvider provider;
		switch (service) {
		case IMPERIA_ONLINE:
			provider = new IOProvider(context);
			break;
		case FLURRY:
			provider = new FlurryProvider(key);
			break;
		case GOOGLE_ANALYTICS:
			provider = new GoogleAnalyticsProvider(key);
			break;
		case FACEBOOK:
			provider = new FacebookProvider(key);
			break;
		case APPS_FLYER:
			provider = new AppsFlyerProvider(key);
			break;
		default:
			throw new IllegalArgumentException("Unknown external retention service provider");
		}

		return provider;
	}

}
