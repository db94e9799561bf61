package org.pelrirel.android.sdk.config;

import org.pelrirel.android.sdk.LifecycleAware;

public interface ConfigService<C> extends LifecycleAware {

	/**
	 * Fetches the config from configUrl, stores its URLs and shows its message, if any.
	 */
	void loadConfig(C context, String configUrl, Callback callback);

	public interface Callback {
		void onConfigLoaded(Config config);

		void onConfigFailed(ConfigServiceException e);
	}
}
