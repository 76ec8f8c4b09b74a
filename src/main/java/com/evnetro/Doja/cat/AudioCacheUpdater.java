/*
 * Records one finished download in a cache file. It prefers the map registered with
 * AudioCacheService, so the live map and the file stay in step, and falls back to reading the file
 * when no map is registered. It runs in the foreground under the saver's notification and answers
 * with a local broadcast.
 */
package com.evnetro.Doja.cat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, through its
 * registered map or else the map read from the file, and writes the file. Broadcasts SAVED,
 * CANCELLED when there is neither, or ERROR, each with all the request's extras.
 */
public class AudioCacheUpdater extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(AudioCacheSaver.NOTIFICATION_ID, AudioCacheSaver.notification(this));

		final String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra("com.evnetro.Doja.cat.extra.KEY");
		String result = "CANCELLED";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			// A map read here is not registered, so it is only written back. With neither a
			// registered map nor a file, the result stays CANCELLED.
			if (map == null && getFileStreamPath(fileName).exists()) { map = AudioCacheMap.readFrom(this, fileName); }
			if (map != null) {
				map.setPath(key, intent.getStringExtra("com.evnetro.Doja.cat.extra.PATH"));
				// setPath and setDownloaded add the item for key when the map lacks it, and that
				// insertion may evict the eldest item.
				map.setDownloaded(key, true);
				map.writeTo(this, fileName);
				result = "SAVED";
			}
		} catch (IOException e) {
			result = "ERROR";
		}
		FileDownloader.broadcast(this, intent, "com.evnetro.Doja.cat.AudioCacheUpdater.broadcast." + result);

		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
