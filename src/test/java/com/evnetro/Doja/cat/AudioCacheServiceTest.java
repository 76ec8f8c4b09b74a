/*
 * Checks that the started service has registered the audio_cache notification channel and reports
 * a cache folder ending in AudioCache.
 */
package com.evnetro.Doja.cat;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.NotificationManager;
import android.content.Context;

import org.junit.Test;

public class AudioCacheServiceTest extends ServiceHost {
	@Test
	public void startAndBindGivesTheRunningService() throws Exception {
		AudioCacheService service = start();

		assertNotNull(((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotificationChannel("audio_cache"));
		assertTrue(service.getCachePath().endsWith("AudioCache"));
	}
}
