/*
 * Contract that each plugin implements so the host can forward activity lifecycle events, a Lua
 * callback handle with JSON configs, named commands with JSON parameters, and activity results.
 */
package com.velverel.plugin;

import android.content.Intent;
import android.os.Bundle;

import org.json.JSONObject;

public interface InterfacePlugin {
	public static enum ActivityLifeCycle {
		Create,
		Destroy,
		Start,
		Stop,
		Resume,
		Pause,
		Save,
	}
	public void onLifeCycle(final ActivityLifeCycle cycleType, final Bundle otherParam);

	public void changeConfigs(final int callback, JSONObject configs);
	public void sendCommand(String cmd, JSONObject params);

	public void onActivityResult(int requestCode, int resultCode, Intent data);
}
