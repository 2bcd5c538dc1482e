/*
 * Receives GCM push messages and briefly wakes the screen. It then reports the message id through
 * ROIUtils and saves the message id, type, link and image to the SDK preferences. Finally it posts
 * an auto-cancelling notification that opens SDK568PlayActivity with the open-notification extra.
 * Only that boolean travels in the intent; the message details are kept in preferences. Any
 * failure while building the notification is sent to ErrorUtils, and no notification is shown.
 */
package com568e.portal568play.sdk;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gms.gcm.GcmListenerService;

import java.util.Random;

public class GcmListener extends GcmListenerService {

	@Override
	@SuppressWarnings("deprecation")
	public void onMessageReceived(String from, Bundle data) {
		PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
		// ACQUIRE_CAUSES_WAKEUP turns the screen on when the lock is acquired. ON_AFTER_RELEASE
		// keeps it lit for the normal user-activity timeout after the release.
		PowerManager.WakeLock wakeLock = pm.newWakeLock(
				PowerManager.SCREEN_BRIGHT_WAKE_LOCK
						| PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.FULL_WAKE_LOCK
						| PowerManager.ON_AFTER_RELEASE,
				"G3WL");
		wakeLock.acquire();
		// The lock is released at once. Its effect is only the wake-up plus the timeout granted by
		// ON_AFTER_RELEASE.
		wakeLock.release();

		generateNotification(data);
	}

	private void generateNotification(Bundle bundle) {
		try {
			// A key missing from the payload yields null. Passing null to putString removes that
			// preference, so a push without a link clears the previously saved link.
			String message = bundle.getString(Constants.PUSH_KEY_MESSAGE);

			String messageId = bundle.getString(Constants.PUSH_KEY_MESSAGE_ID);
			String messageType = bundle
					.getString(Constants.PUSH_KEY_MESSAGE_TYPE);

			String messageLink = bundle
					.getString(Constants.PUSH_KEY_MESSAGE_LINK);

			String messageImage = bundle
					.getString(Constants.PUSH_KEY_MESSAGE_IMAGE);

			ROIUtils.logNotification(this, "1", messageId);

			SharedPreferences pref = getSharedPreferences(Constants.PREF_NAME,
					MODE_PRIVATE);

			SharedPreferences.Editor editor = pref.edit();

			editor.putString(Constants.PREF_MESSAGE_ID, messageId);
			editor.putString(Constants.PREF_MESSAGE_TYPE, messageType);
			editor.putString(Constants.PREF_MESSAGE_LINK, messageLink);
			editor.putString(Constants.PREF_MESSAGE_IMAGE, messageImage);

			// commit writes synchronously, so the values are on disk before the notification can
			// be tapped.
			editor.commit();

			Intent launchIntent = new Intent(this, SDK568PlayActivity.class);
			launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			launchIntent.putExtra(Constants.BUNDLE_KEY_OPEN_NOTIFICATION, true);

			// Request code 0 and flags 0 mean every notification shares one PendingIntent. That
			// works because its only extra is the same boolean each time.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
					launchIntent, 0);

			// use backward compatible notifications here
			NotificationCompat.Builder builder = new NotificationCompat.Builder(
					this);
			builder.setContentTitle(AppInfo.getInstance(this).getAppName());
			builder.setSmallIcon(AppInfo.getInstance(this).getAppIcon());
			builder.setContentText(message);
			builder.setTicker(message);
			builder.setWhen(System.currentTimeMillis());
			builder.setContentIntent(pendingIntent);
			Notification notification = builder.build();
			// Tapping the notification dismisses it. The default vibration and sound are added to
			// whatever the builder set.
			notification.flags |= Notification.FLAG_AUTO_CANCEL;
			notification.defaults |= Notification.DEFAULT_VIBRATE;
			notification.defaults |= Notification.DEFAULT_SOUND;

			NotificationManagerCompat manager = NotificationManagerCompat
					.from(this);
			// A random id makes each push a separate notification instead of replacing the
			// previous one.
			manager.notify(new Random().nextInt(), notification);
		} catch (Exception e) {
			ErrorUtils.getInstance(this).logException(e);
		}
	}
}
