/*
 * Parses Play's purchase JSON into an order id, a sku and a token. Missing keys become empty
 * strings, and text that will not parse throws JSONException for the caller to handle.
 */
package me.pplay.thirdpay.google;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One in-app purchase, read from Play's INAPP_PURCHASE_DATA.
 */
public final class Purchase {
	String orderId;
	String sku;
	String token;

	Purchase(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		orderId = o.optString("orderId");
		sku = o.optString("productId");
		token = o.optString("purchaseToken");
	}

	@Override
	public String toString() {
		return "Purchase(orderId: " + orderId + ", sku: " + sku + ")";
	}
}
