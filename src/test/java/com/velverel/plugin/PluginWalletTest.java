/*
 * Robolectric tests that run PluginWallet's purchases against an in-memory BillingStore and a
 * local PaymentServer. setUp installs the store and then starts the game, and tearDown stops the
 * server after each test. configure hands the plugin the store's public key, the server's verify
 * and generate URLs and a product map, then expects the store prices back. A purchase is paid with
 * StorePayment.completePurchase and returned through onActivityResult. A purchase that passes is
 * reported as success and then consumed from the store.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.android.vending.billing.BillingStore;
import com.android.vending.billing.StorePayment;
import com.velverel.lastlegend.AppActivity;
import com.velverel.lastlegend.Host;

import gameserver.PaymentServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;

@RunWith(RobolectricTestRunner.class)
public class PluginWalletTest {
	private static final String SUCCESS = "{\"ctype\":\"pay\",\"result\":\"success\"}";
	private static final String FAIL = "{\"ctype\":\"pay\",\"result\":\"fail\"}";
	private AppActivity activity;
	private BillingStore store;
	private PaymentServer server;

	@Before
	public void setUp() throws Exception {
		store = Host.installStore();
		activity = Host.start();
		server = new PaymentServer(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private void configure() throws Exception {
		// Products map the names Lua uses to store skus, for example small to gems.small.
		PluginUtils.luaChangeConfigs("PluginWallet", 11, new JSONObject().put("key", store.getPublicKey())
				.put("verifyUrl", server.url("/verify")).put("generateUrl", server.url("/generate"))
				.put("products", new JSONObject().put("small", "gems.small").put("big", "gems.big"))
				.put("clientId", 3).toString());
		// Prices come back under the Lua names, so small is reported at $0.99.
		assertTrue(Host.lua(11, "{\"prices\":{\"small\":\"$0.99\",\"big\":\"$4.99\"},\"ctype\":\"prices\"}"));
	}

	/** Buys the small gems; returns the store's request, its invoice reached from the generate server. */
	private IntentSenderRequest buy() {
		PluginUtils.luaSendCommand("PluginWallet", "buyProduct", "{\"product\":\"small\"}");
		// Buying runs asynchronously, so the test waits until the activity has been asked to start
		// the store's buy intent sender.
		assertTrue(Host.await(() -> shadowOf(activity).getLastIntentSenderRequest() != null));
		return shadowOf(activity).getLastIntentSenderRequest();
	}

	@Test
	public void paidPurchaseIsVerifiedAndConsumed() throws Exception {
		configure();
		IntentSenderRequest request = buy();
		// completePurchase pays the pending sku, and the result comes back under the request code
		// the plugin chose.
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, StorePayment.completePurchase(store));
		assertTrue(Host.lua(11, SUCCESS));
		// Consuming happens after the reply, so the test waits until the store no longer owns the
		// sku.
		assertTrue(Host.await(() -> !store.owns("gems.small")));
	}

	@Test
	public void notConfiguredPendingAndForgedPurchasesAreRefused() throws Exception {
		PluginUtils.luaChangeConfigs("PluginWallet", 11, "{}");
		PluginUtils.luaSendCommand("PluginWallet", "buyProduct", "{\"product\":\"small\"}");
		// Without a key or URLs, buying is refused with reason NotSupport.
		assertTrue(Host.lua(11, "{\"ctype\":\"pay\",\"result\":\"fail\",\"reason\":\"NotSupport\"}"));

		configure();
		IntentSenderRequest request = buy();
		// A second buy while the first is still open is answered with cancel.
		PluginUtils.luaSendCommand("PluginWallet", "buyProduct", "{\"product\":\"big\"}");
		assertTrue(Host.lua(11, "{\"ctype\":\"pay\",\"result\":\"cancel\"}"));

		Intent paid = StorePayment.completePurchase(store);
		// Changing small to big in the purchase data after the store has signed it must lead to
		// fail, and no success reply may appear.
		paid.putExtra("INAPP_PURCHASE_DATA", paid.getStringExtra("INAPP_PURCHASE_DATA").replace("small", "big"));
		activity.onActivityResult(request.requestCode, Activity.RESULT_OK, paid);
		assertTrue(Host.lua(11, FAIL));
		assertFalse(org.cocos2dx.lib.Cocos2dxLuaJavaBridge.calls.contains("call 11 " + SUCCESS));
	}

	@Test
	public void unconsumedPurchaseInTheInventoryIsVerifiedAndConsumed() throws Exception {
		// The gems.big purchase is bought and paid before the plugin is configured, so it is
		// already in the store's inventory.
		store.getBuyIntent(3, activity.getPackageName(), "gems.big", "inapp", "{\"invoice\":\"INV0\"}");
		StorePayment.completePurchase(store);
		configure();
		// After configure, a fail reply is expected, and the owned gems.big must still end up
		// consumed.
		assertTrue(Host.lua(11, FAIL));
		assertTrue(Host.await(() -> !store.owns("gems.big")));
	}
}
