/*
 * Holds the external retention services a caller wants, each mapped to its key, and is filled
 * through the nested Builder. addProvider rejects a null service or key with NullPointerException
 * and a service added twice with IllegalArgumentException. create hands back the same instance the
 * builder keeps filling, so later addProvider calls still change a configuration already returned.
 */
package org.pelrirel.android.sdk.retention;

import java.util.HashMap;
import java.util.Map;

public class RetentionServiceConfiguration {
	
	private Map<ExternalRetentionService, String> registeredProviders;
	
	private RetentionServiceConfiguration() {
		registeredProviders = new HashMap<ExternalRetentionService, String>();
	}
	
	Map<ExternalRetentionService, String> getRegisteredProviders() {
		return registeredProviders;
	}

	boolean isEmpty() {
		return registeredProviders.isEmpty();
	}

	private void registerProvider(ExternalRetentionService provider, String key) {
		if (registeredProviders.containsKey(provider)) {
			throw new IllegalArgumentException("Duplicate external retention provider: " + provider);
		}
		
		registeredProviders.put(provider, key);
	}

	public static class Builder {
		
		private RetentionServiceConfiguration config;
		
		{
			config = new RetentionServiceConfiguration();
		}
		
		public Builder addProvider(ExternalRetentionService provider, String key) {
			if (provider == null) {
				throw new NullPointerException("Provider is null");
			}
			
			if (key == null) {
				throw new NullPointerException("Key is null");
			}
			
			config.registerProvider(provider, key);
			
			return this;
		}
		
		public RetentionServiceConfiguration create() {
			return config;
		}
	}

}
