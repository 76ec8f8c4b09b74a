/*
 * Runs downloads end to end through the service. It covers two downloads into a named cache with
 * notification progress, autoplay and saving, the answer for an already cached url with and
 * without OVERWRITE, and failed downloads.
 */
package com.evnetro.Doja.cat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class DownloadTest extends ServiceHost {
	private final NotificationManager notifications = (NotificationManager)app.getSystemService(Context.NOTIFICATION_SERVICE);

	/**
	 * Collects, in order, the STATUS values of the status changes whose FILE extra is url, so a
	 * test can check the sequence an item went through.
	 */
	private List<String> statuses(String url) {
		List<String> statuses = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra(EXTRA + "FILE"))) {
				statuses.add(intent.getStringExtra(EXTRA + "STATUS"));
			}
		}
		return statuses;
	}

	private void startDownload(String url, boolean overwrite) {
		app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", url).putExtra(EXTRA + "OVERWRITE", overwrite));
	}

	@Test
	public void downloadsTwoUrlsIntoTheCacheAndSavesIt() throws Exception {
		String base = serve();
		AudioCacheService service = start("songs");
		IntentFilter progressFilter = new IntentFilter("com.evnetro.Doja.cat.FileDownloader.broadcast.PROGRESS");
		// Needed because FileDownloader adds CATEGORY_DEFAULT to its broadcasts, and a filter must
		// list every category an intent carries.
		progressFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// the notification as the service's progress shows it, heard after the service
		final List<Integer> progress = new ArrayList<>();
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// Reads the progress shown in the download notification at each PROGRESS
				// broadcast.
				Notification notification = shadowOf(notifications).getNotification(R.id.audio_download_notification);
				progress.add(notification.extras.getInt(Notification.EXTRA_PROGRESS));
			}
		}, progressFilter);
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
		// One download is started by intent with autoplay and the other is queued by a direct
		// call; both must complete in the same run().
		app.startService(action("DOWNLOAD").putExtra(EXTRA + "FROM_URI", base + "/a.mp3").putExtra(EXTRA + "AUTOPLAY", true).putExtra(EXTRA + "AUTOPLAY_INTENT", play));
		assertTrue(service.queueDownload(base + "/b.mp3"));
		run();

		for (String name : new String[] { "a.mp3", "b.mp3" }) {
			String url = base + "/" + name;
			// Each url must pass QUEUED, DOWNLOADING and DOWNLOADED, once each and in that order.
			assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
			assertTrue(service.isCached(url));
			assertArrayEquals(audio("/" + name), Files.readAllBytes(new File(service.getCachePath(), name).toPath()));
		}
		assertEquals(2, Collections.frequency(actions(), "DOWNLOADING"));
		assertEquals(2, Collections.frequency(actions(), "DOWNLOADED"));
		Intent downloaded = last("DOWNLOADED");
		// The path in the DOWNLOADED answer must equal the path the item records.
		assertEquals(service.getItemPath(downloaded.getStringExtra(EXTRA + "FROM_URI")), downloaded.getStringExtra(EXTRA + "TO_PATH"));
		assertEquals("SAVED", actions().get(actions().size() - 1));
		// The notification's progress reaches the byte length of a.mp3, so it counts in bytes.
		assertTrue(progress.contains(audio("/a.mp3").length));
		assertEquals("play", shadowOf(app).getBroadcastIntents().get(0).getAction());
		// Autoplay sent exactly one broadcast, the play intent, for the one download that asked
		// for it.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		// the last download ended: no notification, the cache saved
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
		assertTrue(AudioCacheMap.readFrom(app, "songs").isDownloaded(base + "/a.mp3"));
	}

	@Test
	public void alreadyCachedUnlessOverwrittenOrGone() throws Exception {
		String url = serve() + "/a.mp3";
		AudioCacheService service = start("cached");
		service.queueDownload(url);
		run();
		File file = new File(service.getItemPath(url));
		// Setting the modified time to 0 shows whether a later request rewrote the file.
		file.setLastModified(0);

		startDownload(url, false);
		run();
		// Without OVERWRITE, a cached url is answered from the cache and the file is left
		// untouched.
		assertEquals("ALREADY_IN_CACHE", actions().get(actions().size() - 1));
		assertEquals(0, file.lastModified());

		broadcasts.clear();
		// OVERWRITE forces a new download over the existing file.
		startDownload(url, true);
		run();
		assertTrue(actions().contains("DOWNLOADED"));
		assertTrue(file.lastModified() > 0);
		// the answer from the cache was not counted: the download ending took the notification down
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

		broadcasts.clear();
		// With the file deleted, a plain request downloads the url again.
		file.delete();
		startDownload(url, false);
		run();
		assertTrue(actions().contains("DOWNLOADED"));
		assertTrue(file.exists());
	}

	@Test
	public void failedDownloadsReportTheirErrorAndLeaveNoFile() throws Exception {
		String base = serve();
		AudioCacheService service = start();
		// Two urls that must both fail; the last one's error names text/html.
		for (String url : new String[] { base + "/missing", base + "/page.html" }) {
			broadcasts.clear();
			service.queueDownload(url);
			run();

			assertEquals(CacheItem.Status.ERROR, service.getItem(url).status);
			assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains(url));
			// No file may be left at the item's path after an error.
			assertFalse(new File(service.getItemPath(url)).exists());
			assertFalse(service.isCached(url));
		}
		assertTrue(last("ERROR").getStringExtra(EXTRA + "FILE").contains("text/html"));
		// An empty url is refused by queueDownload, and no service is started for it.
		assertFalse(service.queueDownload(""));
		assertNull(shadowOf(app).peekNextStartedService());
	}
}
