/*
 * Bridges Lua commands to a Google Play services client for Plus login, logout and sign-out, and
 * fetches a GCM push token through InstanceID. sendCommand records the pending request in
 * curRequestType, checks that Play services are available, then calls doRequest. On first use
 * doRequest builds and connects the client. Later it starts a resolution activity for a resolvable
 * failure, or serves the request once connected. The connection callbacks and onActivityResult
 * call doRequest again while a request is pending, so one request may take several rounds before
 * its JSON result reaches luaCallback.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.iid.InstanceID;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.model.people.Person;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginGooglePlus implements InterfacePlugin, GoogleApiClient.ConnectionCallbacks,
		GoogleApiClient.OnConnectionFailedListener {

	// Creating Google+ Api Client
	private GoogleApiClient mGoogleApiClient = null;
	/**
	 * Set once the client has reported a connection or a failure. Logout and the Start/Stop
	 * handlers use it to tell whether mGoogleApiClient has been built.
	 */
	private boolean mInited = false;

	// Logcat tag
	private static final String LOG_TAG = "GooglePlus";

	/**
	 * Lua function handle for results. 0 means none, and onPluginResultAsync drops results
	 * addressed to 0.
	 */
	private int luaCallback = 0;
	/**
	 * True while a resolution activity or the Play services error dialog is up. Meanwhile
	 * doRequest starts no second one and onConnectionFailed ignores new failures.
	 */
	private boolean mIntentInProgress = false;
	/**
	 * Last failed connection result, kept for doRequest to resolve. It is cleared once used, so
	 * the next attempt reconnects instead of reusing it.
	 */
	private ConnectionResult mConnectionResult;

	/**
	 * Pending request: 0 none, 1 login, 2 logout, 3 signout. It stays set while the client
	 * connects or resolves, and is cleared once the request is served, cancelled or failed.
	 */
	private int curRequestType = 0;
	/**
	 * Request codes from PluginUtils for the error dialog and the sign-in resolution. Each is -1
	 * when none is outstanding, and onActivityResult matches answers against them.
	 */
	private int recoverRequest = -1;
	private int signRequest = -1;
	/**
	 * Status from isGooglePlayServicesAvailable, rechecked on Resume and after the recovery dialog
	 * returns. Any value but SUCCESS blocks requests and token fetching.
	 */
	private int googleAvaliable;
	/**
	 * Read when the plugin is constructed, so PluginUtils.onCreate must already have stored the
	 * main activity.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private String mGooglePushToken = null;
	private String mGoogleSenderId = null;

	public PluginGooglePlus() {
		this.googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(mContext);
	}

	@Override
	public void changeConfigs(int callback, JSONObject params) {
		// Releasing the old handle before storing the new one keeps only one Lua function
		// referenced.
		if (this.luaCallback != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		}

		this.luaCallback = callback;

		try {
			if (params.has("SenderId")) {
				mGoogleSenderId = params.getString("SenderId");
				// Giving a SenderId starts a token fetch at once, and the token is reported to the
				// callback just stored.
				requestToken();
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void doRequest() {
		// The first call only builds and connects. The request is served later from onConnected or
		// onConnectionFailed, which call back in while curRequestType is set.
		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this.mContext).addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this).addApi(Plus.API).addScope(Plus.SCOPE_PLUS_LOGIN).build();
			mGoogleApiClient.connect();
		} else {
			if (mGoogleApiClient.isConnecting()) {
				// A connect is already under way, and its callback will resume the request.
				return;
			} else if (!mGoogleApiClient.isConnected()) {

				if (mConnectionResult != null) {
					if (mConnectionResult.hasResolution()) {
						if (!mIntentInProgress) {
							try {
								mIntentInProgress = true;
								// PluginUtils bumps 20 upward until it finds a free code, so the
								// stored code may differ from 20.
								signRequest = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 20);
								mConnectionResult.startResolutionForResult(mContext, signRequest);
								// Clearing the result means that once the activity returns,
								// doRequest reconnects instead of repeating this resolution.
								mConnectionResult = null;
							} catch (IntentSender.SendIntentException e) {
								mIntentInProgress = false;
								// If the resolution can't be launched, connecting again produces a
								// fresh result through onConnectionFailed.
								mGoogleApiClient.connect();
							}
						}
					} else {
						// Without a resolution the request fails, and the next one connects again.
						mConnectionResult = null;
						PluginUtils.onPluginResultAsync(luaCallback, String.format("{\"ctype\":\"%s\",\"result\":\"fail\"}",
								curRequestType == 3 ? "signout" : "login"));
						curRequestType = 0;
					}
				} else {
					// There is no stored failure, for example after a resolution returned OK, so a
					// plain connect is retried.
					mGoogleApiClient.connect();
				}
			} else {
				// Connected, so serve the pending request. Type 1 reports the Plus person id, or
				// fail if no person is available.
				if (curRequestType == 1) {
					Person currentPerson = Plus.PeopleApi.getCurrentPerson(mGoogleApiClient);
					if (currentPerson != null) {

						PluginUtils.onPluginResultAsync(luaCallback, String
								.format("{\"ctype\":\"login\",\"result\":\"success\",\"id\":\"%s\"}", currentPerson.getId()));

					} else {
						// currentPerson is null.
						PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"login\",\"result\":\"fail\"}");
					}
				} else if (curRequestType == 2) {
					if (mGoogleApiClient.isConnected()) {
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						// Reconnecting after clearing the default account leaves the client
						// connected without that account selected.
						mGoogleApiClient.reconnect();
					}
					PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"logout\"}");
				} else if (curRequestType == 3) {
					if (mGoogleApiClient.isConnected()) {
						Plus.AccountApi.clearDefaultAccount(mGoogleApiClient);
						// The revoke runs asynchronously. The signout result is sent from its
						// callback, after the client reconnects.
						Plus.AccountApi.revokeAccessAndDisconnect(mGoogleApiClient).setResultCallback(
								new ResultCallback<com.google.android.gms.common.api.Status>() {
									@Override
									public void onResult(com.google.android.gms.common.api.Status status) {
										mGoogleApiClient.reconnect();
										PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"signout\"}");
									}
								});
					} else {
						PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"signout\"}");
					}
				}
				// Cleared right after dispatch. For sign-out the result still arrives later from
				// the revoke callback.
				curRequestType = 0;
			}
		}
	}

	@Override
	public void sendCommand(String func, JSONObject params) {
		// Only a login with "click": true shows the recoverable-error dialog. Other commands just
		// report NotSupport.
		boolean needError = false;

		if (func.equals("login")) {
			curRequestType = 1;
			if (params != null) {

				try {
					if (params.has("click")) {
						needError = params.getBoolean("click");
					}
				} catch (JSONException e) {
					Log.e(LOG_TAG, "JSON Error", e);
				}
			}
		} else if (func.equals("logout")) {
			// Logout with no connected client answers at once and leaves curRequestType untouched.
			if (!mInited || mGoogleApiClient == null || !mGoogleApiClient.isConnected()) {
				PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"logout\"}");
				return;
			}
			curRequestType = 2;
		} else if (func.equals("signout")) {
			curRequestType = 3;
		}

		// Function names not listed above leave curRequestType as it was, yet still reach
		// doRequest when Play services are available.
		if (googleAvaliable != ConnectionResult.SUCCESS) {
			if (needError) {
				this.mContext.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						if (GooglePlayServicesUtil.isUserRecoverableError(googleAvaliable)) {
							// The dialog answers through onActivityResult under recoverRequest.
							// That method rechecks availability and resumes the request on
							// RESULT_OK.
							recoverRequest = PluginUtils.getInstance().registerRequestCode(PluginGooglePlus.this, 10);
							GooglePlayServicesUtil.getErrorDialog(googleAvaliable, mContext, recoverRequest).show();
							mIntentInProgress = true;
						} else {
							PluginUtils.onPluginResultAsync(luaCallback,
									"{\"ctype\":\"login\",\"result\":\"NotSupport\"}");
						}
					}
				});
			} else {
				PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"login\",\"result\":\"NotSupport\"}");
			}
		} else
			doRequest();
	}

	private void requestToken() {
		this.mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Tokens are fetched only when Play services are available and a sender id is set.
				// A cached token is resent instead of being fetched again.
				if (googleAvaliable != ConnectionResult.SUCCESS) {
					return;
				}
				if (mGoogleSenderId != null) {
					if (mGooglePushToken != null) {
						PluginUtils.onPluginResultAsync(luaCallback, String
								.format("{\"ctype\":\"token\",\"token\":\"%s\"}", mGooglePushToken));
					} else {
						// getToken does network work, so it runs in an AsyncTask. On an exception
						// the error is only printed and no result is sent.
						AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
							@Override
							protected String doInBackground(String... params) {
								try {
									InstanceID instanceID = InstanceID.getInstance(mContext);
									mGooglePushToken = instanceID.getToken(mGoogleSenderId,
											"GCM", null);
									PluginUtils.onPluginResultAsync(luaCallback, String
											.format("{\"ctype\":\"token\",\"token\":\"%s\"}", mGooglePushToken));
								} catch (Exception e) {
									e.printStackTrace();
								}

								return mGooglePushToken;
							}
						};

						task.execute();
					}
				}
			}
		});
	}

	/**
	 * Deletes the sender's GCM token on a background task. It then sends {"ctype":"token"} with no
	 * token and clears the cached value.
	 */
	private void deleteToken() {
		this.mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (mGoogleSenderId != null) {
					AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
						@Override
						protected String doInBackground(String... params) {
							try {
								InstanceID instanceID = InstanceID.getInstance(mContext);
								instanceID.deleteToken(mGoogleSenderId, "GCM");
								PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"token\"}");
								mGooglePushToken = null;
							} catch (Exception e) {
								e.printStackTrace();
							}

							return null;
						}
					};
					task.execute();
				}
			}
		});
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only answers to this plugin's own codes are handled. PluginUtils removes the code from
		// its table after this returns.
		if (requestCode == signRequest || requestCode == recoverRequest) {
			mIntentInProgress = false;
			if (requestCode == signRequest) {
				signRequest = -1;
			} else {
				recoverRequest = -1;
				// Availability is rechecked because the recovery dialog may have installed or
				// updated Play services.
				googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.mContext);
			}

			// Results with no pending request are ignored. Any request type other than 3,
			// including logout, is reported as "login" here.
			if (curRequestType > 0) {
				if (resultCode == Activity.RESULT_OK) {
					doRequest();
				} else if (resultCode == Activity.RESULT_CANCELED) {
					PluginUtils.onPluginResultAsync(luaCallback, String.format("{\"ctype\":\"%s\",\"result\":\"cancel\"}",
							curRequestType == 3 ? "signout" : "login"));
					curRequestType = 0;
				} else {
					PluginUtils.onPluginResultAsync(luaCallback, String.format("{\"ctype\":\"%s\",\"result\":\"fail\"}",
							curRequestType == 3 ? "signout" : "login"));
					curRequestType = 0;
				}
			}
		}
	}

	@Override
	public void onConnectionFailed(ConnectionResult result) {
		// Set on failure too, so later logout and lifecycle handling know the client exists even
		// though it never connected.
		mInited = true;
		// While a resolution is showing, failures are dropped so that the stored result is not
		// replaced mid-flow.
		if (!mIntentInProgress) {
			mConnectionResult = result;
			if (curRequestType > 0) {
				doRequest();
			}
		}
	}

	@Override
	public void onConnected(Bundle connectionHint) {
		mInited = true;
		if (curRequestType > 0) {
			doRequest();
		}
	}

	@Override
	public void onConnectionSuspended(int cause) {
		// Reconnects at once. A pending request then resumes from onConnected.
		mGoogleApiClient.connect();
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		case Start:
			if (mInited && mIntentInProgress)
				mGoogleApiClient.connect();
			break;
		case Stop:
			// The client is left connected while a resolution is in progress, so leaving for that
			// activity does not drop the attempt.
			if (mInited && mGoogleApiClient.isConnected() && !mIntentInProgress) {
				mGoogleApiClient.disconnect();
			}
			break;
		case Resume:
			// Rechecks availability on return, since Play services may have changed while the app
			// was in the background.
			googleAvaliable = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.mContext);
		default:
			break;
		}
	}
}
