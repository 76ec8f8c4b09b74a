/*
 * Handles one load request per start on the main thread. It checks that the private file exists,
 * reads it as an AudioCacheMap and registers it with AudioCacheService under the same name. It
 * then reports the outcome as a local broadcast that carries the request's extras.
 */
package com.evnetro.Doja.cat;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

/**
 * Reads the app's private file FILENAME and registers the map read under that name, then
 * broadcasts LOADED, FILE_NOT_FOUND or ERROR with FILENAME and the request's MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends Service {
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String fileName = intent.getStringExtra("com.evnetro.Doja.cat.extra.FILENAME");
		// FILE_NOT_FOUND stays when the file is absent; only a successful read and registration
		// turns it into LOADED.
		String result = "FILE_NOT_FOUND";
		if (getFileStreamPath(fileName).exists()) {
			try {
				AudioCacheService.registerCacheMap(fileName, AudioCacheMap.readFrom(this, fileName));
				result = "LOADED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		FileDownloader.broadcast(this, intent, "com.evnetro.Doja.cat.AudioCacheLoader.broadcast." + result);

		// stopSelf with this startId stops the service only if no later start has arrived, so a
		// request queued behind this one is not cut off.
		stopSelf(startId);
		return START_NOT_STICKY;
	}
}
