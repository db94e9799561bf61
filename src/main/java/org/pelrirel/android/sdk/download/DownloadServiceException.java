/*
 * Failure handed to a download callback, naming which of three causes ended the download alongside
 * its message.
 */
package org.pelrirel.android.sdk.download;

public class DownloadServiceException extends Exception {
	private static final long serialVersionUID = 2614877418421760557L;

	private FailureType failureType;

	public DownloadServiceException(String detailMessage, FailureType failureType) {
		super(detailMessage);
		this.failureType = failureType;
	}

	public FailureType getFailureType() {
		return failureType;
	}

	public enum FailureType {
		NO_INTERNET_CONNECTION, CONNECTION_FAILURE, INSUFFICIENT_STORAGE;
	}
}
