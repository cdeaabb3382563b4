/*
 * Bridges an in-app billing helper to Lua callbacks and runs store requests one at a time from a
 * queue. changeConfigs stores the callback, the key, the server URLs and a map from game product
 * ids to store SKUs, then builds the helper. When the helper's setup completes, it starts doWorks.
 * doWorks moves one queued item into workingItem and starts its async step: an inventory query,
 * server invoice generation followed by the purchase flow, server receipt verification, or
 * consumption. Each step's callback clears workingItem and calls doWorks again, often after
 * queueing a follow-up item, so workingItem keeps a single step in flight.
 */
package com.velverel.plugin;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.plugin.BaseUtil.HttpRequestTask;
import com.velverel.plugin.BaseUtil.RequestListItem;
import com.velverel.plugin.BaseUtil.TaskCallback;
import com.velverel.plugin.WalletUtil.IabHelper;
import com.velverel.plugin.WalletUtil.IabResult;
import com.velverel.plugin.WalletUtil.Inventory;
import com.velverel.plugin.WalletUtil.Purchase;
import com.velverel.plugin.WalletUtil.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWallet implements InterfacePlugin, IabHelper.OnIabSetupFinishedListener,
		IabHelper.QueryInventoryFinishedListener, IabHelper.OnIabPurchaseFinishedListener {
	/**
	 * Lua function handle that receives every result as a small JSON string tagged with ctype; 0
	 * means none is registered, and changeConfigs releases a handle before replacing it.
	 */
	private int luaCallback = 0;
	private String key = null;
	private String verifyUrl = null;
	private String generateUrl;

	/**
	 * The request currently in flight, and null when doWorks may start the next one. Async
	 * callbacks compare against it to ignore results for an item that is no longer current.
	 */
	private RequestListItem workingItem = null;

	private IabHelper iabHelper = null;
	/**
	 * Cached inventory from the last successful query. While it is non-null, GetItems requests
	 * answer from it instead of querying again, and purchases that have been verified or queued
	 * are erased from it.
	 */
	private Inventory productInv = null;
	/**
	 * Game product ids in the order the config listed them; productNames maps each one to its
	 * store SKU.
	 */
	private List<String> products;
	/**
	 * Set when a buyProduct command is queued and cleared when the purchase ends, so a second buy
	 * while one is pending gets a cancel reply.
	 */
	private boolean inPurchase = false;
	private boolean serviceConnected = false;
	private int clientId;
	/**
	 * Pending requests in FIFO order; commands and callbacks add to it, and only doWorks polls it.
	 */
	private Queue<RequestListItem> workList = new ConcurrentLinkedQueue<RequestListItem>();
	private Map<String, String> productNames = new HashMap<String, String>();

	/**
	 * Function codes stored in each RequestListItem; doWorks dispatches on them.
	 */
	private static final int Func_GetItems = 1;
	private static final int Func_Purchase = 2;
	private static final int Func_Verify = 3;
	private static final int Func_Consume = 4;

	private static final String PayFunc = "2";

	/**
	 * Creates the billing helper once both key and verifyUrl are known. A GetItems item is queued
	 * before setup starts, so when onIabSetupFinished calls doWorks the inventory is queried, or
	 * the item gets a fail reply if setup failed. Later calls do nothing because iabHelper is then
	 * non-null.
	 */
	private void initIabHelper() {
		if (key == null || verifyUrl == null) {
			return;
		}
		if (iabHelper == null) {
			if (iabHelper == null) {
				RequestListItem newRequest = new RequestListItem(-1, Func_GetItems,
						"Init", null);
				workList.add(newRequest);

				Context context = PluginUtils.getInstance().getMainActivity();
				iabHelper = new IabHelper(context, key);
				iabHelper.enableDebugLogging(false);
				iabHelper.startSetup(this);
			}
		}
	}

	/**
	 * Sends Lua prices keyed by game product id, e.g.
	 * {"prices":{"gem1":"$0.99"},"ctype":"prices"}, finding each price through the product's store
	 * SKU. Products without SKU details are left out, and with no inventory the prices object is
	 * empty. It always clears workingItem, which is how a GetItems item completes.
	 */
	private void answerSkuList() {
		try {
			JSONObject priceDict = new JSONObject();
			if (productInv != null) {
				for (String pid : products) {
					String pname = productNames.get(pid);
					SkuDetails product = productInv.getSkuDetails(pname);
					if (product != null) {
						priceDict.put(pid, product.getPrice());
					}
				}
			}

			JSONObject returnObj = new JSONObject();
			returnObj.put("prices", priceDict);
			returnObj.put("ctype", "prices");
			PluginUtils.onPluginResultAsync(luaCallback, returnObj.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		workingItem = null;
	}

	@Override
	public void onIabPurchaseFinished(IabResult result, Purchase info) {
		if (result.isFailure()) {
			if (workingItem != null) {
				PluginUtils.onPluginResultAsync(luaCallback,
						"{\"ctype\":\"pay\",\"result\":\"fail\"}");

			}
			boolean skip = false;
			if (productInv == null) {
				skip = true;
			} else if (result.getResponse() == 7) {
				// item already owned
				skip = true;
			}
			if (skip) {
				RequestListItem newRequest = new RequestListItem(-1, Func_GetItems,
						null, null);
				workList.add(newRequest);
			}
		} else {
			if (workingItem != null) {
				RequestListItem newRequest = new RequestListItem(
						workingItem.getRequestCode(), Func_Verify, info,
						workingItem.getParams());
				workList.add(newRequest);
			}
		}
		inPurchase = false;
		workingItem = null;
		doWorks();
	}

	@Override
	public void onQueryInventoryFinished(IabResult result, Inventory inv) {
		if (result.isFailure()) {
			productInv = null;
		} else {
			productInv = inv;
		}
		// Check for Non-consumed purchases
		if (productInv != null) {
			for (String pname : products) {
				Purchase pur = productInv.getPurchase(productNames.get(pname));
				if (pur != null) {
					RequestListItem newRequest = new RequestListItem(-1, Func_Verify,
							pur, null);
					workList.add(newRequest);
					productInv.erasePurchase(pur.getSku());
				}
			}
		}
		answerSkuList();
		doWorks();
	}

	@Override
	public void onIabSetupFinished(IabResult result) {
		if (result.isSuccess()) {
			serviceConnected = true;
		} else {
			if (result.getResponse() == IabHelper.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
					|| result.getResponse() == 4) {
				if (workingItem != null) {
					PluginUtils.onPluginResultAsync(luaCallback,
							"{\"ctype\":\"pay\",\"result\":\"fail\",\"reason\":\"NotSupport\"}");
				}
			} else {
				if (workingItem != null) {
					PluginUtils.onPluginResultAsync(luaCallback,
							"{\"ctype\":\"pay\",\"result\":\"fail\"}");
				}
			}
			serviceConnected = false;
			workingItem = null;
		}
		doWorks();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void changeConfigs(int callback, JSONObject params) {
		if (luaCallback != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		}
		luaCallback = callback;
		if (params != null) {
			try {
				if (params.has("key")) {
					key = params.getString("key");
				}
				if (params.has("verifyUrl")) {
					verifyUrl = params.getString("verifyUrl");
				}
				if (params.has("generateUrl")) {
					generateUrl = params.getString("generateUrl");
				}
				if (params.has("products")) {
					JSONObject jps = params.getJSONObject("products");
					products = new ArrayList<String>();
					Iterator<String> jlist = jps.keys();
					productNames.clear();
					while (jlist.hasNext()) {
						String jkey = jlist.next();
						products.add(jkey);
						productNames.put(jkey, jps.getString(jkey));
					}
				}
				if (params.has("clientId")) {
					clientId = params.getInt("clientId");
				}
				PluginUtils.getInstance().getMainActivity()
						.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								initIabHelper();
							}
						});
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void sendCommand(String func, JSONObject params) {
		if (iabHelper == null) {
			PluginUtils
					.onPluginResultAsync(
							luaCallback,
							"{\"ctype\":\"pay\",\"result\":\"fail\",\"reason\":\"NotSupport\"}");
		} else {
			if (func.equals("buyProduct")) {
				if (inPurchase) {
					PluginUtils
							.onPluginResultAsync(luaCallback,
									"{\"ctype\":\"pay\",\"result\":\"cancel\"}");
					return;
				}
				inPurchase = true;
				RequestListItem newRequest = new RequestListItem(0,
						Func_Purchase, null, params);
				workList.add(newRequest);
			}
			doWorks();
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {

	}

	/**
	 * Takes items until one starts async work or the queue is empty. A GetItems item with a cached
	 * inventory finishes synchronously, so the loop continues past it. While the service is
	 * disconnected, only Verify items run; the others get a fail reply and are dropped.
	 */
	private void doWorks() {
		while (workingItem == null) {
			workingItem = workList.poll();
			if (workingItem == null) {
				break;
			}
			if (serviceConnected || workingItem.getFunc() == Func_Verify) {
				if (workingItem.getFunc() == Func_GetItems) {
					if (productInv != null) {
						answerSkuList();
						continue;
					} else {
						PluginUtils.getInstance().getMainActivity()
								.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										// Maps game ids to store SKUs for the query; the result
										// arrives in onQueryInventoryFinished.
										List<String> productGoogleIds = new ArrayList<String>();
										for (String productId : products) {
											productGoogleIds.add(productNames
													.get(productId));
										}
										iabHelper.queryInventoryAsync(true,
												productGoogleIds,
												PluginWallet.this);
									}
								});
					}
				} else if (workingItem.getFunc() == Func_Purchase) {
					// Captured so the HTTP callback can tell whether this item is still current; a
					// stale callback does nothing.
					final RequestListItem myWorkItem = workingItem;
					PluginUtils
							.getInstance()
							.getMainActivity()
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// The generate server answers either with a JSON object
									// holding invoice and an optional product, or with a bare
									// invoice string. Both forms become the developer payload
									// {"invoice":"..."} that travels with the purchase.
									TaskCallback listener = new TaskCallback() {
										@Override
										public void onTaskCallback(
												boolean success,
												String returnInfo) {
											if (workingItem == myWorkItem) {
												if (success) {
													try {
														String productId = null;
														String extraString;
														if (returnInfo
																.startsWith("{")) {
															JSONObject jsonRet = new JSONObject(
																	returnInfo);
															if (jsonRet
																	.has("product")) {
																productId = jsonRet
																		.getString("product");
															}
															extraString = String
																	.format("{\"invoice\":\"%s\"}",
																			jsonRet.getString("invoice"));
														} else {
															extraString = String
																	.format("{\"invoice\":\"%s\"}",
																			returnInfo);
														}
														// A product from the server is used as a store SKU
														// directly; otherwise the game id in the command
														// params is mapped through productNames.
														if (productId == null) {
															productId = workingItem
																	.getParams()
																	.getString(
																			"product");
															productId = productNames
																	.get(productId);
														}
														int requestCode = PluginUtils
																.getInstance()
																.registerRequestCode(
																		PluginWallet.this,
																		1010);
														iabHelper
																.launchPurchaseFlow(
																		PluginUtils
																				.getInstance()
																				.getMainActivity(),
																		productId,
																		requestCode,
																		PluginWallet.this,
																		extraString);
														// Returning leaves inPurchase and workingItem set
														// until onIabPurchaseFinished releases them at the
														// end of the store flow.
														return;
													} catch (Exception e) {
														PluginUtils
																.onPluginResultAsync(
																		luaCallback,
																		"{\"ctype\":\"pay\",\"result\":\"fail\",\"reason\":\"Json\"}");
														workingItem = null;
													}
												} else {
													PluginUtils.onPluginResultAsync(
															luaCallback,
															"{\"ctype\":\"pay\",\"result\":\"fail\"}");
													workingItem = null;
												}
												// Reached only on failure, after workingItem was
												// cleared, so the queue can continue.
												inPurchase = false;
												doWorks();
											}
										}
									};
									HttpRequestTask task = new HttpRequestTask(
											generateUrl, listener);
									// The generate request carries clientId, the pay function code
									// and the buy command's params.
									task.setGenerateParams(clientId, PayFunc,
											workingItem.getParams());
									task.execute();
								}
							});
				} else if (workingItem.getFunc() == Func_Verify) {
					final RequestListItem myWorkingItem = workingItem;
					PluginUtils.getInstance().getMainActivity()
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Runs only if no other item replaced this one before the UI
									// thread got to it.
									if (myWorkingItem == workingItem) {
										final Purchase purchase = (Purchase) workingItem
												.getPluginParam();
										TaskCallback listener = new TaskCallback() {
											@Override
											public void onTaskCallback(
													boolean success,
													String returnInfo) {
												// Removed from the cache so a later GetItems pass
												// over the cached inventory does not queue it again.
												if (productInv != null) {
													productInv
															.erasePurchase(purchase
																	.getSku());
												}
												// Only the exact body {"inum":100} counts as
												// success. Any other successful answer reports fail,
												// but the purchase is still queued for consumption.
												// If the request itself fails, the purchase is not
												// consumed here.
												if (success) {
													if ("{\"inum\":100}"
															.equals(returnInfo)) {
														PluginUtils
																.onPluginResultAsync(
																		luaCallback,
																		"{\"ctype\":\"pay\",\"result\":\"success\"}");
													} else {
														PluginUtils
																.onPluginResultAsync(
																		luaCallback,
																		"{\"ctype\":\"pay\",\"result\":\"fail\"}");
													}
													RequestListItem newRequest = new RequestListItem(
															-1, Func_Consume,
															purchase, null);
													workList.add(newRequest);
												} else {
													PluginUtils
															.onPluginResultAsync(
																	luaCallback,
																	"{\"ctype\":\"pay\",\"result\":\"fail\"}");
												}
												workingItem = null;
												doWorks();
											}
										};
										HttpRequestTask task = new HttpRequestTask(
												verifyUrl, listener);
										// Sends clientId, the pay function code, the invoice from
										// the developer payload set at purchase time, and a
										// receipt JSON of signature and signed data. If the
										// payload fails to parse as JSON, both invoice and receipt
										// are left out.
										Map<String, String> myParams = new HashMap<String, String>();
										myParams.put("clientId",
												String.valueOf(clientId));
										myParams.put("func", PayFunc);
										String info = purchase
												.getDeveloperPayload();
										try {
											JSONObject jsonObject = new JSONObject(
													info);
											if (jsonObject.has("invoice")) {
												myParams.put(
														"invoice",
														jsonObject
																.optString("invoice"));
											}
											jsonObject = new JSONObject();
											jsonObject.put("signature",
													purchase.getSignature());
											jsonObject.put("signatureData",
													purchase.getOriginalJson());
											myParams.put("receipt",
													jsonObject.toString());
										} catch (JSONException e) {
											e.printStackTrace();
										}
										task.setParams(myParams);
										task.execute();
									}
								}
							});
				} else if (workingItem.getFunc() == Func_Consume) {
					PluginUtils.getInstance().getMainActivity()
							.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									IabHelper.OnConsumeFinishedListener listener = new IabHelper.OnConsumeFinishedListener() {
										@Override
										public void onConsumeFinished(
												Purchase purchase,
												IabResult result) {
											// The consume result is ignored; the queue continues
											// either way.
											workingItem = null;
											doWorks();
										}
									};
									Purchase purchase = (Purchase) workingItem
											.getPluginParam();
									iabHelper.consumeAsync(purchase, listener);
								}
							});
				}
				// Async work has started. Leaving the loop with workingItem set stops anything
				// else from starting until that work's callback calls doWorks.
				break;
			} else {
				PluginUtils.onPluginResultAsync(luaCallback,
						"{\"ctype\":\"pay\",\"result\":\"fail\"}");
				workingItem = null;
			}
		}
	}

}
