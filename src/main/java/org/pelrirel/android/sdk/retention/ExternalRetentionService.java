/*
 * Lists the external services a retention provider can stand for.
 */
package org.pelrirel.android.sdk.retention;

public enum ExternalRetentionService {
	IMPERIA_ONLINE, FLURRY, GOOGLE_ANALYTICS, FACEBOOK, APPS_FLYER
}
