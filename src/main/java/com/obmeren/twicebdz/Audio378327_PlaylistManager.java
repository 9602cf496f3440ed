/*
 * Loads a playlist file, expands the current playlist from string-array resources and saves it,
 * handling one intent at a time on the IntentService worker thread. Results go out as local
 * broadcasts. Each step also records a PlaylistStatus both in a volatile field and in private
 * shared preferences, which the static helpers read to tell callers whether work is in progress.
 * The loaded or expanded playlist sits in a static field shared by all instances, so ACTION_EXPAND
 * and ACTION_SAVE act on whatever the last load or expand left there. Cancel requests arrive
 * through onStartCommand on the main thread, and the worker checks for them after loading and
 * after expanding.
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

/**
 * PlaylistManager is a service for loading, expanding and saving Playlist data.
 */
public class Audio378327_PlaylistManager extends IntentService
{
	/**
	 * Actions a client sets on the start intent. onHandleIntent dispatches on them, while
	 * ACTION_CANCEL takes effect in onStartCommand instead.
	 */
	public static final String ACTION_LOAD = "com.obmeren.twicebdz.Audio378327.PlaylistManager.action.LOAD";
	public static final String ACTION_EXPAND = "com.obmeren.twicebdz.Audio378327.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.obmeren.twicebdz.Audio378327.PlaylistManager.action.SAVE";
	public static final String ACTION_CANCEL = "com.obmeren.twicebdz.Audio378327.PlaylistManager.action.CANCEL";

	/**
	 * Sent through LocalBroadcastManager with CATEGORY_DEFAULT. BROADCAST_ERROR carries the
	 * current status name in EXTRA_STATUS and, when known, the filename or playlist id.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = "com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_SAVED = "com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ERROR = "com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.ERROR";

	/**
	 * Extras read by onHandleIntent. The four *_RES_ID values are string-array resource ids used
	 * only by ACTION_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String EXTRA_FILENAME = "com.obmeren.twicebdz.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_PLAYLIST_ID = "com.obmeren.twicebdz.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_SAVE_AFTER_EXPAND = "com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = "com.obmeren.twicebdz.PlaylistManager.extra.STATUS";

	/**
	 * Preferences file holding the last status under PREFS_KEY_STATUS, so readStatus can report it
	 * from outside the running service.
	 */
	private static final String PREFS_NAME = "com.example.twicebdz.Audio378327.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	/**
	 * Shared by every instance and by the static accessors, and replaced after a successful load
	 * or expand.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written from the main thread in onStartCommand and read on the worker thread, hence
	 * volatile.
	 */
	private volatile boolean		cancelled;
	private volatile PlaylistStatus	status	= PlaylistStatus.UNKNOWN;
	/**
	 * Holds the loader for the most recent load or save, so onDestroy and a cancel request can
	 * mark it CANCELLED.
	 */
	private volatile Playlist.PlaylistLoader	storage;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audio378327_PlaylistManager()
	{
		// The constructor takes a name to give the worker thread for debugging.
		super("Audio378327_PlaylistManager");
	}

	// Called when the service is first created.
	@Override
	public void onCreate()
	{
		super.onCreate();
		this.broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A running or pending load is marked cancelled, but a save in progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (storage != null) && (storage.isRunning() || storage.isPending()))
			storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		
		if (expander != null && (expander.isRunning() || expander.isPending()))
			expander.cancel();
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Intent passed in from client startService() call to invoke the service.
		// Handle intent cancellation here so there's an immediate response.
		// Look for ACTION_CANCEL to set cancelled to true as soon as possible.
		// This causes the service to destroy itself as soon as it's not busy.
		if (intent != null)
		{
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// reaches an in-progress load or expand at once. The super call still queues the
			// intent, and onHandleIntent then ignores it.
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				cancelled = true;
				if (storage != null)
					storage.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}

