package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map AudioCacheService registered under FILENAME to that file in the app's private
 * files and answers with a SAVED or ERROR broadcast carrying the request's extras. It is started
 * with startForegroundService, so it goes to the foreground on each start.
 */
public class AudioCacheSaver extends IntentService {
	public AudioCacheSaver() {
		this("AudioCacheSaver");
	}

	AudioCacheSaver(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_cache_file_notification,
				new NotificationCompat.Builder(this, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("com.example.twicebdz.extra.FILENAME");
		boolean saved = write(AudioCacheService.getCacheMap(fileName), fileName);
		reply(intent, saved ? "com.example.twicebdz.AudioCacheSaver.broadcast.SAVED"
				: "com.example.twicebdz.AudioCacheSaver.broadcast.ERROR");
	}

	/** Writes map to the private file fileName; false when there is no map or writing fails. */
	final boolean write(AudioCacheMap map, String fileName) {
		try {
			if (map != null) {
				map.write(getFileStreamPath(fileName));
				return true;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/** Sends the local broadcast action with the extras of request. */
	final void reply(Intent request, String action) {
		Intent broadcast = new Intent(action);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(request);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
