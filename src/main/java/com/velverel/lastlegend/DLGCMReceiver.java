/*
 * Turns incoming GCM data messages into a status-bar notification that opens an activity when
 * tapped. The "message", "title" and optional "class" extras supply the text and the target
 * activity. The title defaults to the app label, and the class defaults to the package name plus
 * ".AppActivity". The notification is built one of three ways depending on the API level and
 * always posted under id 0.
 */
package com.velverel.lastlegend;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * This {@code BroadcastReceiver} implementation handles asynchronous messages GCM
 * messages.
 */
public class DLGCMReceiver extends BroadcastReceiver{

	@SuppressLint("NewApi")
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		// The getMessageType() intent parameter must be the intent
		// you received
		// in your BroadcastReceiver.
		String messageType = gcm.getMessageType(intent);

		// Intents that carry no extras produce no notification.
		if (!extras.isEmpty()) { // has effect of unparcelling
			// Bundle
			String msg ="";
			String title = "";
			msg = intent.getStringExtra("message");
			title = intent.getStringExtra("title");
			int icon = R.drawable.icon;
			// Only the plain message type is shown; any other GCM type is ignored.
			if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
					.equals(messageType)) {
				NotificationManager mNotificationManager = (NotificationManager) context
						.getSystemService(Context.NOTIFICATION_SERVICE);
				String clName = "com.velverel.lastlegend.AppActivity";
				try {
					PackageManager pm = context.getPackageManager();
					ApplicationInfo ai = pm
							.getApplicationInfo(
									context.getPackageName(), 0);
					if (title == null) {
						title = (String) pm.getApplicationLabel(ai);
					}
					// Replaces the hard-coded default with the running package's name whenever the
					// application info lookup succeeds.
					clName = context.getPackageName() + ".AppActivity";
				} catch (PackageManager.NameNotFoundException e) {
				}
				// A "class" extra overrides the default target activity.
				if (intent.hasExtra("class")) {
					clName = intent.getStringExtra("class");
				}
				Intent intent_launch;
				try {
					intent_launch = new Intent(context,
							Class.forName(clName));
				} catch (ClassNotFoundException e) {
					// An unknown class name drops the message without posting anything.
					return;
				}
				// Request code 0 with FLAG_UPDATE_CURRENT reuses a single pending intent and
				// updates it for each message.
				PendingIntent contentIntent = PendingIntent
						.getActivity(context, 0, intent_launch,
								PendingIntent.FLAG_UPDATE_CURRENT);
				Notification notification;
				// Before Honeycomb the notification gets only a ticker, an icon and the default
				// sound, with no title or content intent attached.
				if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
					notification = new Notification();
					notification.tickerText = msg;
					notification.icon = icon;
					notification.defaults = Notification.DEFAULT_SOUND;
				} else {
					Notification.Builder builder = new Notification.Builder(
							context);
					builder.setContentIntent(contentIntent);
					builder.setSmallIcon(icon);
					builder.setTicker(msg);
					builder.setDefaults(Notification.DEFAULT_SOUND);
					builder.setContentTitle(title);
					builder.setContentText(msg);
					// From Jelly Bean on, BigTextStyle lets a long message expand in the shade.
					if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
						notification = builder.getNotification();
					} else {
						Notification.BigTextStyle style = new Notification.BigTextStyle();
						style.bigText(msg);
						builder.setStyle(style);
						notification = builder.build();
					}
				}
				// The fixed id 0 makes each new message replace the previous notification.
				mNotificationManager.notify(0, notification);
			}
		}
	}

}
