/*
 * Reads four optional strings from a JSON object once, when the object is built, and exposes them
 * read-only.
 */
package org.pelrirel.android.sdk.config;

import org.json.JSONObject;

/**
 * The remote config. Fields absent from the JSON are null.
 */
public class Config {

	private String message;
	private String messageType;
	private String statsUrl;
	private String promotionUrl;

	Config(JSONObject json) {
		message = getString(json, "message");
		messageType = getString(json, "messageType");
		statsUrl = getString(json, "statsUrl");
		promotionUrl = getString(json, "promotionUrl");
	}

	/**
	 * isNull is true both for a missing name and for an explicit JSON null, so both give null. Any
	 * other value comes back as its string form, so {"message":5} gives "5".
	 */
	private static String getString(JSONObject json, String name) {
		return json.isNull(name) ? null : json.optString(name);
	}

	public String getMessage() {
		return message;
	}

	public String getMessageType() {
		return messageType;
	}

	public String getStatsUrl() {
		return statsUrl;
	}

	public String getPromotionUrl() {
		return promotionUrl;
	}
}
