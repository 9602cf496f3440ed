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
 * Loads, expands and saves files defining a playlist.
 * Operations take place asynchronously (in a worker thread).
 * The intents that request loading and saving operations initiate them and return immediately.
 * Status can be queried by calling readStatus.
 * The completion of load and save operations is notified by broadcast intents.
 */
public class Audio378334_PlaylistManager extends IntentService {
    /**
     * ACTION_ and BROADCAST_ constants begin with the string returned by getActionPrefix. The
     * EXTRA_ keys below do not include "Audio378334." and so do not match that prefix.
     */
    public static final String ACTION_LOAD = "com.sampledev.twicebdz.Audio378334.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.sampledev.twicebdz.Audio378334.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.sampledev.twicebdz.Audio378334.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.sampledev.twicebdz.Audio378334.PlaylistManager.action.CANCEL";

    public static final String BROADCAST_PLAYLIST_LOADED = "com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = "com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "com.sampledev.twicebdz.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "com.sampledev.twicebdz.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.sampledev.twicebdz.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.sampledev.twicebdz.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.sampledev.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.sampledev.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.sampledev.twicebdz.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.sampledev.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.sampledev.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Status is persisted here rather than only kept in the field, so readStatus can answer from
     * any ContextWrapper without a running service instance.
     */
    private static final String PREFS_FILE_NAME = "com.example.twicebdz.Audio378334.PlaylistManager";
    private static final String STATUS_PARAM = "STATUS";

    /**
     * Static so the playlist outlives each service instance, which stops once its queue empties.
     * Load and expand replace it; save reads it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile Playlist.PlaylistLoader store;
    private volatile Playlist.PlaylistExpander expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio378334_PlaylistManager() {
        super("Audio378334_PlaylistManager");
    }

    /**
     * This method creates a load intent.
     * The created intent will ask the service to load the playlist saved inside a specific file.
     * No age limit is set, so the playlist is loaded no matter how old it is.
     * @param fileName Full path to the playlist file.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio378334_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        // 0 disables the age check. Without this extra, onHandleIntent defaults to 24 hours.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Tries to load a playlist from a file.
     * Returns null if nothing is loaded (missing file, load error, etc.)
     * @param fileName Full path to the playlist file.
     * @param maxAgeMillis Maximum allowed age for the playlist.
     *                     Set to 0 to always load, no matter how old it is.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        store = new Playlist.PlaylistLoader();
        Playlist result = null;
        if (store != null) {
            try {
                // Age is measured from before open, so a slow open does not add to it.
                long now = System.currentTimeMillis();
                store.load(this, fileName);
                // If open was cancelled or aborted, nothing is decoded and null is returned; an
                // aborted open sets ERROR_LOADING, a cancelled one leaves the status to the caller.
                if (!store.isCancelled() && !store.hasFailed()) {
                    long age = now - store.lastModified;
                    // A negative age, meaning a modification time in the future, is also stale.
                    // Example: with maxAgeMillis 86,400,000 (24 h), a file modified 25 h ago has
                    // age 90,000,000 and is rejected.
                    if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    result = store.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(result);
                } else if (store.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Returns the status of the playlist loading/expanding operations.
     * Loading and expanding operations are asynchronous.
     * The status indicates the progress of the operation that is being performed.
     * @return Playlist status.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS_PARAM)) {
            String s = prefs.getString(STATUS_PARAM, PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException if the stored name matches no PlaylistStatus
            // constant.
            result = PlaylistStatus.valueOf(s);
        }
        return result;
    }

    /**
     * Returns the prefix used by the actions and broadcasts defined in this class.
     */
    public static String getActionPrefix() {
        return "com.sampledev.twicebdz.Audio378334.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /*
    * This method is used by onHandleIntent which should only be called from a different worker thread.
    * */
    private void savePlaylist(Playlist playlist, String fileName) {
        // A null or empty fileName fails immediately. broadcastError then omits the filename extra
        // when it is null.
        if (playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the save starts so onDestroy does not cancel the store during a
        // save.
        setStatus(PlaylistStatus.SAVING);
        store = new Playlist.PlaylistLoader(playlist);

        if (store == null) {
            return;
        }

        // Success returns early, so the lines after the catch run only after an IOException.
        try {
            store.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
            broadcastManager.sendBroadcast(broadcastIntent);
            return;
        } catch (IOException e) {
            e.printStackTrace();

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Use this method to set the status of PlaylistManager.
     * Immediately stores the status in the shared preferences.
     * @param status New status.
     */
    private void setStatus(PlaylistStatus status) {
        // The field is set first because broadcastError reads it for EXTRA_STATUS.
        this.status = status;

        SharedPreferences prefs = getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PARAM, status.name());
                // commit writes synchronously, so readStatus on another thread sees the new value
                // once setStatus returns. Its boolean result is ignored.
                editor.commit();
            }
        }
    }

    private void broadcastError(String fileName, String playlistId) {
        Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the status before calling, so this carries the reason for the error.
        i.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            i.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(i);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns true if the playlist is being expanded.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being loaded or expanded.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the playlist is being saved or expanded.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Called when the service is destroyed.
     */
    @Override
    public void onDestroy() {
        // stop any loading, but do not cancel a save.
        if (status != PlaylistStatus.SAVING) {
            // Load and decode are cancelled only when no save is in progress.
            if (store != null) {
                if (store.isRunning()) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel a loading or decoding
                }
            }
        }
        // A running expansion is cancelled whatever the status.
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();  // cancel a running expansion
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent, playlists older than 24 hours (86,400,000 ms) are
                // rejected as STALE.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);

                if (filename == null || "".equals(filename)){
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation is checked after the load, so a playlist decoded before the
                    // cancel is discarded and CANCELLED_LOADING replaces FRESH.
                    if (cancelled || ((store != null) && (store.isCancelled())) ||
                            ((expander != null) && (expander.isCancelled()))) {  // cancelling load or expand
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is replaced only when a playlist was actually
                            // loaded.
                            currentPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // EXTRA_STATUS here is STALE, NOT_FOUND or ERROR_LOADING.
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expanding needs a playlist already loaded or set. Without one, the error is
                // broadcast with no playlist id.
                Playlist basePlaylist = getCurrentPlaylist();
                if (basePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    String playlistId = basePlaylist.id;
                    // All four resource ids must be supplied. 0 is not a valid resource id, and
                    // getStringArray throws Resources.NotFoundException for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // "".equals(null) is false, so a missing filename can still request saving.
                    // savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // cancelled is never reset in this class, so after a cancel every later load
                    // or expand on this instance is reported as cancelled.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The expander receives the base id and name. The remaining metadata
                            // is copied from the base playlist below.
                            expander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.name);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.language = basePlaylist.language;
                                expander.category = basePlaylist.category;
                                expander.options = basePlaylist.options;
                                expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    if (expander != null && (expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist becomes current, so a later ACTION_SAVE saves
                            // it.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving happens after the EXPANDED broadcast, so the status moves from
                        // EXPANDED to SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here before the filename and playlist are checked, so readStatus reports
                // SAVING even for a request that fails at once.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final Playlist currentPlaylist = getCurrentPlaylist();
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Captures ACTION_CANCEL to stop loading and expanding playlists before the intent
     * is queued for onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while earlier intents are still being handled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;  // stop handling load and expand intents
            if (store != null) {
                store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;  // cancel a loading or decoding
            }
            if (expander != null) {
                expander.cancel();  // cancel a running expansion
            }
            // The cancel intent still goes to super and is queued, where onHandleIntent ignores
            // it.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
