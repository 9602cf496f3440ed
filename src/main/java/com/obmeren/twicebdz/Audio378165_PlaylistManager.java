/*
 * Intent service that loads, expands and saves playlists one intent at a time on its worker
 * thread, and reports each outcome to receivers in this process through local broadcasts.
 * onHandleIntent dispatches LOAD, EXPAND and SAVE; EXPAND and SAVE work on the static current
 * playlist, which LOAD and EXPAND replace when they succeed. Each step records a PlaylistStatus
 * both in a volatile field and in shared preferences, so other components can poll it through
 * readStatus and the is… helpers. CANCEL is acted on in onStartCommand on the main thread, which
 * sets a flag and stops any loader or expander the worker thread holds.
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

public class Audio378165_PlaylistManager extends IntentService {

    /**
     * Written only through setStatus, which also persists it; the NOT_LOADED and ERROR broadcasts
     * carry its name.
     */
    private volatile PlaylistStatus status; // UNKNOWN until set to some other status
    /**
     * Holds the loader of the current load or save; onStartCommand and onDestroy reach it from the
     * main thread, hence volatile.
     */
    private volatile Playlist.PlaylistLoader loader;
    /**
     * Holds the expander of the current EXPAND so a CANCEL or onDestroy on the main thread can
     * stop it.
     */
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Set by CANCEL and never reset, so for the rest of this instance's life every LOAD reports
     * CANCELLED_LOADING and every EXPAND with a current playlist reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled = false;
    /**
     * Static, so it outlives service instances and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; the service itself replaces it only after a
     * successful load or expand.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast goes through it, so results reach only receivers in this
     * app's process.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio378165_PlaylistManager() {
        super("Audio378165_PlaylistManager");
        // Only the field starts at UNKNOWN; the persisted status keeps what the last instance
        // wrote until setStatus runs.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Matches the start of every action and broadcast name below, but not the extra keys.
     */
    public static String getActionPrefix() {
        return "com.obmeren.twicebdz.Audio378165.PlaylistManager.";
    }

    /**
     * Extra keys for incoming intents and outgoing broadcasts; broadcasts only use FILENAME,
     * PLAYLIST_ID and STATUS, the last holding a PlaylistStatus name.
     */
    private static final String EXTRA_FILENAME = "com.obmeren.twicebdz.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_PLAYLIST_ID = "com.obmeren.twicebdz.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.obmeren.twicebdz.PlaylistManager.extra.STATUS";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS";

    /**
     * CANCEL is acted on in onStartCommand before queueing; onHandleIntent does nothing for it.
     */
    private static final String ACTION_LOAD = "com.obmeren.twicebdz.Audio378165.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.obmeren.twicebdz.Audio378165.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.obmeren.twicebdz.Audio378165.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.obmeren.twicebdz.Audio378165.PlaylistManager.action.CANCEL";

    private static final String ACTION_PLAYLIST_LOADED = "com.obmeren.twicebdz.Audio378165.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.obmeren.twicebdz.Audio378165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.obmeren.twicebdz.Audio378165.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.obmeren.twicebdz.Audio378165.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Sent for every failure and cancellation, with the status name and, where known, the filename
     * or playlist id.
     */
    private static final String ACTION_ERROR = "com.obmeren.twicebdz.Audio378165.PlaylistManager.broadcast.ERROR";

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Audio378165_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * Preferences file holding the persisted status, readable from any context without a reference
     * to the service.
     */
    private static final String PREFS_NAME = "com.obmeren.twicebdz.Audio378165.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * Returns UNKNOWN when preferences are unavailable or no status is stored; a stored name that
     * is no PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        SharedPreferences settings;
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains(STATUS_KEY)) {
                status = PlaylistStatus.valueOf(settings.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    /**
     * Persists the name with a synchronous commit, so a readStatus right after this returns sees
     * the new value.
     */
    private void setStatus(PlaylistStatus _status) {
        status = _status;
        SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString(STATUS_KEY, status.name());
                editor.commit();
            }
        }
    }

    /**
     * These checks read the persisted value, not the field, so they reflect the last status any
     * instance wrote.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus s = readStatus(contextWrapper);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    // service starter
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio378165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A maximum age of 0 turns the staleness check in loadPlaylist off; without this extra
        // onHandleIntent would use 86400000 ms, one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // The SAVING check keeps a save under way from being marked cancelled when the service is
        // destroyed; a pending or running expander is cancelled regardless.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // LOAD and EXPAND check this flag afterwards; the loader and expander are also
                // stopped directly in case they are mid-run.
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                if (this.expander != null)
                    this.expander.cancel();
                stopSelf();
            }
        }
        // CANCEL still reaches the superclass and its queue, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A missing or empty filename fails at once without creating a loader.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over the result: a playlist read before the cancel arrived
                    // is dropped and reported as CANCELLED_LOADING. A cancelled expander from an
                    // earlier EXPAND also counts here.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent ibi = new Intent();
                            ibi.setAction(ACTION_PLAYLIST_LOADED);
                            ibi.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced only on success, so EXPAND and SAVE keep working on the
                            // last loaded or expanded playlist.
                            currentPlaylist = playlist;
                            ibi.putExtra(EXTRA_FILENAME, filename);
                            ibi.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(ibi);
                        }
                    } else {
                        // The status sent here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        Intent ibni = new Intent();
                        ibni.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        ibni.addCategory(Intent.CATEGORY_DEFAULT);
                        ibni.putExtra(EXTRA_STATUS, status.name());
                        ibni.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(ibni);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist originalPlaylist = currentPlaylist;
                // With nothing loaded there is nothing to expand; the error broadcast then carries
                // neither filename nor playlist id.
                if (originalPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                Playlist expandedPlaylist;
                final String originalPlaylistId = originalPlaylist.id;
                // Missing resource ids default to 0; getStringArray throws
                // Resources.NotFoundException for an id that does not exist.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Example: with the flag set and no filename extra, filename is null, which passes
                // the empty test, and savePlaylist then ends in ERROR_SAVING.
                final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // A cancel that arrived before this point skips expansion altogether.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                } else if (originalPlaylist == null) {
                    expandedPlaylist = null;
                } else {
                    Resources resources = getResources();
                    if (resources == null)
                        expandedPlaylist = null;
                    else {
                        // Stored in the field before expand runs so onStartCommand or onDestroy
                        // can cancel it mid-run.
                        expander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.name);
                        if (expander == null)
                            expandedPlaylist = null;
                        else {
                            final String[] filesStrings = resources.getStringArray(filesResId);
                            final String[] titlesStrings = resources.getStringArray(titlesResId);
                            final String[] descriptionsStrings = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesStrings = resources.getStringArray(trackTypesResId);
                            expander.title = originalPlaylist.title;
                            expander.coverImage = originalPlaylist.coverImage;
                            expander.description = originalPlaylist.description;
                            expander.category = originalPlaylist.category;
                            expandedPlaylist = expander.expand(filesStrings, titlesStrings, descriptionsStrings, trackTypesStrings).build();
                        }
                    }
                }
                // Cancellation is checked first, so a playlist built despite a cancel is not used.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                } else if (expandedPlaylist != null) {
                    // The status is persisted and AudioService told before the shared playlist is
                    // replaced and EXPANDED is broadcast; a requested save then moves the status
                    // on to SAVED or ERROR_SAVING.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent ibex = new Intent();
                        ibex.setAction(ACTION_PLAYLIST_EXPANDED);
                        ibex.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = expandedPlaylist;
                        ibex.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(ibex);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // A null current playlist or a missing or empty filename ends in ERROR_SAVING
                // inside savePlaylist.
                final Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Invalid arguments and IOException both fall through to one ERROR_SAVING status and error
     * broadcast; only success returns early, after SAVED.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // In the field, a CANCEL during the save reaches this loader, while onDestroy leaves
            // it alone because status is SAVING.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent ibs = new Intent();
                    ibs.setAction(ACTION_PLAYLIST_SAVED);
                    ibs.addCategory(Intent.CATEGORY_DEFAULT);
                    ibs.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(ibs);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null on staleness, cancellation, failure or I/O error, with status set to match. A
     * cancelled loader leaves status at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load, so age measures from the start of loading.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // Example: with maxAgeMillis 86400000, a file modified 25 hours before has age
                    // 90000000 and is STALE; a modification time after now gives a negative age
                    // and is STALE too.
                    final long age = now - loader.lastModified;
                    if (maxAgeMillis > 0L) {
                        if (age < 0L || age > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // If read returns null, status still becomes FRESH and onHandleIntent
                    // broadcasts PLAYLIST_NOT_LOADED carrying FRESH.
                    playlist = loader.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * The status name is always sent; filename and playlist id are added only when not null, so
     * receivers may find them absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent ibe = new Intent();
        ibe.setAction(ACTION_ERROR);
        ibe.addCategory(Intent.CATEGORY_DEFAULT);
        ibe.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            ibe.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            ibe.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(ibe);
    }
}
