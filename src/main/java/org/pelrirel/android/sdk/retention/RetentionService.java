/*
 * Declares start and stop hooks; the stop hook also receives a data map.
 */
package org.pelrirel.android.sdk.retention;

import java.util.Map;

public interface RetentionService<C> {
	void onStart(C context);

	void onStop(C context, Map<String, Object> data);
}
