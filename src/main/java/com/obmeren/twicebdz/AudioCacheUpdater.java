package com.obmeren.twicebdz;

import android.content.Intent;

import java.io.IOException;

/**
 * Records a download made for a cache map other than the active one (action SET_DOWNLOADED): in
 * the map of AUDIO_CACHE_FILENAME (the registered one, else the one in its file, else a new one)
 * KEY becomes DOWNLOADED and available at PATH; the map is saved and a SAVED or ERROR broadcast
 * carries the request's extras.
 */
public class AudioCacheUpdater extends AudioCacheSaver {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (!"com.example.twicebdz.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
			return;
		}
		String fileName = intent.getStringExtra("com.example.twicebdz.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.example.twicebdz.extra.KEY");
		boolean saved = false;
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
			if (map == null) {
				map = AudioCacheMap.read(getFileStreamPath(fileName));
			}
			if (map == null) {
				map = new AudioCacheMap(null);
			}
			map.setFilePath(key, intent.getStringExtra("com.example.twicebdz.extra.PATH"));
			map.setAvailable(key, true);
			map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
			saved = write(map, fileName);
		} catch (IOException e) {
			e.printStackTrace();
		}
		reply(intent, saved ? "com.example.twicebdz.AudioCacheUpdater.broadcast.SAVED"
				: "com.example.twicebdz.AudioCacheUpdater.broadcast.ERROR");
	}
}
