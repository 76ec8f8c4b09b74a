/*
 * Keeps the cache's items in insertion order and bounds their number. Every setter goes through
 * addItem, so setting a field on an unknown url first creates and puts its item. LinkedHashMap
 * calls removeEldestEntry after each insertion, and that call drops the eldest item once size
 * exceeds maxSize and deletes its file on a background task. Readers get CacheItem.empty() for an
 * absent url rather than null. The whole map, maxSize included, is saved and restored with Java
 * serialization through writeTo and readFrom.
 */
package com.evnetro.Doja.cat;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's items keyed by url, eldest first. A setter on an url the map does not hold adds
 * the item. Past size items the eldest is dropped, and its file deleted if it was downloaded.
 * The listeners are not written with the map: whoever reads it sets them again.
 */
public class AudioCacheMap extends LinkedHashMap<String, CacheItem> {
	private static final long serialVersionUID = 1L;

	public interface DeleteListener {
		void onDeleteResult(String uriString, String pathString, boolean deleted);
	}

	/**
	 * EMPTY has maxSize 0, so any item put into it is dropped again at once by removeEldestEntry.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public transient AudioCacheApi.StatusListener statusListener;
	public transient DeleteListener deleteListener;
	/**
	 * Serialized with the map, so a map read back keeps the bound it was written with.
	 */
	private final int maxSize;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.maxSize = size;
		this.deleteListener = deleteListener;
	}

	/**
	 * The map has no Context, so the folder is on the external storage.
	 */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
	}

	public String createPath(String url) {
		return new File(getDirectory(), AudioCacheService.getFileNameOnly(url)).getAbsolutePath();
	}

	public boolean contains(String url) {
		return containsKey(url);
	}

	public CacheItem getItem(String url) {
		CacheItem item = get(url);
		// A fresh empty item keeps getUrl, getPath and isDownloaded free of null checks: an absent
		// url reads as url "", path "" and not downloaded.
		return (item != null) ? item : CacheItem.empty();
	}

	/**
	 * Creates and puts the item only when it is absent. That put may evict the eldest item: with
	 * maxSize 2 and items a and b held, setting anything on c drops a.
	 */
	private CacheItem addItem(String url) {
		CacheItem item = get(url);
		if (item == null) {
			item = new CacheItem(url);
			put(url, item);
		}
		return item;
	}

	public String getUrl(String url) {
		return getItem(url).url;
	}

	public String getPath(String url) {
		return getItem(url).path;
	}

	public void setPath(String url, String path) {
		addItem(url).path = path;
	}

	public boolean isDownloaded(String url) {
		return getItem(url).downloaded;
	}

	public void setDownloaded(String url, boolean downloaded) {
		addItem(url).downloaded = downloaded;
	}

	/**
	 * The status listener hears only a status that changes.
	 */
	public void setStatus(String url, CacheItem.Status status) {
		CacheItem item = addItem(url);
		// Enum constants compare by identity. The status is stored before the listener runs, so a
		// listener that reads the map sees the new value.
		if (item.status != status) {
			item.status = status;
			if (statusListener != null) { statusListener.onStatusChanged(url, status); }
		}
	}

	public void setProgress(String url, int progress) {
		addItem(url).progress = progress;
	}

	public void setProgressAndStatus(String url, int progress, CacheItem.Status status) {
		setProgress(url, progress);
		setStatus(url, status);
	}

	/**
	 * The other map's items go into this one, over the items of the same url.
	 */
	public void merge(AudioCacheMap other) {
		// putAll goes through put, so each new url may evict the eldest item, while a url already
		// held keeps its place in the order.
		putAll(other);
	}

	@Override
	protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
		// Runs after every insertion: with maxSize 10, the eleventh distinct url makes size 11 and
		// removes the first one put.
		if (size() <= maxSize) { return false; }
		final CacheItem item = eldest.getValue();
		// Only a downloaded item with a nonempty path has a file to delete; any other item is
		// simply dropped from the map.
		if (item.downloaded == true && item.path != null && item.path.length() > 0) {
			DeleteFileTask deleteTask = new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
				public final void onResult(boolean deleted) {
					// Runs later on the main thread, after the entry has already left the map, and
					// reports the url and path captured from the dropped item.
					if (deleteListener != null) { deleteListener.onDeleteResult(item.url, item.path, deleted); }
				}
			});
			deleteTask.execute(item.path);
		}
		return true;
	}

	/**
	 * The one format and place of the cache files, the app's private file of that name, shared by
	 * the saver, the loader and the updater.
	 */
	public void writeTo(Context context, String fileName) throws IOException {
		// MODE_PRIVATE replaces any earlier content of the file, and try-with-resources closes the
		// stream even when writing throws.
		try (ObjectOutputStream stream = new ObjectOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE))) {
			stream.writeObject(this);
		}
	}

	public static AudioCacheMap readFrom(Context context, String fileName) throws IOException {
		try (ObjectInputStream stream = new ObjectInputStream(context.openFileInput(fileName))) {
			return (AudioCacheMap)stream.readObject();
		} catch (ClassNotFoundException | ClassCastException e) {
			throw new IOException(e);
		}
	}
}
