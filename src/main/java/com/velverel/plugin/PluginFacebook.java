/*
 * Bridges script commands to the Facebook SDK for login, logout, sharing and app-event logging,
 * and reports each outcome as a JSON string through PluginUtils.onPluginResultAsync to the Lua
 * function in luaCallback. The Create lifecycle event has to arrive first, because it initialises
 * the SDK and builds the CallbackManager that the share and login callbacks register with and that
 * onActivityResult feeds. changeConfigs sets the callback and sendCommand dispatches by command
 * name, with dialog and login work posted to the main activity's UI thread. lastUid caches the
 * logged-in id and lastRequestCode marks a pending share dialog.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.appevents.AppEventsLogger;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginFacebook implements InterfacePlugin {
    private static final String LOG_TAG = "SocialFacebook";

    /**
     * Read once, when this instance is constructed, and never refreshed.
     */
    private Activity mContext = PluginUtils.getInstance().getMainActivity();
	/**
	 * Null until the Create lifecycle event runs.
	 */
	private CallbackManager callbackManager;
	/**
	 * Makes sure the login callback is registered with LoginManager only once, on the first login.
	 */
	private boolean m_loginInited = false;
	private boolean m_bNeedPublish = false;
	/**
	 * Facebook id from the last successful Graph request, or null; cleared on login cancel, login
	 * error and logout.
	 */
	private String lastUid = null;
	/**
	 * Request code of the share dialog that is still open, or zero when none is pending.
	 */
	private int lastRequestCode = 0;
	/**
	 * Lua function handle that receives results; zero means none has been set yet.
	 */
	private int luaCallback = 0;

    public void onLifeCycle(final ActivityLifeCycle cycleType, final Bundle otherParam) {
		switch(cycleType){
		// Create has no break and falls into Save, whose break ends the switch; every other event
		// is ignored.
		case Create:
	        FacebookSdk.sdkInitialize(mContext);
	        AppEventsLogger.activateApp(mContext);

	        callbackManager = CallbackManager.Factory.create();
		case Save:
			break;
		}
    }

    private void shareToFacebook(final Bundle requestInfos) {
		mContext.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ShareContent content;
				// A link takes priority: if a link is present the picture is ignored, otherwise
				// the picture path is decoded into a bitmap for a photo share.
				if (requestInfos.getString("link") != null) {
					ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
					builder.setContentUrl(Uri.parse(requestInfos.getString("link")));
					content = builder.build();
				} else {
					Bitmap image = BitmapFactory.decodeFile(requestInfos.getString("picture"));

					SharePhotoContent.Builder builder = new SharePhotoContent.Builder();
					SharePhoto photo = new SharePhoto.Builder().setBitmap(image).build();

					builder.addPhoto(photo);
					content = builder.build();
				}

				ShareDialog newShareDialog = new ShareDialog(mContext);
				// When the dialog cannot show the chosen content and a backLink was given, a plain
				// link share replaces it; without a backLink the original content is still passed
				// to show.
				if (!newShareDialog.canShow(content)) {
					if (requestInfos.getString("backLink") != null) {
						ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
						builder.setContentUrl(Uri.parse(requestInfos.getString("backLink")));
						content = builder.build();
					}
				}

				// The code from PluginUtils is kept so onActivityResult can recognise this
				// dialog's result, and it is also handed to registerCallback for the SDK to use.
				lastRequestCode = PluginUtils.getInstance().registerRequestCode(PluginFacebook.this, 3001);
				newShareDialog.registerCallback(callbackManager, new FacebookCallback<Sharer.Result> () {
					@Override
					public void onSuccess(Sharer.Result result) {
                    	// Every outcome clears lastRequestCode, so onActivityResult stops treating
                    	// later results as belonging to this share.
                    	lastRequestCode = 0;
				    	PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"success\"}");
					}

					@Override public void onCancel() {
                    	lastRequestCode = 0;
				    	PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"cancel\"}");
					}

					@Override public void onError(FacebookException error) {
                    	lastRequestCode = 0;
                        Log.e(LOG_TAG, error.toString(), error);
				    	PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"fail\"}");
					}
				}, lastRequestCode);

				newShareDialog.show(content);
			}
		});
    }


    /**
     * Runs after a login or with an existing token: it asks the Graph API for the current user
     * asynchronously, caches the returned id and reports it, or reports a failure. An error leaves
     * lastUid unchanged.
     */
    private void doAfterRequest() {
		AccessToken accesstoken = AccessToken.getCurrentAccessToken();
		GraphRequest request = GraphRequest.newMeRequest(accesstoken , new GraphRequest.GraphJSONObjectCallback() {
			@Override
			public void onCompleted(JSONObject me, GraphResponse response) {
				FacebookRequestError err = response.getError();
				if( err != null ){
					Log.e(LOG_TAG, err.getErrorMessage());
					PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"login\",\"result\":\"fail\"}");
				}else{
					lastUid = me.optString("id");
					PluginUtils.onPluginResultAsync(luaCallback, String.format("{\"ctype\":\"login\",\"result\":\"success\",\"id\":\"%s\"}", lastUid));
				}
			}
		});
		// Several fields are requested, but only id is read from the response.
		request.getParameters().putString("fields", "id,name,email,picture");
		request.executeAsync();
    }

    private void loginToFacebook(){
		mContext.runOnUiThread(new Runnable(){
			@Override
			public void run(){

				List<String> permissionsList = new ArrayList<String>();
				permissionsList.add("public_profile");
				permissionsList.add("user_friends");
				permissionsList.add("email");
				Set<String> permissions = Collections.unmodifiableSet(
						new HashSet<String>(permissionsList)
				);

				AccessToken accesstoken = AccessToken.getCurrentAccessToken();
				// The callback is registered on the first call only; on later logins the
				// LoginManager result still goes to it, and a success leads to doAfterRequest.
				if(!m_loginInited){
					m_loginInited = true;

					LoginManager.getInstance().registerCallback(callbackManager,
						new FacebookCallback<LoginResult>() {
							@Override
							public void onSuccess(LoginResult loginResult) {
								doAfterRequest();
							}

							@Override
							public void onCancel() {
								lastUid = null;
								PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"login\",\"result\":\"cancel\"}");
							}

							@Override
							public void onError(FacebookException exception) {
								Log.e(LOG_TAG, exception.toString(), exception);
								lastUid = null;
								PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"login\",\"result\":\"fail\"}");
							}
						});
				}

				// Without a current token the SDK login screen opens. With a token, a cached id is
				// reported at once; otherwise the id is fetched again.
				if(accesstoken == null){
					LoginManager.getInstance().logInWithReadPermissions(mContext, permissions);
				}else{
					if(lastUid != null) {
						PluginUtils.onPluginResultAsync(luaCallback, String.format("{\"ctype\":\"login\",\"result\":\"success\",\"id\":\"%s\"}", lastUid));
					}else{
						doAfterRequest();
					}
				}
			}
		});
    }

    private void logoutFacebook() {
    	// With no cached id and no token, logout reports success without calling the SDK.
    	if(lastUid == null && AccessToken.getCurrentAccessToken() == null){
        	PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"logout\",\"result\":\"success\"}");
    	}else{
    		// Otherwise the cache is cleared on the UI thread, the SDK logs out only if a token
    		// still exists, and success is reported either way.
    		mContext.runOnUiThread(new Runnable(){
    			@Override
    			public void run(){
    				lastUid = null;

    				AccessToken accesstoken = AccessToken.getCurrentAccessToken();
    				if(accesstoken != null){
						LoginManager.getInstance().logOut();
					}
    				PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"logout\",\"result\":\"success\"}");
    			}
    		});
    	}
	}

	public void changeConfigs(final int callback, JSONObject configs){
        // The previous Lua function is released before the handle is replaced, so only one handle
        // is held at a time.
        if (luaCallback != 0) {
	        Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		}
        luaCallback = callback;

		// needPublish changes only when the key is present; otherwise the earlier value stays.
		if(configs.has("needPublish")){
			this.m_bNeedPublish = configs.optBoolean("needPublish");
		}
	}

	public void sendCommand(String cmd, JSONObject params) {
		// Command names are matched exactly, and any other name is ignored without a reply.
		if (cmd.equals("share")) {
			Bundle requestInfos = new Bundle();

			try {
				// url becomes the link and image becomes the picture, while backUrl is read only
				// together with an image. After a JSONException the share still runs with whatever
				// keys were stored.
				if (params.has("url")) {
					String link = params.getString("url");
					requestInfos.putString("link", link);
				}

				if (params.has("image")) {
					String image = params.getString("image");
					requestInfos.putString("picture", image);
					if (params.has("backUrl")) {
						String backLink = params.getString("backUrl");
						requestInfos.putString("backLink", backLink);
					}
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			shareToFacebook(requestInfos);
		} else if (cmd.equals("login")) {
			loginToFacebook();
		} else if (cmd.equals("logout")) {
			logoutFacebook();
		} else if (cmd.equals("stat")) {
			try {
				// ctype chooses the event to log. For example {"ctype":"tutorial","step":"3"} logs
				// fb_mobile_tutorial_completion with fb_content_id "3" and fb_success 1, because
				// skip defaults to 1. An unknown ctype logs nothing.
				String statType = params.getString("ctype");
				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				Bundle bparams = new Bundle();
				
				switch (statType) {
				case "purchase":
					// A missing price makes optDouble return NaN, and BigDecimal.valueOf then
					// throws NumberFormatException, a subclass of IllegalArgumentException, which
					// the handler below catches.
					bparams.putString("fb_content_id", params.optString("item"));
					// Currency.getInstance throws IllegalArgumentException for a missing or
					// unknown code, and then nothing is logged.
					logger.logPurchase(BigDecimal.valueOf(params.optDouble("price")), Currency.getInstance(params.optString("currency")), bparams);
					break;
					
				case "register":
					bparams.putString("fb_registration_method", params.optString("account"));
					logger.logEvent("fb_mobile_complete_registration", bparams);
					break;
					
				case "tutorial":
					bparams.putString("fb_content_id", params.optString("step"));
					bparams.putInt("fb_success", params.optInt("skip", 1));
					logger.logEvent("fb_mobile_tutorial_completion", bparams);
					break;
					
				case "userinfo":
					bparams.putString("fb_level", params.optString("level"));
					logger.logEvent("fb_mobile_level_achieved", bparams);
					break;
					
				case "achieve":
					bparams.putString("fb_description", params.optString("achieve"));
					logger.logEvent("fb_mobile_achievement_unlocked", bparams);
					break;
					
				case "paycount":
					// Unlike the other cases, success is required: if it is missing, getInt throws
					// and nothing is logged.
					bparams.putInt("fb_success", params.getInt("success"));
					logger.logEvent("fb_mobile_add_payment_info", bparams);
					break;
					
				case "custom":{
					// Each key of the nested params object is copied into the bundle as a string.
					// A missing params object throws before anything is logged.
					JSONObject ep = params.getJSONObject("params");
					Iterator<String> iterator = ep.keys();
					while (iterator.hasNext()) {
						String key = iterator.next();
						String v = ep.getString(key);
						
						bparams.putString(key, v);
					}

					logger.logEvent(params.optString("eventId"), bparams);
					break;
				}
				}
			} catch (JSONException | IllegalArgumentException e) {
				e.printStackTrace();
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The SDK callbacks for login and share run from this forwarding, so it happens before the
		// local check.
		callbackManager.onActivityResult(requestCode, resultCode, data);
		// A result for the pending share that comes back with no data is reported to Lua as a
		// cancel, and the pending code is cleared.
		if( requestCode == lastRequestCode && data == null ){
			lastRequestCode = 0;
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"cancel\"}");
		}
	}
}
