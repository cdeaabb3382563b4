/*
 * Stand-in for Google's InstanceID: it hands out a token for each sender and scope, the same one
 * until deleteToken drops it.
 */
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class InstanceID {
	private static InstanceID sInstance = null;
	private final Map<String, String> tokens = new HashMap<String, String>();

	public static synchronized InstanceID getInstance(Context context) {
		if (sInstance == null) {
			sInstance = new InstanceID();
		}
		return sInstance;
	}

	public synchronized String getToken(String authorizedEntity, String scope, Bundle extras) {
		String key = authorizedEntity + "/" + scope;
		if (!tokens.containsKey(key)) {
			tokens.put(key, UUID.randomUUID().toString());
		}
		return tokens.get(key);
	}

	public synchronized void deleteToken(String authorizedEntity, String scope) {
		tokens.remove(authorizedEntity + "/" + scope);
	}
}
