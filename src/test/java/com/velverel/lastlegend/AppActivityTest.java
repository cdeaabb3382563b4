/*
 * Robolectric tests of AppActivity's static helpers and of the PluginUtils bridge; each test
 * starts a fresh activity through Host.start. Tests register activities in the shadow package
 * manager to decide whether an intent can be handled, then read the started intents back from the
 * shadow activity. Lua deliveries are checked through the recorded Cocos2dxLuaJavaBridge.calls
 * list, and queued main-looper work is run by Host.await and Host.lua.
 */
package com.velverel.lastlegend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.velverel.plugin.InterfacePlugin;
import com.velverel.plugin.PluginUtils;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
	/**
	 * The intent filter makes intents with this action and scheme, in the default category,
	 * resolve to an activity. The scheme is part of the component name, so each scheme adds its
	 * own activity.
	 */
	private static void handle(Activity activity, String action, String scheme) {
		ComponentName viewer = new ComponentName("com.example.viewer", "Viewer" + scheme);
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(viewer);
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme(scheme);
		pm.addIntentFilterForActivity(viewer, filter);
	}

	@Test
	public void startCreatesLifecyclePluginsAndDeviceInfo() throws Exception {
		Host.start();
		// Reads the private loadedPlugins map by reflection; after start it must hold exactly
		// these three plugin paths.
		Field loaded = PluginUtils.class.getDeclaredField("loadedPlugins");
		loaded.setAccessible(true);
		assertEquals(new HashSet<String>(Arrays.asList("com/velverel/plugin/PluginTalkingData",
				"com/velverel/plugin/PluginFacebook", "com/velverel/plugin/PluginWeiXin")),
				((Map<?, ?>) loaded.get(PluginUtils.getInstance())).keySet());
		JSONObject info = new JSONObject(AppActivity.getDeviceInfo());
		for (String key : new String[] { "platform", "country", "language", "model", "version" }) {
			assertTrue(key, info.has(key));
		}
		assertEquals("Game", info.getString("name"));
		assertNotNull(AppActivity.getDeviceId_2());
		// The deviceId inside the info JSON must be the same value that getDeviceId_2 returns.
		assertEquals(AppActivity.getDeviceId_2(), info.getString("deviceId"));
	}

	@Test
	public void openUrlPrefersTheFacebookAppAndAnswersFalseWhenNothingOpensIt() {
		Activity activity = Host.start();
		String profile = "https://www.facebook.com/profile.php?id=42";
		// A string that is not a URL gives false, and so does a URL with no installed handler.
		assertFalse(AppActivity.openURL("notification"));
		assertFalse(AppActivity.openURL(profile));
		handle(activity, Intent.ACTION_VIEW, "https");
		assertTrue(AppActivity.openURL(profile));
		assertEquals(profile, shadowOf(activity).getNextStartedActivity().getDataString());
		handle(activity, Intent.ACTION_VIEW, "fb");
		assertTrue(AppActivity.openURL(profile));
		assertEquals("fb://page/42", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void clipboardAndEmail() {
		Activity activity = Host.start();
		AppActivity.pasteBoardString("gift code");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		// The clipboard write is awaited because it may run later on the main looper.
		assertTrue(Host.await(() -> clipboard.hasPrimaryClip()));
		assertEquals("gift code", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

		// Returns false until a mailto handler is installed.
		assertFalse(AppActivity.sendEmail("help@example.com", "Bug", "It broke"));
		handle(activity, Intent.ACTION_SENDTO, "mailto");
		assertTrue(AppActivity.sendEmail("help@example.com", "Bug", "It broke"));
		Intent mail = shadowOf(activity).getNextStartedActivity();
		assertEquals("mailto:help@example.com", mail.getDataString());
		assertEquals("Bug", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("It broke", mail.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void luaBridgeReleasesDropsAndDeliversOnTheGlThread() {
		AppActivity activity = Host.start();
		// Malformed config JSON still releases Lua callback 7.
		PluginUtils.luaChangeConfigs("PluginTalkingData", 7, "{bad json");
		assertTrue(Cocos2dxLuaJavaBridge.calls.contains("release 7"));

		// The answer for callback 0 is dropped. The answer for 9 is not delivered synchronously,
		// only once the main looper runs inside Host.lua.
		PluginUtils.onPluginResultAsync(0, "{\"dropped\":1}");
		PluginUtils.onPluginResultAsync(9, "{\"ok\":1}");
		assertFalse(Cocos2dxLuaJavaBridge.calls.contains("call 9 {\"ok\":1}"));
		assertTrue(Host.lua(9, "{\"ok\":1}"));
		// Exactly two calls are recorded, the release of 7 and the call to 9, so nothing went to
		// callback 0.
		assertEquals(2, Cocos2dxLuaJavaBridge.calls.size());

		int[] results = new int[1];
		InterfacePlugin handler = new InterfacePlugin() {
			public void onLifeCycle(ActivityLifeCycle cycleType, Bundle otherParam) {
			}

			public void changeConfigs(int callback, JSONObject configs) {
			}

			public void sendCommand(String cmd, JSONObject params) {
			}

			public void onActivityResult(int requestCode, int resultCode, Intent data) {
				results[0]++;
			}
		};
		// Asking for a code that is already taken yields the next one: if 500 is granted, asking
		// for 500 again yields 501.
		int code = PluginUtils.getInstance().registerRequestCode(handler, 500);
		assertEquals(code + 1, PluginUtils.getInstance().registerRequestCode(handler, code));
		// The result is delivered twice but the handler counts one, so a registered code answers
		// only once.
		activity.onActivityResult(code, Activity.RESULT_OK, null);
		activity.onActivityResult(code, Activity.RESULT_OK, null);
		assertEquals(1, results[0]);
	}
}
