package org.pelrirel.android.sdk.crossPromotion;

import java.io.Serializable;

/**
 * Wraps the parsed data for the received push notification message.
 * Based on the {@link #isValid()} method you should interpret the other values of the class.
 * If the property is <code>false</code> then the other values do not contain valid data. 
 */
public final class CrossPromotionMessage implements Serializable {

	private static final long serialVersionUID = -9034217544675353508L;
	private String code;
	private boolean isValid;
	private int timeRemaining;
	
	/**
	 * BaseGcmIntentService passes a null code and timeRemaining 0 whenever isValid is false.
	 */
	public CrossPromotionMessage(String code, boolean isValid, int timeRemaining) {
		this.code = code;
		this.isValid = isValid;
		this.timeRemaining = timeRemaining;
	}
	
	public String getCode() {
		return code;
	}

	public boolean isValid() {
		return isValid;
	}

	public int getTimeRemaining() {
		return timeRemaining;
	}
}
