/*
 * A serializable record whose public fields the map's setters change in place. A new item starts
 * with an empty path, not downloaded, READY and progress 0.
 */
package com.evnetro.Doja.cat;

import java.io.Serializable;

/**
 * One entry of the audio cache: the url it is downloaded from, the file it is kept in, whether
 * that file is complete, and the status and progress of its download.
 */
public class CacheItem implements Serializable {
	private static final long serialVersionUID = 1L;

	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	public String url;
	public String path = "";
	public boolean downloaded;
	public Status status = Status.READY;
	public int progress;

	/**
	 * Package-private, so code outside this package gets items from the map or from empty().
	 */
	CacheItem(String url) {
		this.url = url;
	}

	/**
	 * Stands for an url that the cache does not hold.
	 */
	public static CacheItem empty() {
		return new CacheItem("");
	}
}
