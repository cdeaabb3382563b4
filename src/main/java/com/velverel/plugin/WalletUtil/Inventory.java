/*
 * Holds what queryInventoryAsync gathers: sku details and verified purchases, each in a map keyed
 * by sku. Adding the same sku again replaces its earlier entry, and lookups of an unknown sku
 * return null.
 */
package com.velverel.plugin.WalletUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Product details and owned purchases, by sku.
 */
public class Inventory {
	private Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	private Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public SkuDetails getSkuDetails(String sku) {
		return mSkuMap.get(sku);
	}

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	public void erasePurchase(String sku) {
		mPurchaseMap.remove(sku);
	}

	void addSkuDetails(SkuDetails d) {
		mSkuMap.put(d.getSku(), d);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
