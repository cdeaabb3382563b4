package com.velverel.lastlegend;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.os.Looper;

import com.android.vending.billing.BillingStore;
import com.facebook.FacebookSdk;
import com.google.android.gms.plus.Plus;
import com.tendcloud.tenddata.TalkingDataGA;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.function.BooleanSupplier;

import graphserver.GraphServer;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts AppActivity as Android does (the previous one is destroyed first) and waits for Lua's answers. */
public final class Host {
	private static ActivityController<AppActivity> controller;

	static {
		// https as on a device: Android's own HTTP stack, not the JVM's
		URL.setURLStreamHandlerFactory(protocol -> "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null);
	}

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

	/**
	 * Installs Play services and the Play Store as a device has them, signed with the certificate that the
	 * library checks, with the Plus service for Play services' Google+ sign-in and a Google account.
	 */
	public static Account installPlayServices() throws Exception {
		Field certificates = Class.forName("com.google.android.gms.common.zzh").getDeclaredField("zzx");
		certificates.setAccessible(true);
		Method bytes = Class.forName("com.google.android.gms.common.zze").getDeclaredMethod("getBytes");
		bytes.setAccessible(true);
		Signature signature = new Signature((byte[]) bytes.invoke(((Object[]) certificates.get(null))[0]));
		Application app = RuntimeEnvironment.getApplication();
		for (String name : new String[] { "com.android.vending", "com.google.android.gms" }) {
			PackageInfo info = new PackageInfo();
			info.packageName = name;
			info.signatures = new Signature[] { signature };
			info.setLongVersionCode(12451000);
			shadowOf(app.getPackageManager()).installPackage(info);
		}
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
				new Intent("com.google.android.gms.plus.service.START").setPackage("com.google.android.gms"),
				new ComponentName("com.google.android.gms", "PlusService"), new Plus.Service(app));
		Account account = new Account("player@example.com", "com.google");
		shadowOf(AccountManager.get(app)).addAccount(account);
		return account;
	}

	/** Starts the Graph stand-in and points the Facebook SDK at it. */
	public static GraphServer startGraph() throws Exception {
		GraphServer graph = new GraphServer();
		FacebookSdk.setFacebookDomain(graph.domain());
		return graph;
	}

	/** Writes a blank 300 x 200 PNG image into the app's files and gives back its file. */
	public static File writeImage(Context context) throws IOException {
		File image = new File(context.getFilesDir(), "shot.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return image;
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
