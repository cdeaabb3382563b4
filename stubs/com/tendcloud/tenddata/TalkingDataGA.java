/*
 * Stand-in for the TalkingData game analytics SDK, which no registry here serves. Each call is logged
 * under one tag and kept in calls with its values, so what the game sent can be read.
 */
package com.tendcloud.tenddata;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class TalkingDataGA {
	public static final List<String> calls = new CopyOnWriteArrayList<String>();

	static void record(Object... values) {
		StringBuilder call = new StringBuilder();
		for (Object value : values) {
			call.append(call.length() == 0 ? "" : " ").append(value);
		}
		Log.i("TalkingData", call.toString());
		calls.add(call.toString());
	}

	public static void init(Context context, String appId, String channel) {
		record("init", appId, channel);
	}

	public static void onResume(Activity activity) {
		record("onResume");
	}

	public static void onPause(Activity activity) {
		record("onPause");
	}

	public static void onEvent(String eventId, Map<String, Object> eventData) {
		record("onEvent", eventId, eventData);
	}
}
