/*
 * Drives the playback services under Robolectric the way screens do: bind hands a playlist to a
 * bound service, start commands carry play, pause, next, previous and stop actions, and idle
 * advances the main looper's clock so preparation, position updates and track ends take place.
 * setUp makes every media source take PREPARING ms to prepare and last DURATION ms, records each
 * created player in players and records the five watched local broadcasts in broadcasts.
 * Assertions read the service, its shadows and the recorded broadcast extras. Each test must call
 * bind, since tearDown destroys controller.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** Playback through AudioService and SoundboardService, driven as the screens drive them. */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * A full broadcast action is BROADCAST plus a name, and an extra key is EXTRA plus a name, as
	 * received and play build them.
	 */
	private static final String BROADCAST = "com.obmeren.twicebdz.broadcast.";
	private static final String EXTRA = "com.obmeren.twicebdz.extra.";
	/**
	 * The two tests that use it give its data source an IOException, so it serves only as a source
	 * and cache key.
	 */
	private static final String URL = "https://example.org/twicebdz/talk.mp3";
	/** Every track lasts 3 s and takes 100 ms to prepare. */
	private static final int DURATION = 3000;
	/**
	 * Position counts only time idled after preparing, so idle(PREPARING + 700) leaves a track at
	 * 700 ms.
	 */
	private static final int PREPARING = 100;

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Recorded in delivery order; received and last filter this list by action.
	 */
	private final List<Intent> broadcasts = new ArrayList<>();
	/**
	 * In creation order; its size shows how many players the service made, such as three for a
	 * first try and two retries.
	 */
	private final List<MediaPlayer> players = new ArrayList<>();
	private final BroadcastReceiver recorder = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			broadcasts.add(intent);
		}
	};
	/**
	 * Set by bind; tearDown destroys it without a null check.
	 */
	private ServiceController<? extends AudioService> controller;
	/**
	 * Taken from the binder's reference rather than from controller, as a bound screen would get
	 * it.
	 */
	private AudioService service;
	/**
	 * Pre-incremented by command, so start ids run 1, 2, 3 within a test.
	 */
	private int startId;

	@Before
	public void setUp() {
		// Every source reports the same media info, so one idle(PREPARING) finishes any
		// preparation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, PREPARING));
		// Runs for each MediaPlayer created during the test, including retries.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> {
			// A call the real MediaPlayer refuses in its current state fails the test.
			shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
			players.add(player);
		});
		IntentFilter filter = new IntentFilter();
		for (String action : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
			filter.addAction(BROADCAST + action);
		}
		// An intent with a category matches only a filter holding that category, so without
		// DEFAULT broadcasts carrying it would be missed.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
	}

	@After
	public void tearDown() {
		// LocalBroadcastManager is a per-application singleton, so the receiver is removed before
		// the next test.
		LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
		// Replaces any cache map a test stored under this name, such as the one the cached URL
		// test puts.
		AudioCacheService.putCacheMap("audio_cache.dat", null);
		controller.destroy();
	}

	/** Binds the service as a screen does and hands it the playlist. */
	private void bind(Class<? extends AudioService> serviceClass, Playlist playlist) {
		Intent start = new Intent("com.obmeren.twicebdz.audio.action.START", null, app, serviceClass);
		// create only runs onCreate; no start command has reached the service yet.
		controller = Robolectric.buildService(serviceClass, start).create();
		// onBind returns a ServiceBinder whose serviceRef yields the running instance, which every
		// assertion then uses.
		service = (AudioService) ((ServiceBinder<?>) controller.get().onBind(start)).serviceRef.get();
		service.setPlaylist(playlist);
	}

	/** The screen's three sounds, from its asset folder. */
	private static Playlist sounds() {
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = "Audio378327/playlist_844708_686881_378327";
		// Four parallel arrays: file names, titles, no descriptions, and a type of asset for each
		// track.
		return expander.expand(new String[]{"sound1.ogg", "sound2.ogg", "sound3.ogg"}, new String[]{"Sound 1", "Sound 2", "Sound 3"},
				new String[0], new String[]{"asset", "asset", "asset"}).build();
	}

	private static Playlist withRepeat(Playlist.RepeatMode mode) {
		Playlist playlist = sounds();
		playlist.repeatMode = mode;
		return playlist;
	}

	private void command(String action) {
		// Uses the bound service's class, so commands also reach SoundboardService.
		command(new Intent(action, null, app, service.getClass()));
	}

	private void command(Intent intent) {
		// Delivers onStartCommand with flags 0 and a fresh start id.
		controller.withIntent(intent).startCommand(0, ++startId);
	}

	/** A screen's play request for the track at index. */
	private void play(int index) {
		// Reset before each request so an earlier request leaves no retry count and playWhenReady
		// is false; the stop-at-end test depends on the false value.
		service.retryCount = 0;
		service.setPlayWhenReady(false);
		command(new Intent(service.getPlayAction(), null, app, service.getClass()).putExtra(EXTRA + "TRACK_INDEX", index));
	}

	private static void idle(int milliseconds) {
		// Runs every main looper task due within the span; idle(0) runs only tasks already due
		// without moving the clock.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
	}

	/** The extra of every broadcast of the action, in order. */
	private List<Object> received(String action, String extra) {
		List<Object> values = new ArrayList<>();
		for (Intent intent : broadcasts) {
			if (intent.getAction().equals(BROADCAST + action)) {
				// An intent without extras adds null, so the list still has one entry per
				// broadcast.
				values.add(intent.getExtras() != null ? intent.getExtras().get(EXTRA + extra) : null);
			}
		}
		return values;
	}

	private Object last(String action, String extra) {
		List<Object> values = received(action, extra);
		// null when no broadcast of the action was recorded.
		return values.isEmpty() ? null : values.get(values.size() - 1);
	}

	private int currentTrack() {
		return service.getPlaylist().getCurrentIndex();
	}

	@Test
	public void playFromAnIndexPreparesPlaysReportsAndSeeks() {
		// Trace: play(1) at once reports Preparing, track 1 and its title with duration -1; after
		// 100 ms it plays with duration 3000 and a three-action foreground notification; 1000 ms
		// later position is 1000, and a seek to 2500 is reported once its completion runs.
		bind(AudioService.class, sounds());
		play(1);
		assertEquals(AudioService.PlaybackState.Preparing, service.getState());
		assertEquals(List.of(1), received("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(List.of("Sound 2"), received("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(-1, service.getDuration());

		idle(PREPARING);
		assertTrue(service.isPlaying());
		assertEquals(List.of("Preparing", "Playing"), received("STATE_CHANGED", "STATE"));
		assertEquals(DURATION, service.getDuration());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertEquals("Sound 2", shadowOf(notification).getContentText());
		assertEquals(3, notification.actions.length);

		idle(1000);
		assertEquals(1000, service.getPosition());
		assertEquals(1000, last("POSITION_CHANGED", "SEEK_POSITION"));
		service.seekTo(2500);
		// Lets the shadow player's seek completion run before position is checked.
		idle(0);
		assertEquals(2500, service.getPosition());
		assertEquals(2500, last("POSITION_CHANGED", "SEEK_POSITION"));
	}

	@Test
	public void pauseThenPlayOfTheSameTrackResumesIt() {
		// Paused at 700 ms; 1000 ms of idling leaves 700, and playing the same track resumes on
		// the same player to 1700 after another 1000 ms.
		bind(AudioService.class, sounds());
		play(0);
		idle(PREPARING + 700);
		command(service.getPauseAction());
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		idle(1000);
		assertEquals(700, service.getPosition());

		play(0);
		assertEquals(List.of("Preparing", "Playing", "Paused", "Playing"), received("STATE_CHANGED", "STATE"));
		assertEquals("the paused player goes on", 1, players.size());
		idle(1000);
		assertEquals(1700, service.getPosition());
		assertEquals("positions are reported again after the resume", 1700, last("POSITION_CHANGED", "SEEK_POSITION"));
	}

	@Test
	public void nextAndPreviousStayAtTheEndsWithoutRepeat() {
		// Repeat OFF: next on the last track keeps track 2 playing, and previous on track 0 after
		// 800 ms only seeks to 0, so TRACK_CHANGED reports just the two play requests.
		bind(AudioService.class, withRepeat(Playlist.RepeatMode.OFF));
		play(2);
		idle(PREPARING);
		command(service.getNextAction());
		assertEquals(2, currentTrack());
		assertTrue(service.isPlaying());

		play(0);
		idle(PREPARING + 800);
		command(service.getPreviousAction());
		idle(0);
		assertEquals(0, currentTrack());
		assertEquals("previous at the start goes back to its beginning", 0, service.getPosition());
		assertEquals(List.of(2, 0), received("TRACK_CHANGED", "TRACK_INDEX"));
	}

	@Test
	public void nextAndPreviousWrapWithRepeatAll() {
		// Repeat ALL_TRACKS wraps both ways: next from 2 gives 0, previous from 0 gives 2, so
		// three track changes are reported.
		bind(AudioService.class, withRepeat(Playlist.RepeatMode.ALL_TRACKS));
		play(2);
		idle(PREPARING);
		command(service.getNextAction());
		idle(PREPARING);
		assertEquals(0, currentTrack());
		assertTrue(service.isPlaying());
		command(service.getPreviousAction());
		assertEquals(List.of(2, 0, 2), received("TRACK_CHANGED", "TRACK_INDEX"));
	}

	@Test
	public void anEndedTrackStartsAgainUnderRepeatOne() {
		// After 100 ms preparing and 3000 ms playing the track ends and track 1 is reported again;
		// once prepared anew it plays from 0.
		bind(AudioService.class, withRepeat(Playlist.RepeatMode.ONE_TRACK));
		play(1);
		idle(PREPARING + DURATION);
		assertEquals(List.of(1, 1), received("TRACK_CHANGED", "TRACK_INDEX"));
		idle(PREPARING);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition());
	}

	@Test
	public void playbackStopsWhenTheTrackEndsWithoutRepeatOrPlayWhenReady() {
		// With repeat OFF and playWhenReady false, the end of track 1 stops playback and no
		// further track is reported.
		bind(AudioService.class, withRepeat(Playlist.RepeatMode.OFF));
		play(1);
		idle(PREPARING + DURATION);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertEquals(List.of(1), received("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals("Stopped", last("STATE_CHANGED", "STATE"));
	}

	@Test
	public void soundboardRestartsOnPlayPausesWhenAskedToDuckAndResumesAsStarted() {
		// On the soundboard a second play of the playing sound starts it again from 0 on the same
		// player.
		bind(SoundboardService.class, sounds());
		play(0);
		idle(PREPARING + 1200);
		assertEquals(1200, service.getPosition());

		play(0);
		idle(0);
		assertTrue(service.isPlaying());
		assertEquals(0, service.getPosition());
		assertEquals(1, players.size());
		idle(500);
		assertEquals(500, service.getPosition());

		// Asked to duck, it pauses; resumed, its notification reads as when the sound started.
		shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener
				.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
		assertTrue(service.isPaused());
		command("com.example.twicebdz.soundboard.action.PLAY_IF_PAUSED");
		assertTrue(service.isPlaying());
		NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification id 1 is the one checked; its text holds the title and the state.
		assertEquals("Sound 1 (playing)", shadowOf(shadowOf(notifications).getNotification(1)).getContentText());
	}

	@Test
	public void audioFocusIsRequestedOnceAndGivenBackOnStop() {
		// One AUDIOFOCUS_GAIN request covers both plays; stop abandons it with the same listener
		// and leaves the foreground, so the next play makes a new request.
		bind(AudioService.class, sounds());
		ShadowAudioManager audioManager = shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE));
		play(0);
		ShadowAudioManager.AudioFocusRequest request = audioManager.getLastAudioFocusRequest();
		assertNotNull(request);
		assertEquals(AudioManager.AUDIOFOCUS_GAIN, request.durationHint);
		idle(PREPARING);
		play(1);
		idle(PREPARING);
		assertSame("focus held is not requested again", request, audioManager.getLastAudioFocusRequest());

		command(service.getStopAction());
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertSame(request.listener, audioManager.getLastAbandonedAudioFocusListener());
		assertTrue(shadowOf(service).isForegroundStopped());
		play(2);
		assertNotSame("given back, it is requested again", request, audioManager.getLastAudioFocusRequest());
	}

	@Test
	public void aFailingUrlIsRetriedThenReportedAsAnError() {
		// setDataSource on this source now throws, so each attempt fails without any network.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("unreachable"));
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		bind(AudioService.class, expander.expand(new String[]{URL}, new String[]{"Talk"}, new String[0], new String[]{"url"}).build());
		play(0);
		// Each attempt is a new player, and a single ERROR broadcast carries the exception's
		// message.
		assertEquals("the first try and two retries", 3, players.size());
		assertEquals(List.of("unreachable"), received("ERROR", "ERROR_MESSAGE"));
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
	}

	@Test
	public void aCachedUrlPlaysFromItsFileWhereItWasLeft() throws IOException {
		// The URL itself fails, so playing at all shows the cached file was used.
		ShadowMediaPlayer.addException(DataSource.toDataSource(URL), new IOException("no network"));
		File file = new File(app.getCacheDir(), "talk.mp3");
		// createNewFile returns false if the file already exists, which fails the test.
		assertTrue(file.createNewFile());
		AudioCacheMap map = new AudioCacheMap(null);
		map.setFilePath(URL, file.getPath());
		map.setAvailable(URL, true);
		// Stored position 1500 ms is where playback must resume after preparing.
		map.setPosition(URL, 1500);
		AudioCacheService.putCacheMap("audio_cache.dat", map);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(app);
		bind(AudioService.class, expander.expand(new String[]{URL}, new String[]{"Talk"}, new String[0], new String[]{"url"}).build());

		play(0);
		idle(PREPARING);
		assertTrue(service.isPlaying());
		// The player's source is the cached file's path, not the URL.
		assertEquals(DataSource.toDataSource(file.getPath()), shadowOf(players.get(0)).getDataSource());
		assertEquals(1500, service.getPosition());
		assertEquals(List.of(), received("ERROR", "ERROR_MESSAGE"));
	}
}
