/*
 * Persists a map that AudioCacheService holds, on request. It looks up the registered map by
 * FILENAME, serializes it with writeTo and reports the outcome through FileDownloader.broadcast,
 * which copies the request's extras. AudioCacheUpdater reuses the notification builder, so both
 * services run under the same foreground notification id.
 */
package com.evnetro.Doja.cat;

import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name and
 * broadcasts SAVED, CANCELLED when no map is registered under the name, or ERROR. Started with
 * startForegroundService, so it goes to the foreground at once.
 */
public class AudioCacheSaver extends Service {
	/** Shared with AudioCacheUpdater; apart from the service's download notification. */
	static final int NOTIFICATION_ID = 2;

	static Notification notification(Context context) {
		// Uses the audio_cache channel, the channel the service test finds registered.
		return new NotificationCompat.Builder(context, "audio_cache")
			.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
			.setSmallIcon(android.R.drawable.stat_notify_sync)
			.build();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// startForeground comes before any file work because a service started with
		// startForegroundService must call it soon after it starts.
		startForeground(NOTIFICATION_ID, notification(this));

		final String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
		final AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
		// CANCELLED stays when nothing is registered under the name, and in that case no file is
		// written.
		String result = "CANCELLED";
		if (map != null) {
			try {
				map.writeTo(this, fileName);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		FileDownloader.broadcast(this, intent, "com.evnetro.Doja.cat.AudioCacheSaver.broadcast." + result);

		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
