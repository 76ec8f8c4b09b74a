/*
 * Tests the cache map in two ways: through the running service for queries, setters, deletion and
 * eviction, and directly for merge and the status listener.
 */
package com.evnetro.Doja.cat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class CacheMapTest extends ServiceHost {
	private static final String URL = "http://host/a.mp3";
	private AudioCacheService service;

	/**
	 * Starts the service and downloads name into its cache; returns its url.
	 */
	private String download(String name) throws Exception {
		// serve() supplies the base url to which name is appended, so each item becomes a real
		// download.
		String url = serve() + "/" + name;
		service = start();
		service.queueDownload(url);
		run();
		return url;
	}

	@Test
	public void deletesADownloadedFileOrSaysItCouldNot() throws Exception {
		String url = download("a.mp3");
		// URL was never downloaded, so deleteCached is expected to refuse it and return false.
		assertFalse(service.deleteCached(URL));
		String path = service.getItemPath(url);

		// A DELETE action must remove the file, clear the downloaded flag, reset the status to
		// READY and answer DELETED with both the url and the path.
		app.startService(action("DELETE").putExtra(EXTRA + "FROM_URI", url));
		run();
		assertFalse(new File(path).exists());
		assertFalse(service.isCached(url));
		assertEquals(CacheItem.Status.READY, service.getItem(url).status);
		assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(path, last("DELETED").getStringExtra(EXTRA + "TO_PATH"));

		// a folder that is not empty cannot be deleted
		new File(path, "inside").mkdirs();
		// Marking the url downloaded again lets deleteCached accept it. The delete then fails on
		// the folder, so ERROR is sent and the item stays cached.
		service.setItemFlag(url, true);
		assertTrue(service.deleteCached(url));
		run();
		assertEquals("Unable to delete " + path, last("ERROR").getStringExtra(EXTRA + "ERROR_MESSAGE"));
		assertTrue(service.isCached(url));
	}

	@Test
	public void answersQueriesFromTheCurrentMap() throws Exception {
		String url = download("a.mp3");

		// The item's path is the url's file name inside the cache folder: a url ending in /a.mp3
		// maps to the cache path plus a.mp3.
		assertEquals(new File(service.getCachePath(), "a.mp3").getPath(), service.getItemPath(url));
		assertEquals(url, service.getItemUrl(url));
		assertTrue(service.isTracked(url));
		assertTrue(service.isCached(url));
		assertEquals(CacheItem.Status.DOWNLOADED, service.getItem(url).status);
		assertFalse(service.isTracked(URL));
		// An unknown url reads as the empty item, whose url is "".
		assertEquals("", service.getItem(URL).url);
	}

	@Test
	public void setsItems() throws Exception {
		service = start();
		service.setItemFlag(URL, true);
		service.setProgress2(URL, 40);
		assertTrue(service.isCached(URL));
		assertEquals(40, service.getItem(URL).progress);
		service.setProgressState(URL, 70, CacheItem.Status.CANCELLED);
		assertEquals(70, service.getItem(URL).progress);

		app.startService(action("SET_ITEM").putExtra(EXTRA + "FROM_URI", URL).putExtra(EXTRA + "STATUS", "ERROR"));
		run();
		assertEquals(CacheItem.Status.ERROR, service.getItem(URL).status);
		// Exactly two status changes, CANCELLED and then ERROR; setItemFlag and setProgress2
		// change no status.
		assertEquals(Arrays.asList("STATUS_CHANGE", "STATUS_CHANGE"), actions());
		assertEquals("ERROR", last("STATUS_CHANGE").getStringExtra(EXTRA + "STATUS"));
		// The url of a status change travels in the FILE extra.
		assertEquals(URL, last("STATUS_CHANGE").getStringExtra(EXTRA + "FILE"));
	}

	@Test
	public void dropsTheEldestItemPastTheSizeAndDeletesItsFile() throws Exception {
		String url = download("first.mp3");
		String path = service.getItemPath(url);

		// Adding defaultCacheSize new urls after the download puts the size one past the bound, so
		// the downloaded item, the eldest, is dropped and its file deleted.
		for (int i = 1; i <= AudioCacheService.defaultCacheSize(); i++) { service.setItemFlag("http://host/" + i, false); }
		// run() lets the background delete finish before its result is checked.
		run();
		assertFalse(service.isTracked(url));
		assertTrue(service.isTracked("http://host/1"));
		assertFalse(new File(path).exists());
		assertEquals(url, last("DELETED").getStringExtra(EXTRA + "FROM_URI"));
	}

	@Test
	public void mergeTakesTheOtherMapsItems() {
		// Both maps have room for ten items, so nothing is evicted during the merge.
		AudioCacheMap map = new AudioCacheMap(10, null), other = new AudioCacheMap(10, null);
		map.setPath(URL, "mine");
		map.setPath("http://host/b.mp3", "kept");
		other.setPath(URL, "theirs");

		// The shared url takes the other map's item, and a url held only by this map stays.
		map.merge(other);
		assertEquals("theirs", map.getPath(URL));
		assertEquals("kept", map.getPath("http://host/b.mp3"));
	}

	@Test
	public void theStatusListenerHearsOnlyAChange() {
		AudioCacheMap map = new AudioCacheMap(10, null);
		final List<String> heard = new ArrayList<>();
		map.statusListener = (url, status) -> heard.add(url + " " + status);

		map.setStatus(URL, CacheItem.Status.QUEUED);
		// The repeated QUEUED is not heard, and setProgressAndStatus reports only the status
		// change.
		map.setStatus(URL, CacheItem.Status.QUEUED);
		map.setProgressAndStatus(URL, 5, CacheItem.Status.DOWNLOADING);
		assertEquals(Arrays.asList(URL + " QUEUED", URL + " DOWNLOADING"), heard);
	}
}
