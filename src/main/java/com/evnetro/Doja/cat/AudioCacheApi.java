/*
 * Declares the callback through which a client of the cache service hears that an item's status
 * changed, keyed by its url.
 */
package com.evnetro.Doja.cat;

/**
 * What AudioCacheService offers its clients; a client reaches the service through the
 * ServiceBinder it gets when it binds.
 */
public interface AudioCacheApi {
	interface StatusListener {
		void onStatusChanged(String url, CacheItem.Status newStatus);
	}
}
