/*
 * Robolectric tests that drive the PluginGooglePlus plugin through PluginUtils and check the JSON
 * replies that reach Lua under the callback id given to luaChangeConfigs. Each test starts the
 * game with Host.start, in some cases after Host.installPlayServices, which returns the device
 * account. Commands such as login, logout and signout are then sent, and Host.lua is asserted for
 * each expected reply. The last test skips the plugin: it feeds intents straight to DLGCMReceiver
 * and reads what the shadow NotificationManager holds.
 */
package com.velverel.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.velverel.lastlegend.AppActivity;
import com.velverel.lastlegend.DLGCMReceiver;
import com.velverel.lastlegend.Host;

import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class PluginGooglePlusTest {
	/**
	 * With no Play services, a plain login is refused as NotSupport, while a login with click true
	 * shows a dialog first.
	 */
	@Test
	public void withoutPlayServicesLoginIsNotSupportedOrOffersRecovery() {
		AppActivity activity = Host.start();
		PluginUtils.luaChangeConfigs("PluginGooglePlus", 31, "{}");
		PluginUtils.luaSendCommand("PluginGooglePlus", "logout", "{}");
		// Logout is answered even here, with no result field.
		assertTrue(Host.lua(31, "{\"ctype\":\"logout\"}"));
		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{}");
		assertTrue(Host.lua(31, "{\"ctype\":\"login\",\"result\":\"NotSupport\"}"));

		// The test waits until a dialog is showing before it answers the request the dialog
		// started.
		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{\"click\":true}");
		assertTrue(Host.await(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()));
		// the plugin asks PluginUtils for request code 10, free here
		activity.onActivityResult(10, Activity.RESULT_CANCELED, null);
		// A cancelled result with no data comes back as a cancel result.
		assertTrue(Host.lua(31, "{\"ctype\":\"login\",\"result\":\"cancel\"}"));
	}

	/**
	 * With Play services present, a SenderId in the config makes the plugin push a token, and
	 * login signs in as the device account. Once the accounts are removed, the same login fails.
	 */
	@Test
	public void withPlayServicesTheTokenAndSignInRunOnTheDevicesAccount() throws Exception {
		Account account = Host.installPlayServices();
		AppActivity activity = Host.start();
		PluginUtils.luaChangeConfigs("PluginGooglePlus", 32, "{\"SenderId\":\"998877\"}");
		// The token arrives on its own, so the test waits for the first recorded bridge call
		// before reading it.
		assertTrue(Host.await(() -> !Cocos2dxLuaJavaBridge.calls.isEmpty()));
		String token = Cocos2dxLuaJavaBridge.calls.get(0);
		// The bridge records calls as call, id, then JSON, and the token must not be empty. The
		// message is also passed as the assertion text, so a mismatch shows it.
		assertTrue(token, token.matches("call 32 \\{\"ctype\":\"token\",\"token\":\".+\"}"));
		PluginUtils.luaChangeConfigs("PluginGooglePlus", 33, "{\"SenderId\":\"998877\"}");
		// Configuring again with the same SenderId, now under id 33, must deliver the same token.
		// The earlier message, with its "call 32 " prefix cut off, is the expected reply.
		assertTrue(Host.lua(33, token.substring("call 32 ".length())));

		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{}");
		// The id reported on success is the account's name, the id the Plus service gives the
		// signed-in person.
		assertTrue(Host.lua(33, "{\"ctype\":\"login\",\"result\":\"success\",\"id\":\"" + account.name + "\"}"));
		PluginUtils.luaSendCommand("PluginGooglePlus", "logout", "{}");
		assertTrue(Host.lua(33, "{\"ctype\":\"logout\"}"));
		PluginUtils.luaSendCommand("PluginGooglePlus", "signout", "{}");
		assertTrue(Host.lua(33, "{\"ctype\":\"signout\"}"));

		// With no Google account left, the Plus service finds no person, and login reports fail.
		shadowOf(AccountManager.get(activity)).removeAllAccounts();
		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{}");
		assertTrue(Host.lua(33, "{\"ctype\":\"login\",\"result\":\"fail\"}"));
	}

	/**
	 * The Plus service action is made unbindable, so the connection cannot be made.
	 */
	@Test
	public void loginFailsEachTimeThePlusServiceCannotBeReached() throws Exception {
		Host.installPlayServices();
		shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.plus.service.START");
		Host.start();
		PluginUtils.luaChangeConfigs("PluginGooglePlus", 34, "{}");
		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{}");
		assertTrue(Host.lua(34, "{\"ctype\":\"login\",\"result\":\"fail\"}"));
		// Clearing the record means the next assertion can only pass on a fresh fail, so a failure
		// must be reported on every attempt.
		Cocos2dxLuaJavaBridge.calls.clear();
		PluginUtils.luaSendCommand("PluginGooglePlus", "login", "{}");
		assertTrue(Host.lua(34, "{\"ctype\":\"login\",\"result\":\"fail\"}"));
	}

	@Test
	public void gcmMessagePostsANotificationThatOpensTheGame() {
		AppActivity activity = Host.start();
		NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		DLGCMReceiver receiver = new DLGCMReceiver();
		// A class name that does not exist makes the receiver post nothing.
		receiver.onReceive(activity, new Intent().putExtra("message", "Energy full").putExtra("class", "no.such.Activity"));
		assertEquals(0, shadowOf(manager).size());

		// Two valid messages follow, yet the manager keeps only the last one. That intent had no
		// title, so the title shown is Game.
		receiver.onReceive(activity, new Intent().putExtra("message", "Energy full").putExtra("title", "Legend"));
		receiver.onReceive(activity, new Intent().putExtra("message", "Come back"));
		List<Notification> posted = shadowOf(manager).getAllNotifications();
		assertEquals(1, posted.size());
		Notification notification = posted.get(0);
		assertEquals("Game", notification.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Come back", notification.extras.getString(Notification.EXTRA_TEXT));
		// Opening the notification starts AppActivity, read from the intent saved in its
		// PendingIntent.
		assertEquals(AppActivity.class.getName(),
				shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
	}
}
