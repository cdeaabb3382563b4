package com.velverel.lastlegend;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.tendcloud.tenddata.TalkingDataGA;

import java.util.function.BooleanSupplier;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts AppActivity as Android does (the previous one is destroyed first) and waits for Lua's answers. */
public final class Host {
	private static ActivityController<AppActivity> controller;

	public static AppActivity start() {
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		Cocos2dxLuaJavaBridge.calls.clear();
		TalkingDataGA.calls.clear();
		// a normal permission, which a device grants at install
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.INTERNET);
		controller = Robolectric.buildActivity(AppActivity.class).create().start().resume();
		return controller.get();
	}

	/** Installs the billing stand-in as the device's Play Store, with two products. */
	public static BillingStore installStore() throws Exception {
		BillingStore store = new BillingStore(RuntimeEnvironment.getApplication());
		store.addProduct("gems.small", "$0.99");
		store.addProduct("gems.big", "$4.99");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending"),
				new ComponentName("com.android.vending", "BillingService"), store);
		return store;
	}

	/** Runs the main looper until the condition holds, for at most five seconds. */
	public static boolean await(BooleanSupplier condition) {
		for (long end = System.currentTimeMillis() + 5000; System.currentTimeMillis() < end;) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return false;
			}
		}
		return false;
	}

	/** Waits until Lua function callback got the answer json. */
	public static boolean lua(int callback, String json) {
		return await(() -> Cocos2dxLuaJavaBridge.calls.contains("call " + callback + " " + json));
	}
}
