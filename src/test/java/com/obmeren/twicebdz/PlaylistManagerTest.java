/*
 * Exercises the playlist manager services by starting them with the action, extra and broadcast
 * strings their screens use, running them through host and collecting their local broadcasts. Each
 * Manager bundles a manager class, its derived action and extra prefixes and the static setter and
 * getter of its playlist slot, so a test can loop over the managers in FIRST_COMMIT. run starts
 * requests, moves the collected broadcasts into answers for extra to read, and clears received for
 * the next run. Tests cover expanding, saving, loading, handing a playlist to a waiting
 * AudioService, cancels, stale and missing files, the kept status and M3U and PLS entries.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers, started with the intents their screens send. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * The file the Audio378327 manager saves to in these tests.
	 */
	private static final String FILE = "Audio378327_playlist.json";
	/**
	 * Given as ownerClassName or id, it comes back as the playlist's id and PLAYLIST_ID extra.
	 */
	private static final String SCREEN = "com.obmeren.twicebdz.Audio378327";
	private static final Manager M327 = new Manager(Audio378327_PlaylistManager.class, "com.obmeren.twicebdz",
			Audio378327_PlaylistManager::setCurrentPlaylist, Audio378327_PlaylistManager::getCurrentPlaylist);
	/**
	 * One entry uses a different domain, so its prefixes differ; the last uses its loaded slot
	 * instead of a current one.
	 */
	private static final Manager[] FIRST_COMMIT = {
			new Manager(Audio378094_PlaylistManager.class, "com.obmeren.twicebdz",
					Audio378094_PlaylistManager::setCurrentPlaylist, Audio378094_PlaylistManager::getCurrentPlaylist),
			new Manager(Audio378165_PlaylistManager.class, "com.obmeren.twicebdz",
					Audio378165_PlaylistManager::setCurrentPlaylist, Audio378165_PlaylistManager::getCurrentPlaylist),
			M327,
			new Manager(Audio378334_PlaylistManager.class, "com.sampledev.twicebdz",
					Audio378334_PlaylistManager::setCurrentPlaylist, Audio378334_PlaylistManager::getCurrentPlaylist),
			new Manager(Audio378451_PlaylistManager.class, "com.obmeren.twicebdz",
					Audio378451_PlaylistManager::setLoadedPlaylist, Audio378451_PlaylistManager::getLoadedPlaylist)};

	private final Application app = RuntimeEnvironment.getApplication();
	private final ServiceHost host = new ServiceHost();
	/**
	 * Filled by every receiver listen registered; receivers stay registered for the whole test,
	 * each for its own manager's actions.
	 */
	private final List<Intent> received = new ArrayList<>();
	/**
	 * The broadcasts of the last run only, read by index in extra.
	 */
	private List<Intent> answers;

	/** A manager with its screen's action, broadcast and extra strings and its playlist slot. */
	private static final class Manager {
		final Class<?> cls;
		final String prefix;
		final String extra;
		final Consumer<Playlist> set;
		final Supplier<Playlist> get;

		Manager(Class<?> cls, String domain, Consumer<Playlist> set, Supplier<Playlist> get) {
			this.cls = cls;
			// For Audio378327_PlaylistManager this gives
			// com.obmeren.twicebdz.Audio378327.PlaylistManager. as its action and broadcast
			// prefix.
			this.prefix = domain + "." + cls.getSimpleName().replace("_PlaylistManager", "") + ".PlaylistManager.";
			// Shared by all managers of a domain, unlike prefix.
			this.extra = domain + ".PlaylistManager.extra.";
			this.set = set;
			this.get = get;
		}
	}

	/** Listens as the screens do: the five broadcasts, category DEFAULT. */
	private void listen(Manager m) {
		IntentFilter filter = new IntentFilter();
		for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
			// Broadcast actions are prefix plus broadcast. plus the name.
			filter.addAction(m.prefix + "broadcast." + name);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
	}

	private Intent request(Manager m, String action, String filename) {
		Intent intent = new Intent(m.prefix + "action." + action, null, app, m.cls);
		// FILENAME is left out when null, as for CANCEL and for a save meant to fail.
		return filename != null ? intent.putExtra(m.extra + "FILENAME", filename) : intent;
	}

	private Intent load(Manager m, String filename, long maxAge) {
		return request(m, "LOAD", filename).putExtra(m.extra + "MAX_AGE_MILLISECS", maxAge);
	}

	/** Audio378327's EXPAND request, with the four resource arrays. */
	private Intent expand(Manager m, boolean save) {
		// The Audio378327 resource arrays are sent to every manager, so each expands the same
		// tracks.
		return request(m, "EXPAND", FILE)
				.putExtra(m.extra + "FILES_RES_ID", R.array.Audio378327_track_files)
				.putExtra(m.extra + "TITLES_RES_ID", R.array.Audio378327_track_titles)
				.putExtra(m.extra + "DESCRIPTIONS_RES_ID", R.array.Audio378327_track_descriptions)
				.putExtra(m.extra + "TRACK_TYPES_RES_ID", R.array.Audio378327_track_types)
				.putExtra(m.extra + "SAVE_AFTER_EXPANDING", save);
	}

	/** Starts the requests and runs the app until idle; returns the broadcasts' last names. */
	private List<String> run(Intent... requests) throws Exception {
		for (Intent request : requests) {
			// Requests are queued in order before host runs any of them.
			app.startService(request);
		}
		host.run();
		// Copied first so received can be cleared for the next run.
		answers = new ArrayList<>(received);
		received.clear();
		List<String> names = new ArrayList<>();
		for (Intent intent : answers) {
			// Keeps the text after the last dot, so the full PLAYLIST_SAVED action yields
			// PLAYLIST_SAVED.
			names.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
		}
		return names;
	}

	/** An extra of the index-th broadcast of the last run. */
	private String extra(Manager m, int index, String name) {
		return answers.get(index).getStringExtra(m.extra + name);
	}

	/** The base playlist a screen hands its manager before EXPAND: details, modes, no tracks. */
	private Playlist screenPlaylist() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		expander.path = "Audio378327/playlist_844708_686881_378327";
		expander.ownerClassName = SCREEN;
		// build without expand gives the folder, modes and owner but no tracks.
		return expander.build();
	}

	private static String[] titles(Playlist playlist) {
		String[] titles = new String[playlist.size()];
		for (int i = 0; i < titles.length; i++) {
			titles[i] = playlist.getItem(i).title;
		}
		return titles;
	}

	@Test
	public void expandBuildsTheTracksOfTheResourceArraysAndSavesThemWhenAsked() throws Exception {
		// Expanding without saving reports only PLAYLIST_EXPANDED and writes no file; with saving,
		// PLAYLIST_SAVED follows and the file appears.
		listen(M327);
		File file = app.getFileStreamPath(FILE);
		M327.set.accept(screenPlaylist());
		assertEquals(List.of("PLAYLIST_EXPANDED"), run(expand(M327, false)));
		Playlist expanded = M327.get.get();
		// The unreachable M3U entry is skipped.
		assertArrayEquals(new String[]{"Sound 1", "Sound 2", "Sound 3"}, titles(expanded));
		assertEquals("sound1.ogg", expanded.getItem(0).uri);
		assertEquals(SCREEN, expanded.id);
		assertFalse(file.exists());

		assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expand(M327, true)));
		assertTrue(file.exists());
	}

	@Test
	public void eachManagerSavesAPlaylistAndLoadsItBack() throws Exception {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(SCREEN, "Audio378327");
		expander.title = "Sounds";
		expander.author = "Someone";
		expander.coverImage = "cover.png";
		expander.loadMode = Playlist.PlaylistLoadMode.MANUAL;
		expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		expander.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		Playlist saved = expander.expand(new String[]{"sound1.ogg", "https://example.org/a.mp3"}, new String[]{"Sound 1", "Sound 2"},
				new String[]{"One", "Two"}, new String[]{"asset", "url"}).build();
		// A non-zero index, so the round trip shows the current index is kept.
		saved.setCurrentIndex(1);
		for (Manager m : FIRST_COMMIT) {
			listen(m);
			m.set.accept(saved);
			assertEquals(m.cls.getSimpleName(), List.of("PLAYLIST_SAVED"), run(request(m, "SAVE", "list.json")));
			// The slot is emptied, so the playlist read back can only come from the file.
			m.set.accept(null);
			// A max age of one minute keeps the file just saved fresh.
			assertEquals(m.cls.getSimpleName(), List.of("PLAYLIST_LOADED"), run(load(m, "list.json", 60000L)));
			assertEquals(saved.id, extra(m, 0, "PLAYLIST_ID"));
			Playlist loaded = m.get.get();
			assertTrue(m.cls.getSimpleName(), loaded.matches(saved));
			assertEquals("Sounds|Someone|cover.png|Audio378327", loaded.title + "|" + loaded.author + "|" + loaded.coverImage + "|" + loaded.folder);
			assertEquals("Two", loaded.getItem(1).description);
			assertEquals(Playlist.PlaylistLoadMode.MANUAL, loaded.loadMode);
			assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
			assertEquals(Playlist.ShuffleMode.SHUFFLE, loaded.shuffleMode);
			assertEquals(1, loaded.getCurrentIndex());
		}
	}

	@Test
	public void eachManagerHandsItsExpandedPlaylistToTheServiceWaitingForIt() throws Exception {
		// Every source lasts 2000 ms and prepares at once.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(2000, 0));
		AudioService service = host.bind(AudioService.class, "com.obmeren.twicebdz.audio.action.START");
		for (Manager m : FIRST_COMMIT) {
			listen(m);
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
			expander.ownerClassName = m.cls.getName();
			// The base playlist's owner matches the PLAYLIST_ID the service is given below.
			m.set.accept(expander.build());
			// The service asks the manager for a playlist it has no file of, so the screen expands it.
			Intent play = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null, app, AudioService.class)
					.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", m.cls.getName())
					.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(app, 0, load(m, "missing.json", 0L), PendingIntent.FLAG_IMMUTABLE));
			// The pending LOAD names a missing file with max age 0, so the only broadcast is
			// PLAYLIST_NOT_LOADED.
			assertEquals(m.cls.getSimpleName(), List.of("PLAYLIST_NOT_LOADED"), run(play));
			assertEquals(m.cls.getSimpleName(), List.of("PLAYLIST_EXPANDED"), run(expand(m, false)));
			// The service holds the very object the manager expanded, not a copy.
			assertSame(m.cls.getSimpleName(), m.get.get(), service.getPlaylist());
			assertEquals("Sound 1", service.getPlaylist().getItem(0).title);
		}
	}

	@Test
	public void aCancelAheadOfAnExpandIsReportedOnceByEachManager() throws Exception {
		for (Manager m : FIRST_COMMIT) {
			listen(m);
			m.set.accept(screenPlaylist());
			// Both requests reach the manager before its stop does, as on a device.
			ServiceController<? extends Service> manager = Robolectric.buildService((Class<? extends Service>) m.cls).create();
			manager.withIntent(request(m, "CANCEL", null)).startCommand(0, 1);
			manager.withIntent(expand(m, false)).startCommand(0, 2);
			// The manager's own looper, held in its mServiceLooper field, is idled to handle both
			// requests.
			shadowOf(ReflectionHelpers.<Looper>getField(manager.get(), "mServiceLooper")).idle();
			// run with no requests only collects: a single ERROR, and no PLAYLIST_EXPANDED.
			assertEquals(m.cls.getSimpleName(), List.of("ERROR"), run());
			assertEquals("CANCELLED_EXPANDING", extra(m, 0, "STATUS"));
			manager.destroy();
		}
	}

	@Test
	public void aStaleOrMissingFileIsNotLoaded() throws Exception {
		listen(M327);
		M327.set.accept(screenPlaylist());
		run(request(M327, "SAVE", FILE));
		// One day in milliseconds; the file is backdated two days, so a one-day max age finds it
		// stale.
		long day = 86400000L;
		assertTrue(app.getFileStreamPath(FILE).setLastModified(System.currentTimeMillis() - 2 * day));

		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(load(M327, FILE, day)));
		assertEquals("STALE", extra(M327, 0, "STATUS"));
		assertEquals(List.of("PLAYLIST_NOT_LOADED"), run(load(M327, "missing.json", day)));
		assertEquals("NOT_FOUND", extra(M327, 0, "STATUS"));
	}

	@Test
	public void cancelStopsALoadUnderWay() throws Exception {
		listen(M327);
		// A named pipe holds the manager's read until this test opens its other end.
		File pipe = app.getFileStreamPath(FILE);
		pipe.getParentFile().mkdirs();
		// mkfifo must exist on the test host; exit status 0 means the pipe was made.
		assertEquals(0, new ProcessBuilder("mkfifo", pipe.getPath()).inheritIO().start().waitFor());
		app.startService(load(M327, FILE, 0L));
		host.start();
		// Polls every 5 ms for up to 10 s until the manager reports LOADING, so the cancel arrives
		// during the read.
		for (long end = System.currentTimeMillis() + 10000; Audio378327_PlaylistManager.readStatus(app) != PlaylistStatus.LOADING; ) {
			assertTrue("the load never started", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
		app.startService(request(M327, "CANCEL", null));
		host.start();
		// Opening the pipe's write end lets the blocked read go on, and closing it gives it end of
		// file.
		new FileOutputStream(pipe).close();
		assertEquals(List.of("ERROR"), run());
		assertEquals("CANCELLED_LOADING", extra(M327, 0, "STATUS"));
	}

	@Test
	public void theStatusOutlivesTheManager() throws Exception {
		M327.set.accept(screenPlaylist());
		run(request(M327, "SAVE", FILE));
		// The service has stopped; the screen reads the status on its restart.
		assertEquals(PlaylistStatus.SAVED, Audio378327_PlaylistManager.readStatus(new ContextWrapper(app)));
		// Each manager keeps its own status.
		assertEquals(PlaylistStatus.UNKNOWN, Audio378334_PlaylistManager.readStatus(app));
	}

	@Test
	public void aPlaylistEntryIsExpandedIntoTheTracksOfItsM3uOrPlsList() throws Exception {
		// Every path under the root gets M3U text when it ends in .m3u and PLS text otherwise,
		// with no Content-Type.
		LocalServer server = new LocalServer().serve("/", exchange -> LocalServer.answer(exchange, null,
				(exchange.getRequestURI().getPath().endsWith(".m3u")
						? "#EXTM3U\n#EXTINF:12,Remote 1\nr1.mp3\n#EXTINF:-1,Remote 2\nhttp://127.0.0.1/r2.mp3\n"
						: "[playlist]\nNumberOfEntries=1\nFile1=p1.mp3\nTitle1=Pls 1\n").getBytes()));
		try {
			// Relative entries resolve against this base: r1.mp3 becomes base plus r1.mp3, while
			// the absolute entry stays as it is.
			String base = server.url("/lists/");
			Playlist playlist = new Playlist.PlaylistExpander("id", "name").expand(
					new String[]{base + "a.m3u", "sound1.ogg", base + "b.pls"}, new String[]{"", "Sound 1", ""},
					new String[]{"From M3U", "", "From PLS"}, new String[]{"playlist", "asset", "playlist"}).build();
			// Each list entry is replaced in place by its tracks, whose titles come from the list.
			assertArrayEquals(new String[]{"Remote 1", "Remote 2", "Sound 1", "Pls 1"}, titles(playlist));
			assertEquals(base + "r1.mp3", playlist.getItem(0).uri);
			assertEquals("http://127.0.0.1/r2.mp3", playlist.getItem(1).uri);
			assertEquals(base + "p1.mp3", playlist.getItem(3).uri);
			// The list entry's description is carried to the tracks it expands into.
			assertEquals("From PLS", playlist.getItem(3).description);
			assertEquals(AudioItem.Type.URL, playlist.getItem(3).type);
		} finally {
			// Stopped in finally so the server stops even when an assertion fails.
			server.stop();
		}
	}

	@Test
	public void audio378340sManagerAnswersWithTheStringsItsScreenListensFor() throws Exception {
		Manager m = new Manager(Audio378340_PlaylistManager.class, "com.obmeren.twicebdz",
				Audio378340_PlaylistManager::setLoadedPlaylist, Audio378340_PlaylistManager::getLoadedPlaylist);
		listen(m);
		String file = "Audio378340_playlist.json";
		long day = 86400000L;
		Audio378340_PlaylistManager.setLoadedPlaylist(screenPlaylist());
		// The screen's flow: no saved file, so it expands (and saves); a later load finds the file.
		assertEquals(List.of("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "PLAYLIST_LOADED", "ERROR"),
				run(load(m, file, day), expand(m, true).putExtra(m.extra + "FILENAME", file), load(m, file, day), request(m, "SAVE", null)));
		assertEquals("NOT_FOUND", extra(m, 0, "STATUS"));
		assertEquals(SCREEN, extra(m, 1, "PLAYLIST_ID"));
		assertEquals(file, extra(m, 2, "FILENAME"));
		assertEquals(SCREEN, extra(m, 3, "PLAYLIST_ID"));
		assertEquals("ERROR_SAVING", extra(m, 4, "STATUS"));
		// The loaded slot ends with the three expanded tracks.
		assertEquals(3, Audio378340_PlaylistManager.getLoadedPlaylist().size());
	}
}
