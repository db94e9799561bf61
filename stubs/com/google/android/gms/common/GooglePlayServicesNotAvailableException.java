// Stand-in for Google Play services' exception for a device without them.
package com.google.android.gms.common;

public final class GooglePlayServicesNotAvailableException extends Exception {
	public static final int SERVICE_MISSING = 1;

	public final int errorCode;

	public GooglePlayServicesNotAvailableException(int errorCode) {
		this.errorCode = errorCode;
	}
}
