/*
 * Parses one DETAILS_LIST entry. A missing productId or price becomes an empty string through
 * optString, and malformed JSON throws JSONException.
 */
package com.velverel.plugin.WalletUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A product's details as the billing service lists them.
 */
public class SkuDetails {
	private String mSku;
	private String mPrice;

	public SkuDetails(String jsonSkuDetails) throws JSONException {
		JSONObject o = new JSONObject(jsonSkuDetails);
		mSku = o.optString("productId");
		mPrice = o.optString("price");
	}

	public String getSku() {
		return mSku;
	}

	public String getPrice() {
		return mPrice;
	}
}
