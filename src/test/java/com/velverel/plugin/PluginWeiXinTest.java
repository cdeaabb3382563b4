/*
 * Robolectric tests for PluginWeiXin's share command and for WXEntryActivity, the activity the
 * WeChat SDK opens with replies. installWeChat gives the device a com.tencent.mm package carrying
 * the signature the SDK checks. openedByWeChat builds the intent WeChat's side would send and
 * creates WXEntryActivity from it. Replies reach Lua under callback id 21 as share results:
 * NeedInstall, success or cancel.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Bundle;

import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.ShowMessageFromWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.velverel.lastlegend.AppActivity;
import com.velverel.lastlegend.Host;
import com.velverel.lastlegend.wxapi.WXEntryActivity;

import java.io.File;
import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PluginWeiXinTest {
	/**
	 * Share reply template; %s takes the result.
	 */
	private static final String SHARE = "{\"ctype\":\"share\",\"result\":\"%s\"}";

	@Test
	public void shareWithoutWeChatAsksToInstallIt() {
		Host.start();
		PluginUtils.luaChangeConfigs("PluginWeiXin", 21, "{}");
		PluginUtils.luaSendCommand("PluginWeiXin", "share", "{\"image\":\"/none.png\"}");
		// With no WeChat package installed, share answers NeedInstall.
		assertTrue(Host.lua(21, String.format(SHARE, "NeedInstall")));
	}

	/** Starts the game on a device with WeChat, signed as the SDK expects. */
	private static AppActivity installWeChat() throws Exception {
		// The signature is read by reflection from the SDK's own field, so the package passes the
		// SDK's check whatever that value is.
		Field signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE");
		signature.setAccessible(true);
		PackageInfo weChat = new PackageInfo();
		weChat.packageName = "com.tencent.mm";
		weChat.signatures = new Signature[] { new Signature((String) signature.get(null)) };
		AppActivity activity = Host.start();
		// The package is installed on the started activity's package manager, after Host.start.
		shadowOf(activity.getPackageManager()).installPackage(weChat);
		return activity;
	}

	@Test
	public void shareSendsTheImageToWeChat() throws Exception {
		AppActivity activity = installWeChat();

		File image = Host.writeImage(activity);
		PluginUtils.luaChangeConfigs("PluginWeiXin", 21, "{}");
		PluginUtils.luaSendCommand("PluginWeiXin", "share", "{\"image\":\"" + image + "\"}");
		// Sharing runs asynchronously, so the test waits until an activity start has been queued.
		assertTrue(Host.await(() -> shadowOf(activity).peekNextStartedActivity() != null));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.tencent.mm", started.getComponent().getPackageName());
		// The request is rebuilt from the started intent's extras to read what the plugin sent: a
		// timeline share with a non-empty thumbnail.
		SendMessageToWX.Req req = new SendMessageToWX.Req(started.getExtras());
		assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
		assertTrue(req.message.thumbData.length > 0);
	}

	/** Opens WXEntryActivity with an intent that WeChat's side of the SDK makes for bundle. */
	private static WXEntryActivity openedByWeChat(AppActivity activity, Bundle bundle) {
		MMessageActV2.Args args = new MMessageActV2.Args();
		args.targetPkgName = activity.getPackageName();
		args.targetClassName = WXEntryActivity.class.getName();
		args.bundle = bundle;
		bundle.putString("wx_token_key", "com.tencent.mm.openapi.token");
		// The context passed to send reports com.tencent.mm as its package, so the message appears
		// to come from WeChat. The intent it starts is then taken from the shadow.
		MMessageActV2.send(new ContextWrapper(activity) {
			@Override
			public String getPackageName() {
				return "com.tencent.mm";
			}
		}, args);
		Intent intent = shadowOf(activity).getNextStartedActivity();
		return Robolectric.buildActivity(WXEntryActivity.class, intent).create().get();
	}

	@Test
	public void entryActivityPassesResponsesAndRequestsOnAndFinishes() throws Exception {
		AppActivity activity = installWeChat();
		PluginUtils.luaChangeConfigs("PluginWeiXin", 21, "{}");
		// For each response code the entry activity must be finishing right after create. ERR_OK
		// comes out as success and ERR_USER_CANCEL as cancel.
		for (int errCode : new int[] { BaseResp.ErrCode.ERR_OK, BaseResp.ErrCode.ERR_USER_CANCEL }) {
			SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
			resp.errCode = errCode;
			Bundle bundle = new Bundle();
			resp.toBundle(bundle);
			assertTrue(openedByWeChat(activity, bundle).isFinishing());
		}
		// Both results are sent to id 21, one for each response.
		assertTrue(Host.lua(21, String.format(SHARE, "success")));
		assertTrue(Host.lua(21, String.format(SHARE, "cancel")));

		// A request to show a message also makes the entry activity finish, and it starts
		// AppActivity.
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage();
		Bundle bundle = new Bundle();
		req.toBundle(bundle);
		WXEntryActivity entry = openedByWeChat(activity, bundle);
		assertTrue(entry.isFinishing());
		assertEquals(AppActivity.class.getName(), shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
	}
}
