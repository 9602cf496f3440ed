package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves Audio378340's playlist, one request at a time on the worker thread.
 * The playlist travels through the static loaded playlist, results go out as local broadcasts,
 * and the status is kept in shared preferences so the screen can read it after a restart.
 * Stopping the service cancels a running load or expand; a save is left to finish.
 */
public class Audio378340_PlaylistManager extends IntentService {
    private static final String PREFIX = "com.obmeren.twicebdz.Audio378340.PlaylistManager.";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA = "com.obmeren.twicebdz.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA + "SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA + "PLAYLIST_ID";

    /** A LOAD without a max age accepts a file up to one day old; 0 or less accepts any age. */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000L;
    private static final String PREFS_NAME = "com.obmeren.twicebdz.Audio378340.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /** Set by the screen before EXPAND and SAVE; replaced by a successful LOAD or EXPAND. */
    private static volatile Playlist loadedPlaylist;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    private LocalBroadcastManager broadcastManager;

    public Audio378340_PlaylistManager() {
        super("Audio378340_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /** The prefix of this manager's actions and broadcasts. */
    static String getPrefix() {
        return PREFIX;
    }

    /** A LOAD of filename that accepts the file whatever its age. */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio378340_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /** The last status stored, UNKNOWN when there is none. */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        String name = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(PREFS_KEY_STATUS, null);
        return name != null ? PlaylistStatus.valueOf(name) : PlaylistStatus.UNKNOWN;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /** EXPANDING counts as loading: the screen waits for its broadcast as for a load's. */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /** EXPANDING counts as saving: an expand ends with a save. */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = intent.getAction();
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        if (ACTION_LOAD.equals(action)) {
            loadPlaylist(filename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS));
        } else if (ACTION_EXPAND.equals(action)) {
            expandPlaylist(intent, filename);
        } else if (ACTION_SAVE.equals(action)) {
            savePlaylist(loadedPlaylist, filename);
        }
    }

    /**
     * LOADED with a FRESH playlist; NOT_LOADED when the file is STALE (older than maxAge, or dated
     * in the future), NOT_FOUND or unreadable (ERROR_LOADING); ERROR when cancelled.
     */
    private void loadPlaylist(String filename, long maxAgeMillisecs) {
        setStatus(PlaylistStatus.LOADING);
        if (filename == null || filename.isEmpty()) {
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_LOADING, null, null);
            return;
        }
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus result;
        try {
            // Taken before loading, so a slow read does not add to the file's age.
            long now = System.currentTimeMillis();
            loader.load(this, filename);
            long age = now - loader.lastModified;
            if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                result = PlaylistStatus.STALE;
            } else {
                playlist = loader.read(this);
                result = PlaylistStatus.FRESH;
            }
        } catch (FileNotFoundException e) {
            result = PlaylistStatus.NOT_FOUND;
        } catch (IOException e) {
            e.printStackTrace();
            result = PlaylistStatus.ERROR_LOADING;
        }
        if (loader.isCancelled()) {
            broadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_LOADING, filename, null);
        } else if (playlist != null) {
            // Set before broadcasting, so receivers find it through getLoadedPlaylist.
            loadedPlaylist = playlist;
            AudioService.onPlaylistLoaded(playlist);
            broadcast(BROADCAST_PLAYLIST_LOADED, result, filename, playlist.id);
        } else {
            broadcast(BROADCAST_PLAYLIST_NOT_LOADED, result, filename, null);
        }
    }

    /**
     * Rebuilds the loaded playlist's tracks from the four resource arrays, keeping its details and
     * modes, then saves it when asked to.
     */
    private void expandPlaylist(Intent intent, String filename) {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist playlist = loadedPlaylist;
        if (playlist == null) {
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING, null, null);
            return;
        }
        expander = new Playlist.PlaylistExpander(playlist.id, playlist.name);
        expander.title = playlist.title;
        expander.description = playlist.description;
        expander.author = playlist.author;
        expander.coverImage = playlist.coverImage;
        expander.loadMode = playlist.loadMode;
        expander.repeatMode = playlist.repeatMode;
        expander.shuffleMode = playlist.shuffleMode;
        Playlist expanded;
        try {
            Resources resources = getResources();
            expanded = expander.expand(resources.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0)),
                    resources.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0))).build();
        } catch (Resources.NotFoundException e) {
            e.printStackTrace();
            broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_EXPANDING, null, playlist.id);
            return;
        }
        if (expander.isCancelled()) {
            broadcast(BROADCAST_ERROR, PlaylistStatus.CANCELLED_EXPANDING, null, playlist.id);
            return;
        }
        loadedPlaylist = expanded;
        AudioService.onPlaylistExpanded(expanded);
        broadcast(BROADCAST_PLAYLIST_EXPANDED, PlaylistStatus.EXPANDED, null, expanded.id);
        if (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) {
            savePlaylist(expanded, filename);
        }
    }

    private void savePlaylist(Playlist playlist, String filename) {
        setStatus(PlaylistStatus.SAVING);
        if (playlist != null && filename != null && !filename.isEmpty()) {
            loader = new Playlist.PlaylistLoader(playlist);
            try {
                loader.save(this, filename);
                broadcast(BROADCAST_PLAYLIST_SAVED, PlaylistStatus.SAVED, filename, null);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        broadcast(BROADCAST_ERROR, PlaylistStatus.ERROR_SAVING, filename, null);
    }

    /** Stores the status, then sends it with the result. */
    private void broadcast(String action, PlaylistStatus result, String filename, String playlistId) {
        setStatus(result);
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, result.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /** commit() writes at once, so readStatus sees the new status as soon as this returns. */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit().putString(PREFS_KEY_STATUS, newStatus.name()).commit();
    }
}
