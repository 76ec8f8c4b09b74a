/*
 * Exercises how AudioCacheService moves between cache files: switching, saving on request or on
 * change, loading into a running service, holding a load behind a save, merging and deleting an
 * old file, and recording a download in the file it started under. Each test starts services
 * through ServiceHost, calls run() before checking results and reads the broadcasts through
 * actions() and last().
 */
package com.evnetro.Doja.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class CacheFileTest extends ServiceHost {
	private static final String OLD = "http://host/old.mp3", NEW = "http://host/new.mp3";

	/**
	 * Writes a cache file holding one downloaded url with an empty path, in the format the loader
	 * reads.
	 */
	private void writeCacheFile(String fileName, String url) throws Exception {
		AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
		map.setDownloaded(url, true);
		map.writeTo(app, fileName);
	}

	@Test
	public void switchingLoadsTheFileKeepsWhatWasAddedMeanwhileAndSavesThere() throws Exception {
		writeCacheFile("switched", OLD);
		AudioCacheService service = start();

		// NEW is set after the switch but before run(), and the test expects it to survive the
		// load, so the loaded items must join what was added meanwhile.
		service.switchCache("switched", false);
		service.setStatus(NEW, CacheItem.Status.QUEUED);
		run();
		assertTrue(actions().contains("LOADED"));
		assertTrue(service.isCached(OLD));
		assertTrue(service.isTracked(NEW));

		// A SAVE_CACHE with no FILENAME is expected to write the file that was switched to.
		app.startService(action("SAVE_CACHE"));
		run();
		assertTrue(AudioCacheMap.readFrom(app, "switched").contains(NEW));
	}

	@Test
	public void savesWhenAskedOrChangedAndLoadsBackInANewService() throws Exception {
		AudioCacheService service = start("saved");
		assertEquals("ERROR", last("ERROR").getAction().substring(BROADCAST.length()));

		service.setItemFlag(OLD, true);
		service.setStatus(NEW, CacheItem.Status.QUEUED);
		// With changes pending, ONLY_IF_CHANGED must save, and the answer names the file the
		// service uses.
		app.startService(action("SAVE_CACHE").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		run();
		assertEquals("saved", last("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// nothing changed since
		app.startService(action("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "saved").putExtra(EXTRA + "ONLY_IF_CHANGED", true));
		run();
		// Still one SAVED: the second request found no change and wrote nothing.
		assertEquals(1, Collections.frequency(actions(), "SAVED"));

		// Unregistering the map and stopping the service make the next service read saved from
		// disk instead of reusing the registered map.
		AudioCacheService.registerCacheMap("saved", null);
		stop(AudioCacheService.class);
		service = start("saved");
		service.setStatus("http://host/added.mp3", CacheItem.Status.QUEUED);
		// The loaded items must join the url added before the load, and NEW must keep the QUEUED
		// status it was saved with.
		app.startService(action("LOAD_CACHE"));
		run();
		assertEquals("LOADED", actions().get(actions().size() - 1));
		assertTrue(service.isCached(OLD));
		assertEquals(CacheItem.Status.QUEUED, service.getItem(NEW).status);
		assertTrue(service.isTracked("http://host/added.mp3"));

		// a changed cache is saved when the service goes
		stop(AudioCacheService.class);
		// run() comes before reading the file, so the save caused by the stop has completed.
		run();
		assertTrue(AudioCacheMap.readFrom(app, "saved").contains("http://host/added.mp3"));
	}

	@Test
	public void aLoadAskedForDuringASaveOfTheSameFileWaitsForIt() throws Exception {
		AudioCacheService service = start("queued");
		service.setStatus(NEW, CacheItem.Status.QUEUED);

		service.saveCache("queued");
		// The load asked for while a save of the same file is pending is held back, so only one
		// service has been started so far.
		service.startLoader("queued");
		assertEquals(1, shadowOf(app).getAllStartedServices().size());
		run();
		// The last two answers are SAVED, then LOADED, so the load read what the save wrote and
		// NEW is still tracked.
		assertEquals(Arrays.asList("SAVED", "LOADED"), actions().subList(actions().size() - 2, actions().size()));
		assertTrue(service.isTracked(NEW));
	}

	@Test
	public void mergesAnOldCacheFileAndDeletesIt() throws Exception {
		writeCacheFile("old", OLD);
		AudioCacheService service = start();
		service.switchCache("current", false);
		service.setStatus(NEW, CacheItem.Status.QUEUED);
		run();

		// Starts the loader directly with MERGE_AND_DELETE, asking for the old file's items to be
		// merged into the current cache.
		app.startService(new Intent(app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
			.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		run();
		assertTrue(service.isCached(OLD));
		assertTrue(service.isTracked(NEW));
		// Afterwards the old file is gone, a notfound_old preference is set and no map stays
		// registered under old.
		assertFalse(app.getFileStreamPath("old").exists());
		assertTrue(app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_old", false));
		assertEquals("old", last("LOADED").getStringExtra(EXTRA + "FILENAME"));
		assertNull(AudioCacheService.getCacheMap("old"));
	}

	@Test
	public void aDownloadEndingAfterASwitchIsRecordedInItsOwnFile() throws Exception {
		String url = serve() + "/a.mp3";
		AudioCacheService service = start("first");
		// The play broadcast shows that autoplay fired once the download ended.
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);

		service.download(url, false, true, play);
		// Switching before run() makes the download end after the switch; it must be written to
		// first and not be tracked in second.
		service.switchCache("second", false);
		run();
		assertTrue(AudioCacheMap.readFrom(app, "first").isDownloaded(url));
		assertFalse(service.isTracked(url));
		assertEquals(url, last("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void aDownloadWhoseCacheIsGoneStopsCounting() throws Exception {
		String url = serve() + "/a.mp3";
		AudioCacheService service = start("gone");

		service.queueDownload(url);
		// Unregistering gone and switching away before the download runs leave it without a map:
		// no DOWNLOADED, no file written and no notification left.
		AudioCacheService.registerCacheMap("gone", null);
		service.switchCache("other", false);
		run();
		assertFalse(actions().contains("DOWNLOADED"));
		assertFalse(app.getFileStreamPath("gone").exists());
		assertTrue(shadowOf((NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
	}
}
