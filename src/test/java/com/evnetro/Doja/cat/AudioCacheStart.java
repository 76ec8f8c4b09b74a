/*
 * A manual driver rather than an assertion test. It takes the cache name and a comma-separated url
 * list from system properties, sends each url as a DOWNLOAD action and calls run() before moving
 * to the next url.
 */
package com.evnetro.Doja.cat;

import android.content.Intent;

import java.io.File;

import org.junit.Test;

/**
 * The start, left out of the plain test run (see README.md):
 * mvn test -Dtest=AudioCacheStart -Dcache=NAME -Durls=URL[,URL...]
 * Starts and binds the service, chooses the cache file, downloads each url, then prints the
 * service's broadcasts, the cache's items and where the cache file was saved.
 */
public class AudioCacheStart extends ServiceHost {
	@Test
	public void downloadIntoTheCache() throws Exception {
		final String cacheFile = System.getProperty("cache", "audio_cache");
		AudioCacheService service = start(cacheFile);
		// An empty urls property splits into one empty string, so a single DOWNLOAD with an empty
		// FROM_URI is still sent.
		for (String url : System.getProperty("urls", "").split(",")) {
			app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url.trim()));
			run();
		}

		for (Intent intent : broadcasts) {
			// Cuts BROADCAST.length() characters off each action and EXTRA.length() off each extra
			// key to shorten the printed names.
			StringBuilder line = new StringBuilder(intent.getAction().substring(BROADCAST.length()));
			for (String key : intent.getExtras().keySet()) {
				line.append("  ").append(key.substring(EXTRA.length())).append('=').append(intent.getExtras().get(key));
			}
			System.out.println(line);
		}
		System.out.println("cache folder " + service.getCachePath() + ":");
		// Reads cacheMap directly, so items print in the map's eldest-first order; File.length
		// gives 0 for a file that does not exist.
		for (CacheItem item : service.cacheMap.values()) {
			System.out.println("  " + item.url + "  " + item.path + " (" + new File(item.path).length() + " bytes)  "
				+ item.status + (item.downloaded ? "  downloaded" : ""));
		}
		// getFileStreamPath points at the app's private file of that name, where writeTo stores
		// the cache.
		File saved = app.getFileStreamPath(cacheFile);
		System.out.println("cache file " + saved + (saved.exists() ? " (" + saved.length() + " bytes)" : " (not saved)"));
	}
}
