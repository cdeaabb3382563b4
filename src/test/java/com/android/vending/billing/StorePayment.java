package com.android.vending.billing;

import android.content.Intent;
import android.util.Base64;

import java.security.Signature;
import java.util.UUID;

import org.json.JSONObject;

/** The tests' own payment: the one way that the billing stand-in is paid. */
public final class StorePayment {
	/** Pays the store's last buy intent: the result Intent that the store's purchase activity returns. */
	public static Intent completePurchase(BillingStore store) throws Exception {
		synchronized (store) {
			String token = UUID.randomUUID().toString();
			String data = new JSONObject().put("orderId", "order-" + token)
					.put("packageName", store.context.getPackageName()).put("productId", store.pendingSku)
					.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
					.put("developerPayload", store.pendingPayload).put("purchaseToken", token).toString();
			Signature signer = Signature.getInstance("SHA1withRSA");
			signer.initSign(store.keyPair.getPrivate());
			signer.update(data.getBytes("UTF-8"));
			String signature = Base64.encodeToString(signer.sign(), Base64.NO_WRAP);
			store.owned.put(store.pendingSku, new String[] { data, signature, token });
			store.pendingSku = null;
			return new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", data)
					.putExtra("INAPP_DATA_SIGNATURE", signature);
		}
	}
}
