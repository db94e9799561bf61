package org.pelrirel.android.sdk;

/**
 * Services that follow the host activity's onResume and onPause.
 */
public interface LifecycleAware {
	void onResume();

	void onPause();
}
