/*
 * Robolectric tests of the Facebook plugin, driven the way Lua drives it. Each test starts
 * AppActivity, registers Lua callback 41 through luaChangeConfigs, sends commands with
 * luaSendCommand and waits for the JSON that reaches callback 41. The Facebook activity itself
 * never runs. Instead the test reads the intent the plugin started, feeds a result back through
 * onActivityResult and checks the reported JSON. The graph-user test runs a local GraphServer and
 * points the SDK at it, so the plugin's user-id lookup is answered locally.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.LoggingBehavior;
import com.velverel.lastlegend.AppActivity;
import com.velverel.lastlegend.Host;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Map;

import graphserver.GraphServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PluginFacebookTest {
	private static AppActivity start() {
		AppActivity activity = Host.start();
		// Callback 41 receives every report in these tests.
		PluginUtils.luaChangeConfigs("PluginFacebook", 41, "{}");
		return activity;
	}

	private static IntentForResult startedFacebook(AppActivity activity) {
		// The plugin may start the activity only after main-thread work, so the test waits before
		// taking it.
		assertTrue(Host.await(() -> shadowOf(activity).peekNextStartedActivityForResult() != null));
		IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(FacebookActivity.class.getName(), started.intent.getComponent().getClassName());
		return started;
	}

	@Test
	public void loginStartsFacebookAndReportsCancel() {
		AppActivity activity = start();
		PluginUtils.luaSendCommand("PluginFacebook", "login", "{}");
		// The login request code is checked against the fixed value 64206, and the cancel result
		// is returned under that same code.
		assertEquals(64206, startedFacebook(activity).requestCode);
		activity.onActivityResult(64206, Activity.RESULT_CANCELED, null);
		assertTrue(Host.lua(41, "{\"ctype\":\"login\",\"result\":\"cancel\"}"));
	}

	@Test
	public void grantedLoginFetchesAndCachesTheGraphUserId() throws Exception {
		AppActivity activity = start();
		GraphServer graph = Host.startGraph();
		// The token belongs to user u-77 registered with the local graph server, and carries the
		// profile, friends and email permissions.
		AccessToken token = new AccessToken(graph.addUser("u-77"), FacebookSdk.getApplicationId(), "u-77",
				Arrays.asList("public_profile", "user_friends", "email"), null, null, null, null, null);
		PluginUtils.luaSendCommand("PluginFacebook", "login", "{}");
		Parcelable request = startedFacebook(activity).intent.getBundleExtra("com.facebook.LoginFragment:Request")
				.getParcelable("request");
		// createTokenResult is not public, so reflection builds the login result that wraps the
		// token; it is returned in the result extra that the SDK's login reads.
		Method result = Class.forName("com.facebook.login.LoginClient$Result").getDeclaredMethod("createTokenResult",
				request.getClass(), AccessToken.class);
		result.setAccessible(true);
		activity.onActivityResult(64206, Activity.RESULT_OK,
				new Intent().putExtra("com.facebook.LoginFragment:Result", (Parcelable) result.invoke(null, request, token)));
		String success = "{\"ctype\":\"login\",\"result\":\"success\",\"id\":\"u-77\"}";
		// Success carries the id u-77 fetched from the graph server.
		assertTrue(Host.lua(41, success));
		Cocos2dxLuaJavaBridge.calls.clear();
		// A second login, sent after the recorded calls are cleared, must report the same success
		// JSON with id u-77.
		PluginUtils.luaSendCommand("PluginFacebook", "login", "{}");
		assertTrue(Host.lua(41, success));

		PluginUtils.luaSendCommand("PluginFacebook", "logout", "{}");
		// After logout, a token the graph server does not know makes login report fail.
		AccessToken.setCurrentAccessToken(new AccessToken("unknown", FacebookSdk.getApplicationId(), "u-77", null,
				null, null, null, null, null));
		PluginUtils.luaSendCommand("PluginFacebook", "login", "{}");
		assertTrue(Host.lua(41, "{\"ctype\":\"login\",\"result\":\"fail\"}"));
		// The SDK's current token is global, so it is cleared here and the server stopped.
		AccessToken.setCurrentAccessToken(null);
		graph.stop();
	}

	@Test
	public void logoutWithoutLoginInThisRunSucceedsAndDropsTheSavedToken() {
		start();
		PluginUtils.luaSendCommand("PluginFacebook", "logout", "{}");
		assertTrue(Host.lua(41, "{\"ctype\":\"logout\",\"result\":\"success\"}"));
		AccessToken.setCurrentAccessToken(new AccessToken("saved", FacebookSdk.getApplicationId(), "u-77", null,
				null, null, null, null, null));
		start();
		PluginUtils.luaSendCommand("PluginFacebook", "logout", "{}");
		assertTrue(Host.lua(41, "{\"ctype\":\"logout\",\"result\":\"success\"}"));
		assertNull(AccessToken.getCurrentAccessToken());
	}

	@Test
	public void shareShowsTheDialogAndReportsCancelOnce() {
		AppActivity activity = start();
		PluginUtils.luaSendCommand("PluginFacebook", "share", "{\"url\":\"https://example.com/game\"}");
		int requestCode = startedFacebook(activity).requestCode;
		// Share request codes are 3001 or higher, unlike login's fixed code.
		assertTrue(requestCode >= 3001);
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		// Two cancels arrive for the same code, but only one report may reach Lua.
		activity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
		String cancel = "call 41 {\"ctype\":\"share\",\"result\":\"cancel\"}";
		assertTrue(Host.lua(41, "{\"ctype\":\"share\",\"result\":\"cancel\"}"));
		// Counts the recorded entries equal to the share-cancel call; exactly one is allowed.
		assertEquals(1, Cocos2dxLuaJavaBridge.calls.stream().filter(cancel::equals).count());
	}

	@Test
	public void photoShareFallsBackToTheBackUrlOrPresentsTheError() throws Exception {
		AppActivity activity = start();
		File image = Host.writeImage(activity);
		PluginUtils.luaSendCommand("PluginFacebook", "share", "{\"image\":\"" + image + "\",\"backUrl\":\"https://example.com/back\"}");
		Bundle args = startedFacebook(activity).intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		// With a backUrl, a photo share sends that URL as the link parameter in the dialog's
		// method args.
		assertEquals("https://example.com/back", args.getBundle("params").getString("link"));

		PluginUtils.luaSendCommand("PluginFacebook", "share", "{\"image\":\"" + image + "\"}");
		int requestCode = startedFacebook(activity).requestCode;
		// Without a backUrl, the share's request code must be present in PluginUtils' private
		// resultTable, read by reflection.
		Field results = PluginUtils.class.getDeclaredField("resultTable");
		results.setAccessible(true);
		assertTrue(((Map<?, ?>) results.get(PluginUtils.getInstance())).containsKey(requestCode));
	}

	@Test
	public void statsAreLoggedAsAppEvents() {
		start();
		// Debug mode plus APP_EVENTS logging makes the SDK log each app event under
		// FacebookSDK.AppEvents; the test joins those messages and searches them.
		FacebookSdk.setIsDebugEnabled(true);
		FacebookSdk.addLoggingBehavior(LoggingBehavior.APP_EVENTS);
		// Logs one purchase without a currency, one purchase with USD, and one custom event with
		// its own params.
		PluginUtils.luaSendCommand("PluginFacebook", "stat", "{\"ctype\":\"purchase\",\"item\":\"gems\",\"price\":0.99}");
		PluginUtils.luaSendCommand("PluginFacebook", "stat", "{\"ctype\":\"purchase\",\"item\":\"gems\",\"price\":0.99,\"currency\":\"USD\"}");
		PluginUtils.luaSendCommand("PluginFacebook", "stat", "{\"ctype\":\"custom\",\"eventId\":\"shop\",\"params\":{\"tab\":\"gems\"}}");
		String events = ShadowLog.getLogsForTag("FacebookSDK.AppEvents").stream().map(item -> item.msg)
				.reduce("", String::concat);
		// Expected fragments: the purchase event name, the 0.99 value, USD with content id gems,
		// the custom event name shop, and its tab param.
		for (String logged : new String[] { "\"_eventName\":\"fb_mobile_purchase\"", "\"_valueToSum\":0.99",
				"\"fb_currency\":\"USD\",\"fb_content_id\":\"gems\"", "\"_eventName\":\"shop\"", "\"tab\":\"gems\"" }) {
			assertTrue(logged, events.contains(logged));
		}
	}
}
