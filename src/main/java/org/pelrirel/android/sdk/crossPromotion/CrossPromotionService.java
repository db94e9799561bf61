/*
 * Requests a cross-promotion code; PROMOTION_URL_KEY names the stored endpoint preference.
 */
package org.pelrirel.android.sdk.crossPromotion;

public interface CrossPromotionService<C> {

	String PROMOTION_URL_KEY = "promotionUrl";
	
	void getCrossPromotionCode(C sourceContext, String targetApiKey);
}
