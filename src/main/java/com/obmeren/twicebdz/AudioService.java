package com.obmeren.twicebdz;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays a screen's playlist with MediaPlayer: assets, files in the audio cache, URLs and live
 * streams. The screens bind it with the START action and drive it with the PLAY, PAUSE, STOP,
 * SKIP (next) and REWIND (previous) actions; it keeps a notification with the now-playing text
 * and tells the screens what happens through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener {

	public enum PlaybackState {
		Stopped, Preparing, Playing, Paused
	}

	enum FocusState {
		Idle, Requested
	}

	/** Errors of one track are retried this often before the ERROR broadcast. */
	private static final int MAX_RETRIES = 2;
	/** The screens set their active audio cache under this name. */
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String EXTRA = "com.obmeren.twicebdz.extra.";

	private static WeakReference<AudioService> running = new WeakReference<AudioService>(null);

	/** Retries used for the current track; a screen resets it when it hands over a playlist. */
	public int retryCount;
	protected PlaybackState playbackState = PlaybackState.Stopped;
	FocusState focusState = FocusState.Idle;
	AudioFocusHelper audioFocus;
	TrackControls controls;

	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private boolean streaming;
	private boolean playWhenReady;
	private String notificationText = "";
	private boolean foreground;
	/** A play request waiting for the playlist with this id to be loaded by its manager. */
	private String awaitedPlaylistId;
	private int awaitedIndex;
	private LocalBroadcastManager broadcastManager;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final Runnable progressTick = new Runnable() {
		@Override
		public void run() {
			if (playbackState == PlaybackState.Playing && currentItem != null) {
				int position = getPosition();
				onTrackProgress(currentItem.uri, position);
				broadcastPosition(position);
				handler.postDelayed(this, 1000L);
			}
		}
	};

	/**
	 * A playlist manager loaded a playlist: a play request waiting for it plays now. A list without
	 * tracks serves no request.
	 */
	static void onPlaylistLoaded(final Playlist playlist) {
		final AudioService service = running.get();
		if (service != null && playlist != null && playlist.size() > 0 && playlist.id.equals(service.awaitedPlaylistId)) {
			service.handler.post(new Runnable() {
				@Override
				public void run() {
					if (playlist.id.equals(service.awaitedPlaylistId)) {
						service.awaitedPlaylistId = null;
						service.setPlaylist(playlist);
						service.playTrack(service.awaitedIndex);
					}
				}
			});
		}
	}

	/**
	 * A playlist manager expanded a playlist; it serves a waiting play request as a loaded one
	 * does.
	 */
	static void onPlaylistExpanded(Playlist playlist) {
		onPlaylistLoaded(playlist);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		running = new WeakReference<AudioService>(this);
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
		this.audioFocus = new AudioFocusHelper(this);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(getNotificationChannel(),
					getString(R.string.audio_playback_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
		}
	}

	@Override
	public void onDestroy() {
		stop();
		if (running.get() == this) {
			running.clear();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (getPlayAction().equals(action)) {
			play(intent);
		} else if (getPauseAction().equals(action)) {
			pause(true);
		} else if (getStopAction().equals(action)) {
			stop();
		} else if (getSkipAction().equals(action)) {
			skip();
		} else if (getRewindAction().equals(action)) {
			rewind();
		} else if ("com.obmeren.twicebdz.audio.action.URL".equals(action)) {
			loadUrl(intent);
		} else if ("com.obmeren.twicebdz.audio.action.PAUSE_IF_PLAYING".equals(action)) {
			pauseIfPlaying();
		} else if ("com.obmeren.twicebdz.audio.action.PLAY_IF_PAUSED".equals(action)) {
			playIfPaused(intent);
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return "com.obmeren.twicebdz.audio.action.PLAY";
	}

	public String getPauseAction() {
		return "com.obmeren.twicebdz.audio.action.PAUSE";
	}

	public String getStopAction() {
		return "com.obmeren.twicebdz.audio.action.STOP";
	}

	public String getSkipAction() {
		return "com.obmeren.twicebdz.audio.action.SKIP";
	}

	public String getRewindAction() {
		return "com.obmeren.twicebdz.audio.action.REWIND";
	}

	public final String getNextAction() {
		return getSkipAction();
	}

	public final String getPreviousAction() {
		return getRewindAction();
	}

	/** The id of the playback notification. */
	int getNotificationId() {
		return 3;
	}

	/** Tells this service's notification channel from another player's. */
	int getChannelId() {
		return 1;
	}

	private String getNotificationChannel() {
		return "audio_playback_" + getChannelId();
	}

	public Playlist getPlaylist() {
		return this.playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * When set, playback goes on with the next track when one ends; otherwise it stops there
	 * unless a repeat mode is on.
	 */
	public void setPlayWhenReady(boolean playWhenReady) {
		this.playWhenReady = playWhenReady;
	}

	public PlaybackState getState() {
		return this.playbackState;
	}

	public boolean isPlaying() {
		return this.playbackState == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return this.playbackState == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return this.playbackState == PlaybackState.Stopped;
	}

	public boolean isPrepared() {
		return isPlaying() || isPaused();
	}

	/** True while the current track comes from the network rather than the app or the cache. */
	public boolean isStreaming() {
		return !isStopped() && this.streaming;
	}

	/** The position in milliseconds, or -1 when no track is prepared. */
	public int getPosition() {
		return isPrepared() ? this.player.getCurrentPosition() : -1;
	}

	/** The duration in milliseconds, or -1 when unknown (no prepared track, a live stream). */
	public int getDuration() {
		return isPrepared() ? this.player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isPrepared() && this.controls != null && this.controls.supports(TrackControls.Action.SEEK_TO)) {
			this.controls.seekTo(position);
			broadcastPosition(position);
		}
	}

	public AudioItem getCurrentItem() {
		return this.currentItem;
	}

	public String getTitle() {
		return this.currentItem != null ? this.currentItem.toString() : "";
	}

	public String getNowPlayingText() {
		return isStopped() ? "" : getTitle();
	}

	public Playlist.RepeatMode getRepeatMode() {
		return this.playlist != null ? this.playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (this.playlist != null) {
			this.playlist.repeatMode = mode;
		}
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return this.playlist != null ? this.playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
	}

	AudioFocusRequest getFocusRequest() {
		return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).setAudioAttributes(getAudioAttributes())
				.setOnAudioFocusChangeListener(this.audioFocus).build();
	}

	void requestFocus() {
		if (this.focusState != FocusState.Requested && this.audioFocus != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? this.audioFocus.requestFocus(getFocusRequest()) : this.audioFocus.requestFocus(AudioManager.STREAM_MUSIC))) {
			this.focusState = FocusState.Requested;
		}
	}

	void abandonFocus() {
		if (this.focusState == FocusState.Requested && this.audioFocus != null && (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? this.audioFocus.abandonFocus(getFocusRequest()) : this.audioFocus.abandonFocus())) {
			this.focusState = FocusState.Idle;
		}
	}

	/**
	 * Plays the TRACK_INDEX extra's track (else the current one) of the playlist; -1, sent for a
	 * list with no current track yet, plays the first. A request for another playlist
	 * (PLAYLIST_ID) first sends its PLAYLIST_LOAD_INTENT and plays once the manager has loaded it.
	 */
	void play(Intent intent) {
		int index = Math.max(intent.getIntExtra(EXTRA + "TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0), 0);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		if (playlistId != null && loadIntent != null && (this.playlist == null || !playlistId.equals(this.playlist.id))) {
			this.awaitedPlaylistId = playlistId;
			this.awaitedIndex = index;
			try {
				loadIntent.send();
			} catch (PendingIntent.CanceledException e) {
				this.awaitedPlaylistId = null;
			}
			return;
		}
		// The track already under way goes on (or resumes when paused); any other one starts.
		if (!isStopped() && this.playlist != null && this.playlist.isCurrentIndex(index)
				&& this.currentItem != null && this.currentItem.isSameTrack(this.playlist.getItem(index))) {
			playIfPaused(intent);
		} else {
			playTrack(index);
		}
	}

	/** Plays the URL in the intent's data as a playlist of its own. */
	void loadUrl(Intent intent) {
		String url = intent.getDataString();
		if (url != null) {
			Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(url, "");
			String title = intent.getStringExtra(EXTRA + "TITLE");
			setPlaylist(expander.expand(new String[]{url}, new String[]{title != null ? title : ""}, new String[0], new String[]{"url"}).build());
			playTrack(0);
		}
	}

	/**
	 * Pauses a playing track; fromUser is false when the pause comes from losing audio focus.
	 */
	void pause(boolean fromUser) {
		if (isPlaying()) {
			this.player.pause();
			keepPosition(getPosition());
			setState(PlaybackState.Paused);
			setNotificationText(getTitle());
			updateNotification();
			broadcastPosition(getPosition());
		}
	}

	void pauseIfPlaying() {
		pause(false);
	}

	void playIfPaused(Intent intent) {
		if (isPaused()) {
			resume();
		}
	}

	private void resume() {
		requestFocus();
		this.player.start();
		onPrepared(this.player);
		this.handler.removeCallbacks(this.progressTick);
		this.handler.postDelayed(this.progressTick, 1000L);
	}

	/** Next track in play order; at the end of a list without repeat, nothing changes. */
	void skip() {
		if (this.playlist != null && this.playlist.next(Playlist.AdvanceMode.MANUAL)) {
			playTrack(this.playlist.getCurrentIndex());
		}
	}

	/** Previous track in play order; at the start of a list without repeat, back to its start. */
	void rewind() {
		if (this.playlist != null && this.playlist.previous()) {
			playTrack(this.playlist.getCurrentIndex());
		} else {
			seekTo(0);
		}
	}

	void stop() {
		this.handler.removeCallbacks(this.progressTick);
		releasePlayer();
		boolean wasStopped = isStopped();
		setState(PlaybackState.Stopped);
		abandonFocus();
		if (this.foreground) {
			stopForeground(true);
			this.foreground = false;
		}
		if (!wasStopped) {
			onPlayStopped();
		}
	}

	private void releasePlayer() {
		this.controls = null;
		if (this.player != null) {
			this.player.release();
			this.player = null;
		}
	}

	private void playTrack(int index) {
		if (this.playlist == null || !this.playlist.isValidIndex(index)) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		this.handler.removeCallbacks(this.progressTick);
		releasePlayer();
		this.playlist.setCurrentIndex(index);
		this.currentItem = this.playlist.getItem(index);
		this.player = new MediaPlayer();
		this.player.setAudioAttributes(getAudioAttributes());
		this.player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				controls = new TrackControls(mp, currentItem.type.isLiveStream());
				int resume = cachedItem().position;
				if (resume > 0 && controls.supports(TrackControls.Action.SEEK_TO)) {
					mp.seekTo(resume);
				}
				mp.start();
				AudioService.this.onPrepared(mp);
				handler.postDelayed(progressTick, 1000L);
			}
		});
		this.player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				onTrackEnded();
			}
		});
		this.player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				onTrackError("MediaPlayer error " + what + "/" + extra);
				return true;
			}
		});
		try {
			String source = setDataSource(this.currentItem);
			onSourceChanged(source);
			requestFocus();
			setState(PlaybackState.Preparing);
			setNotificationText(getTitle());
			updateNotification();
			broadcast(new Intent("com.obmeren.twicebdz.broadcast.TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
			broadcast(new Intent("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", getNowPlayingText()));
			this.player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			onTrackError(e.getMessage());
		}
	}

	/**
	 * Assets come from the playlist's folder, downloaded tracks from the audio cache, the rest from
	 * the network. Returns the source's path or URL.
	 */
	private String setDataSource(AudioItem item) throws IOException {
		this.streaming = false;
		if (item.isAsset()) {
			String name = this.playlist.folder.length() > 0 ? this.playlist.folder + "/" + item.uri : item.uri;
			AssetFileDescriptor descriptor = getAssets().openFd(name);
			try {
				this.player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
			} finally {
				descriptor.close();
			}
			return name;
		}
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && cache.isInCache(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
			this.player.setDataSource(cache.getFilePath(item.uri));
			return cache.getFilePath(item.uri);
		}
		this.streaming = true;
		this.player.setDataSource(item.uri);
		return item.uri;
	}

	/** The audio cache's entry for the current track; CacheItem.empty() when it has none. */
	private CacheItem cachedItem() {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		return cache != null && this.currentItem != null ? cache.getCacheItem(this.currentItem.uri) : CacheItem.empty();
	}

	/** A track the audio cache knows resumes where it was paused, or from the start once ended. */
	private void keepPosition(int position) {
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache != null && cache.hasFile(this.currentItem.uri)) {
			cache.setPosition(this.currentItem.uri, position);
		}
	}

	private void onTrackEnded() {
		this.handler.removeCallbacks(this.progressTick);
		keepPosition(0);
		onPlayEnded();
		this.retryCount = 0;
		boolean goOn = this.playWhenReady || getRepeatMode() != Playlist.RepeatMode.OFF;
		if (goOn && this.playlist != null && this.playlist.next(Playlist.AdvanceMode.AUTOMATIC)) {
			playTrack(this.playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	private void onTrackError(String message) {
		if (this.retryCount < MAX_RETRIES && this.playlist != null && this.currentItem != null && !this.currentItem.isAsset()) {
			this.retryCount++;
			playTrack(this.playlist.getCurrentIndex());
			return;
		}
		stop();
		broadcastError(message != null ? message : getString(R.string.unable_to_play_track));
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		setState(PlaybackState.Playing);
		setNotificationText(getTitle());
		updateNotification();
		onPlayStarted();
	}

	void setState(PlaybackState state) {
		this.playbackState = state;
		if (this.playlist != null) {
			this.playlist.playbackState = state;
		}
		broadcast(new Intent("com.obmeren.twicebdz.broadcast.STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", 0));
	}

	void setNotificationText(String text) {
		this.notificationText = text;
	}

	/**
	 * Shows the now-playing notification while a track is prepared or playing, with previous,
	 * play or pause, and next; a tap opens the playlist's screen.
	 */
	void updateNotification() {
		if (isStopped()) {
			return;
		}
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, getNotificationChannel())
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(this.notificationText)
				.setOnlyAlertOnce(true)
				.setShowWhen(false)
				.addAction(android.R.drawable.ic_media_previous, getString(R.string.audio_previous), serviceIntent(getPreviousAction()))
				.addAction(isPlaying() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
						getString(isPlaying() ? R.string.audio_pause : R.string.audio_play), serviceIntent(isPlaying() ? getPauseAction() : getPlayAction()))
				.addAction(android.R.drawable.ic_media_next, getString(R.string.audio_next), serviceIntent(getNextAction()));
		if (this.playlist != null && this.playlist.id.length() > 0) {
			Intent open = new Intent().setClassName(this, this.playlist.id).putExtra("fromNotification", true);
			builder.setContentIntent(PendingIntent.getActivity(this, getNotificationId(), open, PendingIntent.FLAG_IMMUTABLE));
		}
		Notification notification = builder.build();
		if (this.foreground) {
			((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(getNotificationId(), notification);
		} else {
			startForeground(getNotificationId(), notification);
			this.foreground = true;
		}
	}

	private PendingIntent serviceIntent(String action) {
		return PendingIntent.getService(this, action.hashCode(), new Intent(action, null, this, getClass()), PendingIntent.FLAG_IMMUTABLE);
	}

	private void broadcastPosition(int position) {
		broadcast(new Intent("com.obmeren.twicebdz.broadcast.POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
	}

	private void broadcastError(String message) {
		broadcast(new Intent("com.obmeren.twicebdz.broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		this.broadcastManager.sendBroadcast(intent);
	}

	/** Hooks for a player built on this one; AudioService itself needs none of them. */
	protected void onPlayStarted() {
	}

	protected void onPlayStopped() {
	}

	protected void onPlayEnded() {
	}

	protected void onTrackProgress(String trackId, long position) {
	}

	protected void onSourceChanged(String sourceUri) {
	}

	protected void onFocusLost() {
	}
}
