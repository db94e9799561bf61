/*
 * Checked exception for a failed config load, carrying a FailureType that sorts the failure
 * alongside the message and cause.
 */
package org.pelrirel.android.sdk.config;

public class ConfigServiceException extends Exception {

	private static final long serialVersionUID = -8285523331369206599L;
	
	private FailureType failureType;
	
	public enum FailureType {
		NETWORK, TIMEOUT, PARSE, SERVER
	}
	
	public FailureType getFailureType() {
		return failureType;
	}
	
	public ConfigServiceException(FailureType failureType, String message, Throwable t) {
		super(message, t);
		this.failureType = failureType;
	}
}
