package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Reads the cache-map file FILENAME from the app's private files, registers the map with
 * AudioCacheService under that name and answers with a LOADED, FILE_NOT_FOUND or ERROR broadcast
 * carrying the request's extras (FILENAME, MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
		String action;
		try {
			AudioCacheMap map = AudioCacheMap.read(getFileStreamPath(fileName));
			if (map == null) {
				action = "com.example.twicebdz.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
			} else {
				AudioCacheService.putCacheMap(fileName, map);
				action = "com.example.twicebdz.AudioCacheLoader.broadcast.LOADED";
			}
		} catch (IOException e) {
			action = "com.example.twicebdz.AudioCacheLoader.broadcast.ERROR";
		}
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
