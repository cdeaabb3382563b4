/*
 * Binds to the Play Store's billing service. setup checks, inventory queries, buy intents and
 * consumes each run on their own new thread through runAsync, and listener calls are posted to the
 * main looper through onMainThread. startSetup must connect mService before the other calls; until
 * then those calls throw and report their failure result. A purchase spans two entry points:
 * launchPurchaseFlow stores the request code and listener, and the host activity must pass its
 * result to handleActivityResult, which reports once. Both inventory and purchase results keep a
 * purchase only when verifyPurchase accepts its signature.
 */
package com.velverel.plugin.WalletUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the Play Store's in-app billing service, version 3. Service calls run off the main thread and
 * listeners are called on it. A purchase counts only when its signature verifies against the app's
 * public key.
 */
public class IabHelper {
	/**
	 * Codes 0 and 3 come from the billing service; the negative -100x codes are produced by this
	 * helper itself.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

	private static final String TAG = "IabHelper";
	private static final String ITEM_TYPE_INAPP = "inapp";

	private Context mContext;
	private String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * Null until onServiceConnected and again after a disconnect; it is read from worker threads.
	 */
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;
	/**
	 * Bound to the main looper, so listeners run on the UI thread whichever thread posts them.
	 */
	private Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * These two fields describe the pending purchase; handleActivityResult answers only when the
	 * request code matches and a listener is set.
	 */
	private int mRequestCode;
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		public void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		public void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener {
		public void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener {
		public void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * Like Runnable, but it may throw, so service RemoteExceptions reach runAsync's catch.
	 */
	private interface ServiceCall {
		public void run() throws Exception;
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		// Keeps the application context, so the helper holds no reference to an Activity that is
		// passed in.
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	private void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(TAG, msg);
		}
	}

	/** Runs a service call off the main thread; a failing call becomes failed, on the main thread. */
	private void runAsync(final ServiceCall call, final ServiceCall failed) {
		// Each call gets a fresh thread with no pool, so several calls can run at the same time.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					call.run();
				} catch (Exception e) {
					Log.e(TAG, "billing service call failed", e);
					// failed is posted only when the call throws; on success the call must post
					// its own result.
					onMainThread(failed);
				}
			}
		}).start();
	}

	private void onMainThread(final ServiceCall call) {
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				try {
					// A throwing listener is logged and its exception swallowed, so it cannot
					// escape into the main looper.
					call.run();
				} catch (Exception e) {
					Log.e(TAG, "listener failed", e);
				}
			}
		});
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		// Code 3 is reported for every setup failure: a bind that finds no service, a null
		// interface, or a throwing isBillingSupported.
		final IabResult unavailable = new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
				"Billing service unavailable on device.");
		final ServiceCall fail = new ServiceCall() {
			@Override
			public void run() {
				listener.onIabSetupFinished(unavailable);
			}
		};
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				// Later calls then throw on the null service and report their failure result.
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
				if (mService == null) {
					onMainThread(fail);
					return;
				}
				runAsync(new ServiceCall() {
					@Override
					public void run() throws Exception {
						// Asks for API version 3. The answer, such as 0 when billing is supported,
						// is passed through unchanged, so the listener has to check isSuccess.
						final int response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
						logDebug("isBillingSupported: " + response);
						onMainThread(new ServiceCall() {
							@Override
							public void run() {
								listener.onIabSetupFinished(new IabResult(response, "Setup finished."));
							}
						});
					}
				}, fail);
			}
		};
		// The explicit package means only the Play Store's service can answer the bind.
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		// A false return means nothing matched the intent. The listener still hears back, posted
		// through the main-looper handler like every other result.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
			onMainThread(fail);
		}
	}

	private boolean verifyPurchase(String signedData, String signature) {
		try {
			// The key is decoded again on every call; a key that fails to decode throws, so every
			// purchase is rejected.
			PublicKey key = KeyFactory.getInstance("RSA")
					.generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			// The signature covers the exact UTF-8 bytes of the JSON string, so any re-serialized
			// JSON would fail to verify.
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "Signature verification failed", e);
			return false;
		}
	}

	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		runAsync(new ServiceCall() {
			@Override
			public void run() throws Exception {
				final Inventory inv = new Inventory();
				// Stays 0 unless getPurchases or getSkuDetails reports a different code.
				int response = BILLING_RESPONSE_RESULT_OK;
				Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
				if (owned.getInt("RESPONSE_CODE") == BILLING_RESPONSE_RESULT_OK) {
					ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The two lists are paired by index: signature i belongs to purchase i.
					for (int i = 0; i < data.size(); i++) {
						// An unverified purchase is only logged and left out; the result can still
						// be success with fewer purchases.
						if (verifyPurchase(data.get(i), signatures.get(i))) {
							// Purchases are keyed by sku, so a later purchase of the same sku
							// replaces the earlier one.
							inv.addPurchase(new Purchase(data.get(i), signatures.get(i)));
						} else {
							Log.w(TAG, "Purchase signature verification failed: " + data.get(i));
						}
					}
				} else {
					response = owned.getInt("RESPONSE_CODE");
				}
				// Details are fetched only when asked for, when the owned query succeeded, and
				// when the sku list is non-empty. With querySkuDetails true and an empty list, the
				// inventory holds purchases only and the result is 0.
				if (querySkuDetails && response == BILLING_RESPONSE_RESULT_OK && moreSkus != null
						&& !moreSkus.isEmpty()) {
					Bundle query = new Bundle();
					query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(moreSkus));
					Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
					// A failing details query replaces the 0 code but keeps the purchases already
					// gathered.
					response = details.getInt("RESPONSE_CODE");
					if (response == BILLING_RESPONSE_RESULT_OK) {
						for (String json : details.getStringArrayList("DETAILS_LIST")) {
							inv.addSkuDetails(new SkuDetails(json));
						}
					}
				}
				final IabResult result = new IabResult(response, "Inventory refresh finished.");
				onMainThread(new ServiceCall() {
					@Override
					public void run() {
						listener.onQueryInventoryFinished(result, inv);
					}
				});
			}
		}, new ServiceCall() {
			@Override
			public void run() {
				// On this path the listener gets a null inventory.
				listener.onQueryInventoryFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Query failed."), null);
			}
		});
	}

	public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
			final OnIabPurchaseFinishedListener listener, final String extraData) {
		// Shared by the worker-thread exception path and a failed startIntentSenderForResult.
		final ServiceCall failed = new ServiceCall() {
			@Override
			public void run() {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Purchase not started."), null);
			}
		};
		runAsync(new ServiceCall() {
			@Override
			public void run() throws Exception {
				Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
				final int response = buyIntentBundle.getInt("RESPONSE_CODE");
				// Read before the check, but used only when the response is 0.
				final PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				onMainThread(new ServiceCall() {
					@Override
					public void run() throws Exception {
						if (response != BILLING_RESPONSE_RESULT_OK) {
							listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item."), null);
							return;
						}
						// Stored before launching so the result for this request code finds its
						// listener. A second launch replaces the first one's listener.
						mRequestCode = requestCode;
						mPurchaseListener = listener;
						try {
							// The result returns to the activity's onActivityResult with
							// requestCode; the activity must forward it to handleActivityResult.
							act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
						} catch (Exception e) {
							// Cleared so that a later result with the same code is not reported as
							// well.
							mPurchaseListener = null;
							failed.run();
						}
					}
				});
			}
		}, failed);
	}

	/**
	 * Handles the store's answer to the purchase flow; returns false for a request code that is not
	 * the purchase's.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		// With mRequestCode 10001, a result for code 64206 returns false and is left for the
		// caller to route elsewhere.
		if (requestCode != mRequestCode || mPurchaseListener == null) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// Cleared before any callback, so each flow reports at most once, even if the listener
		// throws.
		mPurchaseListener = null;
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		Object code = data.getExtras() == null ? null : data.getExtras().get("RESPONSE_CODE");
		// A missing RESPONSE_CODE counts as 0. The Number cast accepts an Integer or a Long extra.
		int responseCode = code == null ? BILLING_RESPONSE_RESULT_OK : ((Number) code).intValue();
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Success needs the activity result OK, a service code of 0 and a purchase that verifies.
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			Purchase purchase = null;
			try {
				// A JSON error thrown by the Purchase constructor is caught below and reported as
				// a verification failure.
				if (purchaseData != null && dataSignature != null && verifyPurchase(purchaseData, dataSignature)) {
					purchase = new Purchase(purchaseData, dataSignature);
				}
			} catch (Exception e) {
				Log.e(TAG, "Failed to parse purchase data.", e);
			}
			if (purchase == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku"), null);
			} else {
				listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
			}
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchasing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
		runAsync(new ServiceCall() {
			@Override
			public void run() throws Exception {
				// Consumes by the purchase's token and passes the service's response code through
				// unchanged.
				final int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
				logDebug("consumePurchase: " + response);
				onMainThread(new ServiceCall() {
					@Override
					public void run() {
						listener.onConsumeFinished(purchase, new IabResult(response, "Consume finished."));
					}
				});
			}
		}, new ServiceCall() {
			@Override
			public void run() {
				// Reported the same way as success, through the main-looper handler.
				listener.onConsumeFinished(purchase, new IabResult(IABHELPER_REMOTE_EXCEPTION, "Consume failed."));
			}
		});
	}
}
