/*
 * Receives intents delivered by the WeChat SDK, looks up the PluginWeiXin instance through
 * PluginUtils and lets its IWXAPI dispatch each intent back to onReq or onResp here. Responses go
 * to the plugin and requests open AppActivity. The activity finishes when the plugin is missing,
 * when the intent is not handled, or after either callback.
 */
package com.velverel.lastlegend.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.velverel.lastlegend.AppActivity;
import com.velverel.plugin.PluginUtils;
import com.velverel.plugin.PluginWeiXin;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXEntryActivity extends Activity implements IWXAPIEventHandler {

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

    	try {
			// Any exception from the lookup, the cast or handleIntent is logged and the activity
			// closes instead of staying open with nothing to show.
			PluginWeiXin pluginWX = (PluginWeiXin)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
			if(pluginWX == null) {
		    	finish();
		    } else {
		    	IWXAPI api = pluginWX.getWxAPI(this);
				boolean handleResult = api.handleIntent(getIntent(), this);
			    if(!handleResult) {
			    	finish();
			    }
		    }
		} catch (Exception e) {
			e.printStackTrace();
	    	finish();
		}
    }

    @Override
	protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
		// Replaces the stored intent so that later getIntent calls see this one rather than the
		// intent that created the activity.
		setIntent(intent);

    	PluginWeiXin pluginWX = (PluginWeiXin)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
	    if(pluginWX == null) {
	    	finish();
	    } else {
	    	IWXAPI api = pluginWX.getWxAPI(this);
			boolean handleResult = api.handleIntent(intent, this);
		    if(!handleResult) {
		    	finish();
		    }
	    }
    }
    
    @Override
    public void onReq(BaseReq req) {

		// A failure to start AppActivity is swallowed so that finish below still runs.
		try {
			Intent intent = new Intent(this, AppActivity.class);
			startActivity(intent);
		} catch (Exception e) {

		}
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		PluginWeiXin pluginWX = (PluginWeiXin)PluginUtils.getInstance().getPluginByName("com/velverel/plugin/PluginWeiXin");
	    if(pluginWX != null){
	    	pluginWX.onResp(resp);
	    }
	    finish();
    }
}
