/*
 * Exercises AudioCacheService directly: downloads to disk, error and cancel handling, deletion,
 * and saving and merging the per-screen cache maps kept in app files. Each test drives real HTTP
 * fetches against a LocalServer and steps the service's queued work through a ServiceHost, with
 * start() to begin work and run() to finish it. DOWNLOADED and DELETED local broadcasts are
 * recorded in order. Restart tests destroy the controller, clear the in-memory map with
 * putCacheMap(name, null) and create a fresh service, so the map can only come from its saved
 * file.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Downloads and the audio cache, through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String DOWNLOADED = "com.example.twicebdz.AudioCache.broadcast.DOWNLOADED";
	private static final String DELETED = "com.example.twicebdz.AudioCache.broadcast.DELETED";
	/**
	 * 15 ASCII characters repeated 400 times gives 6000 bytes, compared byte for byte with the
	 * stored file.
	 */
	private static final byte[] SOUND = "fake mp3 frame ".repeat(400).getBytes(StandardCharsets.US_ASCII);

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Runs the work the service starts, so tests decide when downloads and saves happen.
	 */
	private final ServiceHost host = new ServiceHost();
	/**
	 * Action of each recorded cache broadcast, in arrival order.
	 */
	private final List<String> broadcasts = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent.getAction());
		}
	};
	private LocalServer server;
	private ServiceController<AudioCacheService> controller;
	private AudioCacheService service;

	@Before
	public void setUp() throws IOException {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Any path under /sounds/ serves SOUND, so a.mp3 and b.mp3 are separate cache entries with
		// the same content. /page answers with HTML and /missing.mp3 has no handler, which gives
		// two error cases.
		server = new LocalServer().serve("/sounds/", "audio/mpeg", SOUND)
				.serve("/page", "text/html; charset=utf-8", "<html/>".getBytes())
				.serve("/slow.mp3", exchange -> server.hold(exchange, "audio/mpeg"));
		IntentFilter filter = new IntentFilter(DOWNLOADED);
		filter.addAction(DELETED);
		// A filter matches only if it lists every category an intent carries, so adding DEFAULT
		// lets intents that carry it through.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
		startService();
	}

	@After
	public void tearDown() {
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		controller.destroy();
		server.stop();
	}

	/**
	 * Only creates the service, with no start command; tests call it again after destroy to
	 * simulate a restart.
	 */
	private void startService() {
		controller = Robolectric.buildService(AudioCacheService.class).create();
		service = controller.get();
	}

	@Test
	public void downloadStoresTheFileAndStartsPlayback() throws Exception {
		String uri = server.url("/sounds/a.mp3");
		PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		// With the third argument true, a finished download also sends the given PendingIntent,
		// seen below as the first sent broadcast.
		assertTrue(service.download(uri, false, true, play));
		host.run();

		CacheItem item = service.getCacheItem(uri);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.available);
		assertArrayEquals(SOUND, Files.readAllBytes(new File(item.filePath).toPath()));
		assertEquals(Arrays.asList(DOWNLOADED), broadcasts);
		assertEquals("test.PLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());

		// Asked again, the service finds the file in the cache and shows no download under way.
		assertTrue(service.download(uri, false, false, null));
		// A second request for a cached file returns true at once and leaves the service out of
		// the foreground.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void htmlAnswerAndMissingFileEndInError() throws Exception {
		for (String uri : new String[] {server.url("/page"), server.url("/missing.mp3")}) {
			// Both URIs end in ERROR with no file at the cache path: one answers with an HTML type
			// and the other is not served.
			service.downloadFile(uri);
			host.run();
			assertEquals(uri, CacheItem.CacheState.ERROR, service.getCacheItem(uri).state);
			assertFalse(uri, new File(service.getFilePath(uri)).exists());
		}
	}

	@Test
	public void cancelStopsARunningDownload() throws Exception {
		String uri = server.url("/slow.mp3");
		service.downloadFile(uri);
		host.start();
		assertTrue(server.awaitHeld());
		// The cancel reaches the downloader while the request is still held; the partial file is
		// removed and the state is CANCELLED.
		service.cancelDownload(uri);
		host.start();
		server.release();
		host.run();

		assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(uri).state);
		assertFalse(new File(service.getFilePath(uri)).exists());
	}

	@Test
	public void aCancelForADownloadStillQueuedLeavesItToFinish() throws Exception {
		String slow = server.url("/slow.mp3");
		String queued = server.url("/sounds/a.mp3");
		service.downloadFile(slow);
		host.start();
		assertTrue(server.awaitHeld());
		// The downloader cancels only the download it runs.
		service.downloadFile(queued);
		// The queued download has not started yet, so this cancel finds nothing running and both
		// downloads finish.
		service.cancelDownload(queued);
		host.start();
		server.release();
		host.run();

		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(slow).state);
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(queued).state);
	}

	@Test
	public void aChangeMadeWhileASaveRunsIsSavedAfterIt() throws Exception {
		String a = server.url("/sounds/a.mp3");
		// A screen sets the track's state as the saver answers, before the service hears of it.
		BroadcastReceiver screen = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				try {
					// The short sleep makes the status change land after the saver has written, so
					// it must be picked up by a later save.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					throw new AssertionError(e);
				}
				service.setStatus(a, CacheItem.CacheState.PLAYING);
			}
		};
		IntentFilter filter = new IntentFilter("com.example.twicebdz.AudioCacheSaver.broadcast.SAVED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// The service from setUp is destroyed and recreated after the receiver is registered, so
		// the new instance's saves reach it.
		controller.destroy();
		LocalBroadcastManager.getInstance(app).registerReceiver(screen, filter);
		startService();
		service.setActiveFile("screenA");
		service.downloadFile(a);
		host.run();
		// Destroying the service runs a final save, which must include the PLAYING state set by
		// the receiver.
		controller.destroy();
		host.run();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(screen);
		// Clears the in-memory map so the next start must read screenA from its file.
		AudioCacheService.putCacheMap("screenA", null);

		startService();
		service.setActiveFile("screenA");
		host.run();
		assertEquals(CacheItem.CacheState.PLAYING, service.getCacheItem(a).state);
	}

	@Test
	public void deleteRemovesTheCachedFile() throws Exception {
		String uri = server.url("/sounds/a.mp3");
		service.downloadFile(uri);
		host.run();
		String path = service.getFilePath(uri);
		assertTrue(new File(path).exists());

		assertTrue(service.deleteCachedFile(uri));
		host.run();
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(uri));
		assertEquals(Arrays.asList(DOWNLOADED, DELETED), broadcasts);
	}

	@Test
	public void cacheMapIsSavedLoadedAndMergedWithAPreloadedScreenFile() throws Exception {
		String a = server.url("/sounds/a.mp3");
		String b = server.url("/sounds/b.mp3");
		service.setActiveFile("screenB");
		service.downloadFile(b);
		host.run();
		// Switching screens saves screenB's map to its file.
		service.setActiveFile("screenA");
		service.downloadFile(a);
		host.run();
		// The active map is now screenA's, which holds only a.
		assertFalse(service.isInCache(b));
		// Saved by name, screenB's file gets its own map.
		controller.withIntent(new Intent("com.example.twicebdz.AudioCache.action.SAVE_CACHE")
				.putExtra("com.example.twicebdz.extra.FILENAME", "screenB")).startCommand(0, 1);
		host.run();
		assertFalse(AudioCacheMap.read(app.getFileStreamPath("screenB")).isInCache(a));

		service.preloadFile("screenB");
		host.run();
		assertTrue(service.isInCache(a));
		assertTrue(service.isInCache(b));
		assertFalse(app.getFileStreamPath("screenB").exists());

		// Without a file name the command saves the active screenA map, which now also holds b
		// from the merge.
		controller.withIntent(new Intent("com.example.twicebdz.AudioCache.action.SAVE_CACHE")).startCommand(0, 1);
		host.run();
		String pathOfB = service.getFilePath(b);
		controller.destroy();
		host.run();
		AudioCacheService.putCacheMap("screenA", null);

		startService();
		service.setActiveFile("screenA");
		host.run();
		assertTrue(service.isInCache(a));
		// After the restart b keeps its DOWNLOADED state and the same file path, both carried over
		// from screenB's merged map.
		assertEquals(CacheItem.CacheState.DOWNLOADED, service.getCacheItem(b).state);
		assertEquals(pathOfB, service.getFilePath(b));
	}
}
