/*
 * Shares an image to WeChat Moments on behalf of Lua and reports the outcome as JSON tagged with
 * ctype "share". On the Create lifecycle event it reads the app id from manifest meta-data, then
 * creates and registers the API. sendCommand checks installation and registration before posting
 * shareImage to the UI thread. Outcomes come back through onResp, and every Resume also sends
 * cancel.
 */
package com.velverel.plugin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.velverel.plugin.WeiXinUtil.Util;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginWeiXin implements InterfacePlugin{
	private int luaCallback = 0;
	private String APP_ID = null;

	private int mTargetScene = SendMessageToWX.Req.WXSceneTimeline;
	private static final int THUMB_SIZE = 100;

	private IWXAPI api;
	private static final int WX_SHARE = 0;
	/**
	 * Captured once, when the plugin is constructed.
	 */
	private Activity mContext = PluginUtils.getInstance().getMainActivity();
	private boolean wxRegistered = false;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {		

	}

	@Override
	public void changeConfigs(int callback, JSONObject params) {
		if (luaCallback != 0) {
			Cocos2dxLuaJavaBridge.releaseLuaFunction(luaCallback);
		}
		luaCallback = callback;
	}

	@Override
	public void sendCommand(String func, JSONObject params) {

		if (!api.isWXAppInstalled()) {
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"NeedInstall\"}");
		}else{
			if (!wxRegistered) {
				wxRegistered = api.registerApp(APP_ID);
				if (!wxRegistered) {
					PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"NeedInstall\"}");
					return;
				}
			}
			if(func.equals("share") && params.has("image")) {		
				mContext.runOnUiThread(new Runnable(){
					@Override
					public void run() {
						shareImage(params);					
					}				
				});
			}
		}
	}

	@Override
	public void onLifeCycle(ActivityLifeCycle lifeCycle, Bundle otherParam) {
		switch (lifeCycle) {
		// Fires on every activity resume, so Lua gets cancel each time, in addition to any onResp
		// result.
		case Resume:
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"cancel\"}");
			break;
		case Create:
			// The app id is read only the first time, and the API is created with it.
			if (APP_ID == null) {
				ApplicationInfo appInfo = null;
				try {
					appInfo = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
							PackageManager.GET_META_DATA);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				APP_ID = appInfo.metaData.getString("WEIXIN_APP_ID");
				getWxAPI(mContext);
			}
			break;
		default:
			break;
		}

	}

	private void shareImage(JSONObject params) { //接通微信图片分享功能
		// The image value is handed to Util.getSDCardImg to load the bitmap. A false return from
		// sendReq reports fail; otherwise the result waits for onResp.
		try{
			String image = params.getString("image");
			Bitmap bmp = Util.getSDCardImg(image);
			WXImageObject imgObj = new WXImageObject(bmp);

			WXMediaMessage msg = new WXMediaMessage();
			msg.mediaObject = imgObj;

			// 设置缩略图
			Bitmap thumbBmp = Bitmap.createScaledBitmap(bmp, THUMB_SIZE, THUMB_SIZE, true);
			// The thumbnail has to be scaled before this recycle, because the source bitmap can't
			// be used afterwards.
			bmp.recycle();
			msg.thumbData = Util.bmpToByteArray(thumbBmp, true);

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = buildTransaction("img");
			req.message = msg;
			req.scene = mTargetScene;
			boolean resp = api.sendReq(req);
			if (!resp) {
				PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"fail\"}");
			}
			Log.e("PluginWeiXin", "shareImage");
		}catch (JSONException e) {
			e.printStackTrace();
		}
	}


	/**
	 * Creates the API lazily and registers the app id; later calls return the same instance.
	 */
	public IWXAPI getWxAPI(Context context) {
		if (api == null) {
			api = WXAPIFactory.createWXAPI(context, APP_ID,true);
			wxRegistered = api.registerApp(APP_ID);
		}
		return api;
	}

	/**
	 * Builds a transaction id from the type followed by the current milliseconds, e.g. "img" plus
	 * the millisecond count; a null type gives only the milliseconds.
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
	}

	/**
	 * OK maps to success and user cancel to cancel; every other code reports fail.
	 */
	public void onResp(BaseResp baseResp) {	
		switch (baseResp.errCode) {

		case BaseResp.ErrCode.ERR_AUTH_DENIED: 
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"fail\"}");
			break;

		case BaseResp.ErrCode.ERR_OK: 
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"success\"}");
			break;

		case BaseResp.ErrCode.ERR_UNSUPPORT: 
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"fail\"}");
			break;

		case BaseResp.ErrCode.ERR_USER_CANCEL: 
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"cancel\"}");
			break;

		default :
			PluginUtils.onPluginResultAsync(luaCallback, "{\"ctype\":\"share\",\"result\":\"fail\"}");

		}

	}
}
