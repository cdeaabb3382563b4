/* Stand-in for Google Cloud Messaging: it reads the type of a received GCM intent. */
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;

public class GoogleCloudMessaging {
	public static final String MESSAGE_TYPE_MESSAGE = "gcm";
	private static final GoogleCloudMessaging sInstance = new GoogleCloudMessaging();

	public static GoogleCloudMessaging getInstance(Context context) {
		return sInstance;
	}

	public String getMessageType(Intent intent) {
		String type = intent.getStringExtra("message_type");
		return type == null ? MESSAGE_TYPE_MESSAGE : type;
	}
}
