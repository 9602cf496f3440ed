/*
 * Runs playlist work on the IntentService worker thread: loading a playlist from a file, expanding
 * the loaded playlist with tracks from string-array resources, and saving it. The Intent action
 * picks the branch in onHandleIntent, and each outcome goes out as a local broadcast carrying
 * filename, playlist id or status extras. Every status change is kept in a field and also written
 * to a private SharedPreferences file, so the static readStatus, isLoading, isExpanding and
 * isSaving helpers can report it to other components. The last loaded or expanded playlist sits in
 * a static field that EXPAND and SAVE read. Cancel requests are acted on in onStartCommand on the
 * main thread, where they flag the current loader or expander.
 */
package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio378451_PlaylistManager extends IntentService {

	/**
	 * Gives names such as "com.obmeren.twicebdz.Audio378451.PlaylistManager.action.LOAD". The
	 * extras below use a different prefix without "Audio378451", so the two must not be mixed.
	 */
	private static final String ACTION_PREFIX =
			Audio378451_PlaylistManager.class.getPackage().getName()
					+ ".Audio378451.PlaylistManager.";
	private static final String ACTION_LOAD =
			ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND =
			ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE =
			ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL =
			ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR =
			ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS =
			Audio378451_PlaylistManager.class.getPackage().getName() + ".PlaylistManager" + ".extra.STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	private LocalBroadcastManager broadcastManager;



	// file loading-specific task
	private volatile Playlist.PlaylistLoader loader;

	// track expansion-specific task
	private volatile Playlist.PlaylistExpander expander;

	// overall (i.e. sum of sub-tasks) cancellation
	private volatile boolean cancelled;

	// playlist last loaded or expanded, for other app components to use
	private static Playlist loadedPlaylist;

	/**
	 * Gets a load Intent (used to simplify creation of load Intents in other classes).
	 * @param filename Filename to load playlist from.
	 * @return The load Intent.
	 */
	static Intent createLoadIntent (Context context, String filename)
	{
		// A max age of 0 turns off the age check in loadPlaylist, so the file loads however old it
		// is; a load Intent without this extra gets the 24-hour default in onHandleIntent instead.
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio378451_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public Audio378451_PlaylistManager() {
		super("Audio378451_PlaylistManager");
	}

	/**
	 * Loads a (not-yet-expanded) playlist.
	 * @param filename Short name of filename (relative to local app-specific folder)
	 *                 to load playlist from.
	 * @param maxAgeMiliSecs If > 0, no-load will occur if file is older than this age.
	 * @return Loaded playlist or null if error loading.
	 */
	private Playlist loadPlaylist (String filename, long maxAgeMiliSecs)
	{
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, so the file's age is measured from when the
			// request started.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// A cancelled load returns null without setting a status; onHandleIntent then sees
			// loader.isCancelled() and reports CANCELLED_LOADING.
			if (loader.isCancelled() || loader.hasFailed()) {
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				return playlist;
			}
			// Example: with maxAgeMiliSecs 86400000 and a file modified 90000000 ms ago, the age
			// exceeds the limit and the result is STALE and null. A negative age, a modification
			// time later than now, is also treated as stale.
			long ageMiliSeconds = now - loader.lastModified;
			if ((maxAgeMiliSecs > 0) && ((ageMiliSeconds < 0) || (ageMiliSeconds > maxAgeMiliSecs))) {
				setStatus(PlaylistStatus.STALE);
				return null;
			}
			// The playlist is read only after the age check passes, and AudioService is told about
			// it before onHandleIntent sends its broadcast.
			playlist = loader.read(this);
			setStatus(PlaylistStatus.FRESH);
			AudioService.onPlaylistLoaded(playlist);
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	/**
	 * Static method to read the status as known by this class.
	 * @param contextWrapper Context used to read the shared preferences.
	 * @return The latest known status for this class.
	 */
	static PlaylistStatus readStatus (ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		// The preferences file name is ACTION_PREFIX without its trailing dot, and it must match
		// the name used in setStatus.
		SharedPreferences prefs = contextWrapper.getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			if (prefs.contains("STATUS")) {
				// The stored text must be the name of a PlaylistStatus constant, as setStatus
				// writes it; any other text makes valueOf throw.
				result = PlaylistStatus.valueOf(prefs.getString("STATUS",
						PlaylistStatus.UNKNOWN.name()));
			}
		}
		return result;
	}

	public static String getActionPrefix ()
	{
		return ACTION_PREFIX;
	}

	static void setLoadedPlaylist (Playlist playlist)
	{
		loadedPlaylist = playlist;
	}

	/**
	 * Saves a playlist to a file.
	 * @param playlist Playlist to save. Ignored if null.
	 * @param filename Filename to save playlist to. Ignored if null or empty.
	 */
	private void savePlaylist (Playlist playlist, String filename)
	{
		if ((playlist != null) && (filename != null) && (! "".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			// The loader field is replaced by one that wraps the playlist; onDestroy leaves it
			// running while the status is SAVING, so a save is not cut short.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// Reached for a null playlist, a null or empty filename, or an IOException while saving.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Saves the status to a SharedPreferences file (which lasts the lifetime of the app
	 * installation) so that other classes can determine its value
	 * @param status The new status value to save.
	 */
	private void setStatus (PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1),
				Context.MODE_PRIVATE
		);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes the status synchronously before returning.
				editor.commit();
			}
		}
	}

	private void broadcastError (String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the current status, so every caller sets the failure status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist;
	}

	static boolean isExpanding (ContextWrapper contextWrapper)
	{
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoading (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving (ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before onHandleIntent runs, since every result is sent through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// The loader is cancelled by setting its state directly, because unlike the expander it is
		// not given a cancel call here.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		final String action = intent.getAction();
		Playlist playlist;
		if (ACTION_LOAD.equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Without the extra, loads are limited to files at most 24 hours old.
			final long maxAgeMiliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
					86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
				return;
			}
			playlist = loadPlaylist(filename, maxAgeMiliSecs);
			// Checked after the load so that a cancel arriving mid-load replaces whatever status
			// loadPlaylist set with CANCELLED_LOADING.
			if (cancelled || ((loader != null) && loader.isCancelled()) ||
					((expander != null) && expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
				if (playlist != null) {
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The static field is set before the broadcast so that receivers can already
					// get the playlist from getLoadedPlaylist.
					loadedPlaylist = playlist;
					bIntent.putExtra(EXTRA_FILENAME, filename);
					bIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(bIntent);
				}
			} else {
				// Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so receivers
				// can tell why nothing was loaded.
				Intent bIntent = new Intent();
				bIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
				bIntent.addCategory(Intent.CATEGORY_DEFAULT);
				bIntent.putExtra(EXTRA_STATUS, status.name());
				bIntent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(bIntent);
			}
		} else if (ACTION_EXPAND.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			playlist = loadedPlaylist;
			if (playlist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String originalPlaylistId = playlist.id;
			// Each id defaults to 0, which getStringArray cannot resolve, so an expand Intent
			// needs all four resource ids.
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// An empty filename turns off saving; a null filename passes this test, but
			// savePlaylist then rejects it and reports ERROR_SAVING.
			boolean saveAfterExpand = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Resources resources = null;
			Playlist expandedPlaylist = null;
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlist.id);
				return;
			} else if ((playlist != null) && ((resources = getResources()) != null)) {
				// The expander starts from the loaded playlist's id, name, track type, description
				// and files, merges in the four resource arrays, and build produces a new
				// Playlist.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
				if (expander != null) {
					String[] fileNames = resources.getStringArray(filesResId);
					String[] titles = resources.getStringArray(titlesResId);
					String[] descriptions = resources.getStringArray(descriptionsResId);
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					expander.name = playlist.name;
					expander.trackType = playlist.trackType;
					expander.description = playlist.description;
					expander.files = playlist.files;
					expandedPlaylist = expander.expand(fileNames,
							titles, descriptions, trackTypes).build();
				}
			}
			// A cancel during expansion is reported under the id the playlist had before
			// expanding.
			if ((expander != null) && expander.isCancelled()) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, originalPlaylistId);
				return;
			}
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is told first, then the static playlist is replaced by the expanded
				// one and broadcast, and only after that is it optionally saved.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent bIntent = new Intent();
					bIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					bIntent.addCategory(Intent.CATEGORY_DEFAULT);
					loadedPlaylist = expandedPlaylist;
					bIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(bIntent);
				}
				if (saveAfterExpand) {
					savePlaylist(expandedPlaylist, filename);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, originalPlaylistId);
			}
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			// Saves whatever the static field holds at this moment, which after an expand is the
			// expanded playlist.
			playlist = loadedPlaylist;
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			savePlaylist(playlist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// cancellation is handled in onStartCommand
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as soon as the Intent is delivered, unlike
		// onHandleIntent, which waits in the queue. That lets a cancel reach the task already
		// running.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			if (expander != null) expander.cancel();
			stopSelf();
		}
		// The cancel Intent is still passed to super and queued, where onHandleIntent does nothing
		// with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
