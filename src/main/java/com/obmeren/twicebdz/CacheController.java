package com.obmeren.twicebdz;

/**
 * An owner of the audio cache (AudioCacheService), which reports each entry's state changes.
 */
public interface CacheController {
	interface StatusListener {
		void onStatusChanged(String fileName, CacheItem.CacheState status);
	}
}