		// Invoke the default onStartCommand()
		return super.onStartCommand(intent, flags, startId);
	}

	// Called to create work thread and is passed the intent
	// included with the original startService() call.
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// The default maximum age is 86400000 ms, that is 24 hours. A value of zero or
				// less turns off the age check in loadPlaylist.
				final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
				if ((filename != null) && !"".equals(filename))
				{
					Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
					// Cancellation is checked only after loading returns, so a cancel that arrives
					// mid-load reports CANCELLED_LOADING even if a playlist was read.
					if (cancelled || ((storage != null) && storage.isCancelled()) || ((expander != null) && expander.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								final Intent i = new Intent();
								i.setAction(BROADCAST_PLAYLIST_LOADED);
								i.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes the one that ACTION_EXPAND and
								// ACTION_SAVE work on.
								currentPlaylist = playlist;
								i.putExtra(EXTRA_FILENAME, filename);
								i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								broadcastManager.sendBroadcast(i);
							}
						}
						else
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							// The status is whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							i.putExtra(EXTRA_STATUS, status.name());
							i.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
				else
				{
					// A null or empty filename is reported as ERROR_LOADING without touching
					// storage.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the static current playlist, so a load or
				// setCurrentPlaylist must come first; otherwise the else branch reports
				// ERROR_EXPANDING with no ids.
				final Playlist playlist = currentPlaylist;
				if (playlist != null)
				{
					final String playlistId = playlist.id;
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test; savePlaylist then rejects it
					// and reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPAND, false));

					Playlist expandedPlaylist = null;
					// A cancel that arrived before expansion started ends here without building
					// anything.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null)
					{
						Resources resources = getResources();

						if (resources != null)
						{
							// The new expander is stored in the field so onDestroy and a cancel
							// request can stop it.
							this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);

							if (this.expander != null)
							{
								// Each of the four ids must name a string-array resource;
								// getStringArray throws Resources.NotFoundException for an id that
								// does not exist.
								final String[] files = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);

								// Copy the playlist's details to the expander
								final Playlist.PlaylistExpander activeExpander = this.expander;
								// Only id and name go to the constructor, so title, author,
								// description and cover image are copied onto the expander before
								// expand runs.
								activeExpander.title = playlist.title;
								activeExpander.author = playlist.author;
								activeExpander.description = playlist.description;
								activeExpander.coverImage = playlist.coverImage;

								// Build the expanded playlist from the resource arrays
								expandedPlaylist = activeExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// A cancel during expand wins over any result, and the expanded playlist is
					// then neither published nor saved.
					if ((expander != null) && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (expandedPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is told before the broadcast goes out and before
						// currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);

						if (expandedPlaylist != null)
						{
							final Intent i = new Intent();
							i.setAction(BROADCAST_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							i.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(i);
						}

						// The save runs on this same worker thread, so the status moves on from
						// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpand)
							savePlaylist(expandedPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				// A null currentPlaylist or a missing filename ends in ERROR_SAVING and an error
				// broadcast.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if (ACTION_CANCEL.equals(action))
			{
				// No need to do anything.
				// This case was already handled in onStartCommand()
			}
		}
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
	 * name, because valueOf throws IllegalArgumentException for any other string.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

		if ((prefs != null) && prefs.contains(PREFS_KEY_STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));

		return result;
	}

	/**
	 * commit writes synchronously, so the stored status is in place before the caller sends its
	 * broadcast.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PREFS_KEY_STATUS, s.name());
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only on the FRESH path. Other paths return null with the reason left in
	 * status, except a cancel, which leaves LOADING for onHandleIntent to replace.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
	{
		this.storage = new Playlist.PlaylistLoader();
		Playlist result = null;
		if (storage != null)
		{
			try
			{
				// The time is taken before load, so the file's age is measured from the start of
				// loading.
				long startedLoadingTS = System.currentTimeMillis();
				storage.load(this, filename);
				
				// Return nothing if loading was cancelled or failed.
				if (storage.isCancelled() || storage.hasFailed())
				{
					if (storage.hasFailed())
						setStatus(PlaylistStatus.ERROR_LOADING);
					return result;
				}

				// Test the age of the stored file.
				long fileAgeMilliseconds = startedLoadingTS - storage.lastModified;
				// With a max age of 86400000, a file last modified 90000000 ms before loading
				// began is over the limit and is STALE. A modification time after that start gives
				// a negative age, which is also STALE.
				if ((maxAgeMilliseconds > 0) && ((fileAgeMilliseconds < 0) || (fileAgeMilliseconds > maxAgeMilliseconds)))
				{
					setStatus(PlaylistStatus.STALE);
				}
				else
				{
					result = storage.read(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the playlist here, before onHandleIntent publishes it.
					AudioService.onPlaylistLoaded(result);
				}
			}
			catch (FileNotFoundException e)
			{
				// FileNotFoundException is caught before its parent IOException, so a missing file
				// gets NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return result;
	}

	private void savePlaylist(Playlist p, String filename)
	{
		if ((p != null) && (filename != null) && !"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			// Because storage now holds this save loader and the status is SAVING, onDestroy
			// leaves the save alone.
			this.storage = new Playlist.PlaylistLoader(p);
			if (storage == null)
				return;
			try
			{
				storage.save(this, filename);

				setStatus(PlaylistStatus.SAVED);
				final Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
				// Returning here skips the shared failure path below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		// Playlist p was null or not saved,
		// or filename was null or empty String
		setStatus(PlaylistStatus.ERROR_SAVING);
		// With a null filename, the error broadcast carries only the status.
		broadcastError(filename, null);
	}

	/**
	 * The status extra is the current field value, so callers set the status before calling this.
	 */
	private void broadcastError(final String filename, final String playlistId)
	{
		final Intent i = new Intent();
		i.setAction(BROADCAST_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			i.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(i);
	}

	/**
	 * Accessors for the playlist shared across instances; setCurrentPlaylist supplies the playlist
	 * that expand and save will use.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist p)
	{
		currentPlaylist = p;
	}

	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (readStatus(contextWrapper)==PlaylistStatus.EXPANDING);
	}
	
	static boolean isBusyLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING counts as busy loading as well.
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isBusySaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		// EXPANDING also counts as busy saving, since an expand may end with a save.
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent result = new Intent(ACTION_LOAD, null, context, Audio378327_PlaylistManager.class);
		result.putExtra(EXTRA_FILENAME, filename);
		// A zero max age turns off the staleness check, so a playlist file of any age is read.
		result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return result;
	}

	public static String getActionPrefix()
	{
		// The shared start of every ACTION_* and BROADCAST_* string, though not of the EXTRA_*
		// keys.
		return "com.obmeren.twicebdz.Audio378327.PlaylistManager.";
	}
}
