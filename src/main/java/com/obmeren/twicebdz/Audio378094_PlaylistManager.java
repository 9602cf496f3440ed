/*
 * Loads, expands and saves a Playlist on an IntentService worker thread, one intent at a time. A
 * load reads a file through a PlaylistLoader and checks its age, while an expansion builds a new
 * playlist from four string-array resources through a PlaylistExpander and may save it. A save
 * writes out the shared static currentPlaylist. Each step records a PlaylistStatus both in the
 * volatile status field and in shared preferences, so other components can poll it through
 * readStatus, and each step reports its outcome as a local broadcast. Cancelling happens in
 * onStartCommand, which sets flags that the worker checks after each long step.
 */
package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio378094_PlaylistManager extends IntentService {
  /**
   * onHandleIntent matches these action strings, except ACTION_CANCEL, which onStartCommand acts
   * on before the intent is queued.
   */
  private static final String ACTION_LOAD = "com.obmeren.twicebdz.Audio378094.PlaylistManager.action.LOAD";
  private static final String ACTION_EXPAND = "com.obmeren.twicebdz.Audio378094.PlaylistManager.action.EXPAND";
  private static final String ACTION_SAVE = "com.obmeren.twicebdz.Audio378094.PlaylistManager.action.SAVE";
  private static final String ACTION_CANCEL = "com.obmeren.twicebdz.Audio378094.PlaylistManager.action.CANCEL";
  /**
   * All broadcasts go through LocalBroadcastManager, so only receivers registered in this app's
   * process get them.
   */
  private static final String BROADCAST_PLAYLIST_LOADED =
    "com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final String BROADCAST_PLAYLIST_EXPANDED =
    "com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final String BROADCAST_PLAYLIST_SAVED =
    "com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final String BROADCAST_PLAYLIST_NOT_LOADED =
    "com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final String BROADCAST_ERROR =
    "com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.ERROR";
  /**
   * Extra keys use a shorter prefix than the action and broadcast strings, so getPrefix matches
   * only the latter.
   */
  private static final String EXTRA_FILES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = "com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private static final String EXTRA_FILENAME = "com.obmeren.twicebdz.PlaylistManager.extra.FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = "com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /**
   * 86400000 ms is 24 hours. This value is used only when a load intent lacks
   * EXTRA_MAX_AGE_MILLISECS.
   */
  private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
  private static final String EXTRA_STATUS = "com.obmeren.twicebdz.PlaylistManager.extra.STATUS";
  private static final String EXTRA_PLAYLIST_ID = "com.obmeren.twicebdz.PlaylistManager.extra.PLAYLIST_ID";
  private static final String PREFS = "com.obmeren.twicebdz.Audio378094.PlaylistManager";
  private static final String PREF_STATUS = "STATUS";
  /**
   * Written on the main thread by onStartCommand and read on the worker thread, hence volatile.
   * Nothing in this instance sets it back to false.
   */
  private volatile boolean cancelled = false;
  /**
   * loader and expander hold the objects currently doing work, so onStartCommand and onDestroy can
   * cancel them from another thread.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistExpander expander;
  private android.support.v4.content.LocalBroadcastManager broadcaster;
  /**
   * Mirrors the last setStatus call, and the broadcasts read it for EXTRA_STATUS.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Static, so it outlives a single service instance. ACTION_EXPAND and ACTION_SAVE both work on
   * whatever it holds.
   */
  private static Playlist currentPlaylist;
    
  public Audio378094_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio378094_PlaylistManager");
  }
  
  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        long maxAgeMillisecs = intent.getLongExtra(
          EXTRA_MAX_AGE_MILLISECS,
          DEFAULT_MAX_AGE_MILLISECS);
        // A missing or empty filename skips loading and reports ERROR_LOADING.
        if (filename != null && !"".equals(filename)) {
          final Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
          // Cancellation is checked after loadPlaylist returns, because a cancel can arrive from
          // the main thread during the load. Any one of the three flags turns the request into
          // CANCELLED_LOADING, even when a playlist was read.
          if (!cancelled
              && (loader == null || !loader.isCancelled())
              && (expander == null || !expander.isCancelled())) {
            if (playlist != null) {
              if (playlist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist changes only on a successful, uncancelled load, and it is set
                // before the broadcast is sent.
                currentPlaylist = playlist;
                broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
            } else {
              // EXTRA_STATUS carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
              Intent broadcastIntent = new Intent();
              broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              broadcastIntent.putExtra(EXTRA_STATUS, status.name());
              broadcastIntent.putExtra(EXTRA_FILENAME, filename);
              broadcaster.sendBroadcast(broadcastIntent);
            }
          } else {
            // setStatus must come before broadcastError, which copies the status field into
            // EXTRA_STATUS.
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);
        // Expansion always starts from currentPlaylist, so a load or setCurrentPlaylist must have
        // run first. With null, the result is ERROR_EXPANDING with no playlist id.
        Playlist playlist = currentPlaylist;
        Playlist expandedPlaylist = null;
        if (playlist != null) {
          String playlistId = playlist.id;
          // All four ids must be given. A missing extra yields id 0, and getStringArray then
          // throws Resources.NotFoundException.
          int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          boolean saveAfterExpanding = false;
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // A null filename also passes this check, and savePlaylist then rejects it with
          // ERROR_SAVING.
          if (!"".equals(filename)) {
            saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          }
          if (!cancelled) {
            if (playlist != null) {
              Resources resources = getResources();
              if (resources != null) {
                // A new expander is made per request and stored in the field, so a cancel can
                // reach it while expand runs. The copied version, systemIdentifier, title and
                // audioGroups carry the source playlist's values into the result.
                expander = new Playlist.PlaylistExpander(
                  playlist.id,
                  playlist.name);
                if (expander != null) {
                  String[] files = resources.getStringArray(filesResId);
                  String[] titles = resources.getStringArray(titlesResId);
                  String[] descriptions = resources.getStringArray(descriptionsResId);
                  String[] trackTypes = resources.getStringArray(trackTypesResId);
                  expander.version = playlist.version;
                  expander.systemIdentifier = playlist.systemIdentifier;
                  expander.title = playlist.title;
                  expander.audioGroups = playlist.audioGroups;
                  expandedPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
                }
              }
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          // A cancel that lands during expand discards the built playlist and reports
          // CANCELLED_EXPANDING.
          if (expander == null || !expander.isCancelled()) {
            if (expandedPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              // AudioService is told before currentPlaylist is replaced and before the broadcast
              // is sent.
              AudioService.onPlaylistExpanded(expandedPlaylist);
              if (expandedPlaylist != null) {
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                currentPlaylist = expandedPlaylist;
                broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                broadcaster.sendBroadcast(broadcastIntent);
              }
              // The save runs after the EXPANDED broadcast, and its own SAVING, then SAVED or
              // ERROR_SAVING, replaces the EXPANDED status.
              if (saveAfterExpanding) {
                savePlaylist(expandedPlaylist, filename);
              }
            } else {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          } else {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } else if (ACTION_SAVE.equals(action)) {
        setStatus(PlaylistStatus.SAVING);
        // A null currentPlaylist or a null or empty filename ends in ERROR_SAVING and an error
        // broadcast.
        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      } else if (ACTION_CANCEL.equals(action)) {
        // cancelling is handled in onStartCommand
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // onStartCommand runs on the main thread, so a cancel reaches work already running on the
    // worker. The loader is stopped by setting its state, the expander through cancel().
    // super.onStartCommand still queues the CANCEL intent, and onHandleIntent then ignores it.
    if (intent != null
        && ACTION_CANCEL.equals(intent.getAction())) {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * The returned text is the common prefix of the action and broadcast strings, for receivers that
   * build filters from it.
   */
  public static String getPrefix() {
    return "com.obmeren.twicebdz.Audio378094.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // onCreate runs before any intent is handled, so broadcaster is set for every later send.
    broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // While status is SAVING, the loader, which then holds the playlist being saved, is left to
    // finish. In any other status, a running loader is marked cancelled.
    if (status != PlaylistStatus.SAVING) {
      if (loader != null
        && (loader.isRunning())) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
    }
    // The expander is cancelled whatever the status, whether it is running or still pending.
    if (expander != null
      && (expander.isRunning() || expander.isPending())) {
      expander.cancel();
    }
    super.onDestroy();
  }

  /**
   * These checks read the persisted status rather than the field, so any component can call them
   * without a service instance.
   */
  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = readStatus(contextWrapper);
    return (status == PlaylistStatus.EXPANDING);
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    Audio378094_PlaylistManager.currentPlaylist = playlist;
  }
  
  /**
   * A max age of 0 turns off the staleness check in loadPlaylist, so this intent never yields
   * STALE.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio378094_PlaylistManager.class);
    loadIntent.putExtra(EXTRA_FILENAME, filename);
    loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return loadIntent;
  }

  /**
   * Returns the playlist with status FRESH. Otherwise it returns null with STALE, NOT_FOUND or
   * ERROR_LOADING, or with LOADING left unchanged when the loader ends up cancelled.
   */
  private Playlist loadPlaylist(
      final String filename,
      final long maxAgeMillisecs) {
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        // The time is taken before the load. Example: with maxAge 86400000 and lastModified
        // 90000000 ms before now, the age of 90000000 exceeds the limit and the result is STALE. A
        // negative age, meaning a file time in the future, is stale too.
        long nowMillisecs = System.currentTimeMillis();
        loader.load(this, filename);
        // If open leaves the loader cancelled or failed, null is returned; a failed one sets
        // ERROR_LOADING.
        if (!loader.isCancelled() && !loader.hasFailed()) {
          long ageMillisecs = nowMillisecs - loader.lastModified;
          if ((maxAgeMillisecs > 0) && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
            setStatus(PlaylistStatus.STALE);
            return null;
          }
          // read is skipped for a stale file and runs only after the age check passes.
          Playlist playlist = loader.read(this);
          setStatus(PlaylistStatus.FRESH);
          // AudioService is notified here, before onHandleIntent checks for cancellation, so a
          // load that is then cancelled has still been reported to it.
          AudioService.onPlaylistLoaded(playlist);
          return playlist;
        }
        if (loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } catch (FileNotFoundException fnfe) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException ioe) {
        ioe.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return null;
  }
  
  /**
   * Wraps the playlist in a new PlaylistLoader, which replaces any loader left from a load.
   * Success sends SAVED and returns. A null playlist, a null or empty filename, or an IOException
   * all fall through to ERROR_SAVING.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
        try {
          loader.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent broadcastIntent = new Intent();
          broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
          broadcastIntent.putExtra(EXTRA_FILENAME, filename);
          broadcaster.sendBroadcast(broadcastIntent);
          return;
        } catch (IOException ioe) {
          ioe.printStackTrace();
        }
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Gives UNKNOWN when the key is absent. Enum.valueOf throws IllegalArgumentException for a
   * stored name that matches no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if ((prefs != null) && prefs.contains(PREF_STATUS)) {
      String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
      status = PlaylistStatus.valueOf(statusName);
    }
    return status;
  }

  /**
   * commit writes synchronously, so readStatus from another component sees the new status once
   * this returns.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        editor.commit();
      }
    }
  }

  /**
   * The status comes from the field, so callers set it first. The filename and playlist id extras
   * are left out when null.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent broadcastIntent = new Intent();
    broadcastIntent.setAction(BROADCAST_ERROR);
    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      broadcastIntent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcaster.sendBroadcast(broadcastIntent);
  }
}
