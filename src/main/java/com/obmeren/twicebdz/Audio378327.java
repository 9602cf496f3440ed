package com.obmeren.twicebdz;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.obmeren.twicebdz.AudioService.PlaybackState;
import com.obmeren.twicebdz.CacheItem.CacheState;
import com.obmeren.twicebdz.Playlist.PlaylistLoadMode;
import com.obmeren.twicebdz.Playlist.RepeatMode;
import com.obmeren.twicebdz.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click listener for the transport buttons and the shuffle and repeat
 * indicators, and refreshTrackList passes it to PlaylistAdapter as both the row click listener and
 * the row context-menu listener. So onClick, onItemClick and onCreateItemContextMenu are all
 * entered from views this class wires up itself.
 */
public class Audio378327 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered with the LocalBroadcastManager in onStart and unregistered in onStop, so it only
     * updates the controls while the activity is started. It reacts to state, position,
     * now-playing text and error broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every action is ignored unless the service currently holds a playlist that isSameAs
            // the one shown here, so broadcasts about another screen's playlist never touch these
            // controls.
            if (Audio378327.this.isPlayingThisPlaylist()) {
                if ("com.obmeren.twicebdz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obmeren.twicebdz.extra.STATE");
                    intent.getIntExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must be present and must name a PlaybackState constant;
                    // Enum.valueOf throws NullPointerException on a missing extra and
                    // IllegalArgumentException on an unknown name.
                    switch (PlaybackState.valueOf(state)) {
                        case Stopped:
                            // The seek bar may not have been looked up yet, or onStop may have
                            // cleared it, so the Stopped case finds it again before resetting
                            // progress to zero.
                            if (Audio378327.this.seekBar == null) {
                                Audio378327.this.seekBar = (SeekBar) Audio378327.this.findViewById(R.id.seekbar);
                            }
                            if (Audio378327.this.seekBar != null) {
                                Audio378327.this.seekBar.setProgress(0);
                            }
                            Audio378327.this.setCurrentTimeText("0:00");
                            Audio378327.this.updatePlayPauseButtons(false);
                            Audio378327.this.stopTimeBlink();
                            // The title is cleared only when it holds something other than the
                            // no-track text; a label already showing no-track keeps that text
                            // instead of going blank.
                            if (Audio378327.this.statusText != null && !Audio378327.this.statusText.equals(Audio378327.this.getString(R.string.no_track))) {
                                Audio378327.this.setTrackTitleText("");
                            }
                            break;
                        // While preparing, the now-playing text from the service becomes the title
                        // and the pause button is shown early; updatePlayPauseButtons still shows
                        // play if the service does not hold this playlist.
                        case Preparing:
                            if (Audio378327.this.audioService != null) {
                                Audio378327.this.setTrackTitleText(Audio378327.this.audioService.getNowPlayingText());
                            }
                            Audio378327.this.updatePlayPauseButtons(true);
                            Audio378327.this.stopTimeBlink();
                            if (Audio378327.this.seekBar != null) {
                                Audio378327.this.seekBar.setProgress(0);
                            }
                            Audio378327.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            // updateControls re-reads duration and position from the service and,
                            // when it reports playing, schedules progressUpdater, so the seek bar
                            // starts moving once playback begins.
                            Audio378327.this.updateControls();
                            Audio378327.this.updatePlayPauseButtons(true);
                            Audio378327.this.stopTimeBlink();
                            break;
                        // Paused shows the play button and starts the elapsed-time blink; the
                        // Stopped, Preparing and Playing cases each call stopTimeBlink, which ends
                        // the blink and leaves the label visible.
                        case Paused:
                            Audio378327.this.updatePlayPauseButtons(false);
                            if (Audio378327.this.timeBlinker != null) {
                                Audio378327.this.timeBlinker.start();
                                break;
                            }
                            break;
                    }
                    // Whatever the new state, every row is rebound after a state change so the
                    // list reflects the new playback state.
                    RecyclerView.Adapter adapter = Audio378327.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmeren.twicebdz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio378327.this.seekBar != null) {
                        // The same position value sets the seek bar progress and the elapsed
                        // label; its unit matches the seek bar maximum that updateControls takes
                        // from getDuration.
                        int position = intent.getIntExtra("com.obmeren.twicebdz.extra.SEEK_POSITION", 0);
                        Audio378327.this.seekBar.setProgress(position);
                        Audio378327.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmeren.twicebdz.extra.NOW_PLAYING_TEXT");
                    // A null or empty text shows the no-track string. A non-empty text is blanked
                    // instead when the service is known to be Stopped and the label already shows
                    // something other than no-track, which matches the Stopped case clearing the
                    // title; for example, with the service stopped and the label reading a track
                    // name, the new text is replaced by "".
                    if (text == null || text.length() == 0) {
                        text = Audio378327.this.getString(R.string.no_track);
                    } else if (!(Audio378327.this.audioService == null || Audio378327.this.audioService.getState() != PlaybackState.Stopped || Audio378327.this.statusText == null || Audio378327.this.statusText.equals(Audio378327.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Audio378327.this.setTrackTitleText(text);
                } else if ("com.obmeren.twicebdz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmeren.twicebdz.broadcast.ERROR".equals(action)) {
                    // A null message leaves the current title in place; a non-null message
                    // replaces it, and the next now-playing text or state change can overwrite it
                    // again.
                    String message = intent.getStringExtra("com.obmeren.twicebdz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio378327.this.setTrackTitleText(message);
                    }
                }
            }
        }
    }

    /**
     * Handles the playlist manager's LOADED, NOT_LOADED, EXPANDED, SAVED and ERROR broadcasts,
     * registered in onStart. Loaded and expanded playlists are read from the manager's static
     * current playlist rather than from the intent.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacePlaylist = false;
            String status;
            if ("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent.getAction())) {
                // replacePlaylist must be decided before the playlist field is overwritten below:
                // it is true when the service has no playlist or holds one that isSameAs the
                // playlist this screen showed before the load.
                if (Audio378327.this.audioService != null && (Audio378327.this.audioService.getPlaylist() == null || Audio378327.this.audioService.getPlaylist().isSameAs(Audio378327.this.playlist))) {
                    replacePlaylist = true;
                }
                // The repeat and shuffle modes come from the stored preferences and overwrite
                // whatever modes the loaded playlist carried, so the user's choice survives a
                // reload.
                RepeatMode repeatMode = Audio378327.this.getRepeatModeSetting();
                ShuffleMode shuffleMode = Audio378327.this.getShuffleModeSetting();
                Playlist playlist = Audio378327_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio378327.this.playlist = playlist;
                    Audio378327.this.playlist.repeatMode = repeatMode;
                    Audio378327.this.playlist.shuffleMode = shuffleMode;
                    // syncServicePlaylist carries the service's current track index over to the
                    // new list before adapter, icons and file are updated.
                    Audio378327.this.syncServicePlaylist(Audio378327.this.playlist);
                    Audio378327.this.refreshTrackList();
                    Audio378327.this.updateRepeatIcon(Audio378327.this.getRepeatModeSetting());
                    Audio378327.this.updateShuffleIcon(Audio378327.this.getShuffleModeSetting());
                    // Only the LOADED path saves here; the EXPAND request that leads to
                    // PLAYLIST_EXPANDED already asks the manager to save after expanding.
                    Audio378327.this.savePlaylist();
                    if (replacePlaylist) {
                        // replacePlaylist can only be true when audioService was non-null at the
                        // check above, so the service is dereferenced without a further test.
                        Audio378327.this.audioService.setPlaylist(Audio378327.this.playlist);
                        Audio378327.this.audioService.retryCount = 0;
                    }
                    Audio378327.this.updateControls();
                    // After a reload while this playlist is paused, the elapsed-time blink is
                    // restarted, because updateControls above leaves the label in its idle form.
                    if (Audio378327.this.audioService != null && Audio378327.this.isPlayingThisPlaylist() && Audio378327.this.audioService.getState() == PlaybackState.Paused && Audio378327.this.timeBlinker != null) {
                        Audio378327.this.timeBlinker.start();
                    }
                }
            } else if ("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                // When no stored playlist could be loaded, the list is rebuilt from the resource
                // arrays through expandPlaylist, which in turn answers with PLAYLIST_EXPANDED or
                // ERROR.
                Audio378327.this.expandPlaylist();
            } else if ("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
                // The same test as in the LOADED case, computed before the playlist field is
                // replaced.
                replacePlaylist = Audio378327.this.audioService != null && (Audio378327.this.audioService.getPlaylist() == null || Audio378327.this.audioService.getPlaylist().isSameAs(Audio378327.this.playlist));
                RepeatMode repeatMode = Audio378327.this.getRepeatModeSetting();
                ShuffleMode shuffleMode = Audio378327.this.getShuffleModeSetting();
                Playlist playlist = Audio378327_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio378327.this.playlist = playlist;
                    Audio378327.this.playlist.repeatMode = repeatMode;
                    Audio378327.this.playlist.shuffleMode = shuffleMode;
                    Audio378327.this.syncServicePlaylist(Audio378327.this.playlist);
                    Audio378327.this.refreshTrackList();
                    Audio378327.this.updateRepeatIcon(Audio378327.this.getRepeatModeSetting());
                    Audio378327.this.updateShuffleIcon(Audio378327.this.getShuffleModeSetting());
                    if (replacePlaylist) {
                        Audio378327.this.audioService.setPlaylist(Audio378327.this.playlist);
                        Audio378327.this.audioService.retryCount = 0;
                    }
                }
                // The refresh spinner is collapsed once expansion finishes, even when the manager
                // returned no playlist.
                Audio378327.this.hideRefreshAction();
            } else if ("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent.getAction())) {
            } else {
                // Only ERROR_EXPANDING changes the screen, by collapsing the refresh spinner that
                // expandPlaylist showed; saving and loading errors return without any visible
                // change. A missing STATUS extra skips the switch, while an unknown status name
                // makes valueOf throw.
                if ("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.ERROR".equals(intent.getAction())) {
                    status = intent.getStringExtra("com.obmeren.twicebdz.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio378327.this.hideRefreshAction();
                                return;
                            default:
                                return;
                        }
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.obmeren.twicebdz.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * Background pass over the playlist that reconciles cache records with the files on disk and
     * with what the audio service is playing, returning whether any record changed. The activity
     * field must be set before execute, as cacheServiceConnection does; onStop cancels the task.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio378327 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
            // doInBackground always returns a non-null Boolean, so unboxing is safe here; a
            // cancelled task or a pass with no change leaves the list as it is.
            if (!isCancelled() && result.booleanValue() && this.activity.recyclerView != null) {
                RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Without a playlist or a bound cache service the result stays false and nothing is
            // redrawn.
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                int count;
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadPlaylist = CacheSettings.isAutoDownloadEnabled();
                boolean changed;
                if (this.activity.audioService != null) {
                    // currentTrack is the service's current item only when the service holds this
                    // playlist; otherwise AudioItem.empty() stands in for it, and isMyPlaylist
                    // keeps the current-track branches below from running.
                    boolean isMyPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isMyPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each track, so the cancel(true) from onStop
                    // ends the pass between tracks rather than mid-update.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        CacheState cacheState;
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            // The track's uri is the cache key; only tracks that already have a
                            // cache record are reconciled in the block below.
                            String cacheKey = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (this.activity.audioCacheService.hasFile(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.available) {
                                    // A cached file counts as present only when caching is
                                    // enabled, the record names a non-empty file, and that file
                                    // exists under the cache service's path; here result is used
                                    // as a scratch flag and is replaced by changed after the loop.
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
                                    // A record marked available whose file is gone is marked
                                    // unavailable; for example, turning caching off in settings
                                    // makes every available record fail the test above and become
                                    // unavailable on the next pass.
                                    if (!result) {
                                        this.activity.audioCacheService.setAvailable(cacheKey, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
                                    if (result) {
                                        this.activity.audioCacheService.setAvailable(cacheKey, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                cacheState = cacheItem.state;
                                // With playlist auto-download enabled, queued tracks are started
                                // here; non-downloadable tracks and live streams are left queued.
                                if (autoDownloadPlaylist && cacheState == CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isMyPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // This runs whether or not the track had a cache record: the current
                            // track's status follows the service, streaming or playing while it
                            // plays and paused while paused, and is left unchanged when the
                            // service is stopped.
                            if (isMyPlaylist && isCurrentTrack) {
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheState.STREAMING);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (this.activity.audioService.isPaused()) {
                                    this.activity.audioCacheService.setStatus(cacheKey, CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                    // The scratch value from the file checks is discarded; the task reports only
                    // whether any record changed.
                    result = changed;
                } else {
                    // Without an audio service the roles swap: changed is the scratch file-present
                    // flag and result records whether any cache record was updated.
                    count = this.activity.playlist.size();
                    result = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String cacheKey = track.uri;
                            if (this.activity.audioCacheService.hasFile(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.available) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        changed = false;
                                    } else {
                                        changed = true;
                                    }
                                    if (!changed) {
                                        this.activity.audioCacheService.setAvailable(cacheKey, false);
                                        result = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        changed = false;
                                    } else {
                                        changed = true;
                                    }
                                    if (changed) {
                                        this.activity.audioCacheService.setAvailable(cacheKey, true);
                                    } else {
                                        this.activity.audioCacheService.setStatus(cacheKey, CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            // The boolean is boxed because AsyncTask here is raw-typed and returns Object;
            // onPostExecute casts it back.
            return new Boolean(result);
        }
    }

    /**
     * The trackInfo fields hold the text shown in dialog 2. showTrackInfo and
     * AssetInfoErrorRunnable fill them, onPrepareDialog copies them into the views, and
     * onSaveInstanceState and onCreate carry them across recreation so the dialog can be rebuilt.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoDescription;
    /**
     * Vertical scroll offset of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied by onPrepareDialog after layout.
     */
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoYear;

    /**
     * Metadata listener for live-stream items. A message rather than metadata records the stream's
     * uri as lastFailedUrl, so the next info request for that uri skips fetching and shows basic
     * info directly.
     */
    class HtmlInfoCallback implements MetadataListener {
        private final AudioItem item;

        HtmlInfoCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        public void onShowMessage(String message) {
            // With this uri stored, isNewUrl returns false for it, and onPrepareDialog goes
            // straight to showTrackInfo with empty metadata instead of starting another
            // HtmlMetadataTask.
            Audio378327.this.lastFailedUrl = this.item.uri;
            Audio378327.this.showTrackInfo(this.item, TrackMetadata.empty());
        }

        public void onShowMetadata(TrackMetadata metadata) {
            Audio378327.this.showTrackInfo(this.item, metadata);
        }

        public void onRetry() {
        }

        /**
         * Clearing both fields marks the request finished, so onSaveInstanceState no longer saves
         * the item as in flight and onDestroy has no task to cancel.
         */
        public void onDone() {
            Audio378327.this.currentTask = null;
            Audio378327.this.pendingItem = null;
        }
    }

    /**
     * Metadata listener for asset and non-live items. Unlike the live-stream listener, a message
     * does not record the uri as failed, so every later request for the item fetches again.
     */
    class StreamInfoCallback implements MetadataListener {
        private final AudioItem item;

        StreamInfoCallback(AudioItem audioItem) {
            this.item = audioItem;
        }

        public void onShowMessage(String message) {
            Audio378327.this.showTrackInfo(this.item, TrackMetadata.empty());
        }

        public void onShowMetadata(TrackMetadata metadata) {
            Audio378327.this.showTrackInfo(this.item, metadata);
        }

        public void onRetry() {
        }

        public void onDone() {
            Audio378327.this.currentTask = null;
            Audio378327.this.pendingItem = null;
        }
    }

    /**
     * Posted when a track's asset file cannot be opened; it replaces the progress dialog with the
     * info dialog showing only the item's title and description, all other sections blank.
     */
    class AssetInfoErrorRunnable implements Runnable {
        private final AudioItem item;

        AssetInfoErrorRunnable(AudioItem audioItem) {
            this.item = audioItem;
        }

        @Override
        public void run() {
            // An IllegalArgumentException from the dialog calls is caught and dropped, which
            // leaves the info dialog unshown.
            try {
                Audio378327.this.removeDialog(3);
                Audio378327.this.trackInfoTitle = this.item.title;
                Audio378327.this.trackInfoAlbum = "";
                Audio378327.this.trackInfoArtist = "";
                Audio378327.this.trackInfoYear = "";
                Audio378327.this.trackInfoShoutcast = "";
                Audio378327.this.trackInfoDescription = this.item.description;
                Audio378327.this.trackInfoScrollY = 0;
                Audio378327.this.showingTrackInfo = true;
                Audio378327.this.showDialog(2);
            } catch (IllegalArgumentException e) {
            }
        }
    }

    /**
     * Posted by onPrepareDialog when the progress dialog is prepared with no pending item; posting
     * to the handler makes the removal run after the current showDialog call has returned.
     */
    class DismissProgressRunnable implements Runnable {
        DismissProgressRunnable() {
        }

        @Override
        public void run() {
            Audio378327.this.removeDialog(3);
        }
    }

    private static boolean enabledByDefault = true;
    /**
     * Shared resolver used by isParentReachable to decide whether the parent screen can be
     * reached.
     */
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    /**
     * -1 until onCreate resolves the app name resource; the share actions use it for their
     * fallback text.
     */
    int appNameResId = -1;
    /**
     * pendingRequestCode holds the sound type waiting on a permission, 1 ringtone, 2 notification,
     * 3 alarm, and pendingTrackIndex the playlist row; both are -1 when nothing is pending and are
     * always reset together.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    /**
     * Replaced in onStart with the value stored in PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    /**
     * Overwritten by applyColorTheme whenever it resolves a color from its argument or the toolbar
     * theme; tintColor is then derived from it.
     */
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    /**
     * Mirrors the last text passed to setTrackTitleText, even when the title view is missing;
     * several checks compare it with the no-track string, and it is saved and restored with the
     * instance state.
     */
    private String statusText;
    /**
     * The title and time views are looked up lazily and cached; onStop and playTrackAt null the
     * title view so the next update finds it again.
     */
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    /**
     * Set when the refresh spinner is requested before the menu item exists; onCreateOptionsMenu
     * replays the request and showRefreshAction clears it once the item is expanded.
     */
    private boolean progressWhenReady;
    /**
     * When false, onCreateOptionsMenu removes the refresh item; onCreate sets it for expandable
     * playlists and the instance state preserves it.
     */
    private boolean refreshNeeded;
    /**
     * Whether the playlist is filled by the manager service from resources; it decides loading in
     * onCreate, reloading in onRestart and saving in onStop.
     */
    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * True between bindService and unbinding, so onStart does not bind a second time while a
     * connection is still pending.
     */
    private boolean serviceBinding = false;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;
    private boolean cacheServiceBound;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    /**
     * True while the info dialog should be shown; it is cleared when the dialog is dismissed with
     * OK or cancelled, and onPrepareDialog leaves the dialog empty when it is false.
     */
    boolean showingTrackInfo;
    private View trackInfoView;
    /**
     * The track whose info is being fetched; non-null means a request is in flight, and it is
     * saved as GettingTrackInfo so a recreated activity can resume the request.
     */
    AudioItem pendingItem;
    /**
     * The running metadata task, kept so that cancelling the progress dialog or destroying the
     * activity can cancel it.
     */
    MetadataTask currentTask;
    /**
     * Volatile, so a write from whichever thread runs the metadata callback is seen by the UI
     * thread that reads it in isNewUrl.
     */
    volatile String lastFailedUrl;
    /**
     * When true, the first track is started once the service binds or the list refreshes; onCreate
     * resets it to false.
     */
    private boolean pendingPlaylistRefresh;
    private boolean timeBlinkOn = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it, such as
     * showTrackInfo's dialog work, run on the UI thread.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Row to start playing from the AutoPlayTrack intent extra, -1 for none; it is consumed once,
     * either when the service connects or when refreshTrackList runs with the service bound.
     */
    private int autoPlayTrack = -1;
    private int toolbarColor;
    /**
     * Connection to the audio service. Binding happens in onStart or in playTrackAt, and unbinding
     * in onStop.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The service object is unwrapped from the binder's serviceRef.
            Audio378327.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio378327.this.serviceBound = true;
            Audio378327.this.updateControls();
            if (Audio378327.this.audioService != null && Audio378327.this.isPlayingThisPlaylist() && Audio378327.this.audioService.getState() == PlaybackState.Paused && Audio378327.this.timeBlinker != null) {
                Audio378327.this.timeBlinker.start();
            }
            // If the service has no playlist or an empty one, it receives this screen's playlist
            // without auto-play. If it already holds the same playlist, this screen adopts the
            // service's instance, so both share one current index and playback state.
            if (!(Audio378327.this.playlist == null || Audio378327.this.audioService == null)) {
                Playlist servicePlaylist = Audio378327.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio378327.this.audioService.setPlaylist(Audio378327.this.playlist);
                    Audio378327.this.audioService.retryCount = 0;
                    Audio378327.this.audioService.setPlayWhenReady(false);
                } else if (Audio378327.this.playlist.isSameAs(servicePlaylist)) {
                    // From here on the playlist field and the adapter refer to the service's own
                    // object, so index changes made by the service show in this screen without
                    // copying.
                    Audio378327.this.playlist = servicePlaylist;
                    Audio378327.this.audioService.retryCount = 0;
                    Audio378327.this.audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio378327.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // autoPlayTrack takes precedence over a pending refresh, and both flags are
                // cleared so a later rebind does not start playback again.
                if (Audio378327.this.autoPlayTrack >= 0) {
                    Audio378327.this.playTrackAt(Audio378327.this.autoPlayTrack);
                    Audio378327.this.autoPlayTrack = -1;
                    Audio378327.this.pendingPlaylistRefresh = false;
                } else if (Audio378327.this.pendingPlaylistRefresh) {
                    Audio378327.this.playTrackAt(0);
                    Audio378327.this.pendingPlaylistRefresh = false;
                }
            }
            // The icons are refreshed from the stored preferences rather than from the service's
            // modes.
            Audio378327.this.updateShuffleIcon(Audio378327.this.getShuffleModeSetting());
            Audio378327.this.updateRepeatIcon(Audio378327.this.getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the bound flag is cleared; the service reference stays, and onStart rebinds
            // because serviceBound is false.
            Audio378327.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            // The cache service is configured with its active and preload files before the sync
            // task starts.
            Audio378327.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio378327.this.cacheServiceBound = true;
            Audio378327.this.audioCacheService.setActiveFile("audio_cache.dat");
            Audio378327.this.audioCacheService.preloadFile("Audio378327_cache.dat");
            // A fresh CacheSyncTask is started on every connection; its activity field is set
            // before execute, as doInBackground requires.
            Audio378327.this.cacheSyncTask = new CacheSyncTask();
            Audio378327.this.cacheSyncTask.activity = Audio378327.this;
            Audio378327.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio378327.this.cacheServiceBound = false;
            // The pending cache helper is dropped along with the connection.
            Audio378327.this.pendingCacheHelper = null;
        }
    };
    private LocalBroadcastManager broadcastManager;
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private CacheSyncTask cacheSyncTask;
    private AudioCacheService audioCacheService;
    private CacheController pendingCacheHelper;
    private boolean serviceBound = false;
    // toggles the elapsed-time label on each tick while paused
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Toggles between visible and invisible. Invisible keeps the label's space, so
            // the controls do not shift.
            if (Audio378327.this.timeCurrentView != null) {
                Audio378327.this.timeCurrentView.setVisibility(Audio378327.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio378327.this.timeBlinkOn = !Audio378327.this.timeBlinkOn;
            }
        }
    });
    /**
     * Moves the seek bar and elapsed label once a second while the service is playing. It is
     * posted on the seek bar, so it runs on the UI thread, and a pause or stop ends the chain
     * until updateControls posts it again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio378327.this.audioService == null) {
                return;
            }
            if (Audio378327.this.seekBar != null) {
                int time = Audio378327.this.audioService.getPosition();
                // getPosition returns -1 when no position is known; the bar is set to -1, which
                // ProgressBar clamps to its minimum, and the label shows 0:00.
                if (time != -1) {
                    Audio378327.this.seekBar.setProgress(time);
                    Audio378327.this.setCurrentTimeText(TimeFormat.format(time));
                } else {
                    Audio378327.this.seekBar.setProgress(time);
                    Audio378327.this.setCurrentTimeText("0:00");
                }
                // Each run schedules the next only while the service reports playing; if the seek
                // bar is null nothing is rescheduled.
                if (Audio378327.this.audioService.isPlaying()) {
                    Audio378327.this.seekBar.postDelayed(Audio378327.this.progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * Builds the share text for a track. With a title, present album, artist and genre follow in
     * parentheses in that order, and a URL is appended after a space when the item has one. For
     * example, title "Song", no album, artist "Band", genre "Rock" and no URL gives "Song (Band,
     * Rock)" inside the listening_to string.
     */
    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                // Without a title the raw uri is used, or an empty string when there is none, and
                // the parenthetical and URL steps are skipped.
                title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
                // Fields are joined with ", " so that no leading or trailing comma appears
                // whatever combination is present; with only a genre the result is "Song (Rock)".
                if (hasAlbum || hasArtist || hasGenre) {
                    title = title + " (";
                    if (hasAlbum) {
                        title = title + album;
                        if (hasArtist) {
                            title = title + ", " + artist;
                            if (hasGenre) {
                                title = title + ", " + genre;
                            }
                        } else if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (hasArtist) {
                        title = title + artist;
                        if (hasGenre) {
                            title = title + ", " + genre;
                        }
                    } else if (hasGenre) {
                        title = title + genre;
                    }
                    title = title + ")";
                }
                if (item.hasUrl()) {
                    if (title.length() > 0) {
                        title = title + " ";
                    }
                    title = title + item.uri;
                }
            }
        }
        // A null item still yields the listening_to string, formatted with an empty title.
        return getString(R.string.listening_to, title);
    }

    /**
     * Sets a track as a ringtone, notification or alarm sound once external storage may be
     * written. The pending fields are stored first because the permission callbacks and the
     * rationale dialog read them after this method returns.
     */
    private void setAsSoundWithPermission(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, a dialog explains the request first; otherwise
            // the permission is requested at once with the sound type as request code, which
            // onRequestPermissionsResult maps back to the sound kind.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The positive button asks for the permission. The negative one, any other
                        // button or a cancel drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio378327.this.pendingRequestCode = -1;
                                Audio378327.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is the pending sound type, so a grant resumes
                                // the same kind of sound in onRequestPermissionsResult.
                                ActivityCompat.requestPermissions(Audio378327.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio378327.this.pendingRequestCode);
                                return;
                            default:
                                Audio378327.this.pendingRequestCode = -1;
                                Audio378327.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio378327.this.pendingRequestCode = -1;
                        Audio378327.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
        // Permission already granted: the type maps to the RingtoneManager constant and the sound
        // is set at once; a type outside 1 to 3 does nothing, and the pending fields are cleared
        // either way.
        switch (type) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing the longest age
     * in milliseconds it may have; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver. Callers pass 86,400,000 ms, which is 24 hours,
     * or 0.
     */
    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378327.PlaylistManager.action.LOAD", null, this, Audio378327_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378327_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    /**
     * May be called from a metadata task's callback. The task fields are cleared at once, while
     * all dialog and field work is posted to the main-thread handler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio378327.this.removeDialog(3);
                    String description = "";
                    // Metadata that is null or the same reference as TrackMetadata.empty() gives a
                    // title-only dialog with an empty stream section.
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio378327.this.trackInfoTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty stream title is placed under the item title after a blank
                        // line; for example, item "Radio" and stream title "Live Set" give
                        // "Radio", an empty line, then "Live Set".
                        if (metadata.getStreamTitle().length() > 0) {
                            Audio378327.this.trackInfoTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            Audio378327.this.trackInfoTitle = item.title;
                        }
                        // The stream section lists, one per line, the online or offline status
                        // from the status field, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate, each formatted through its
                        // string resource.
                        description = Audio378327.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio378327.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator + Audio378327.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator + Audio378327.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator + Audio378327.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    Audio378327.this.trackInfoShoutcast = description;
                    Audio378327.this.trackInfoArtist = "";
                    Audio378327.this.trackInfoAlbum = "";
                    Audio378327.this.trackInfoYear = "";
                    Audio378327.this.trackInfoDescription = item.description;
                    Audio378327.this.trackInfoScrollY = 0;
                    Audio378327.this.showingTrackInfo = true;
                    Audio378327.this.showDialog(2);
                    Audio378327.this.isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * SEQUENTIAL resets the shuffle drawable and tints it with the secondary tint color; SHUFFLE
     * keeps the current drawable and tints it with the primary color, so the on state stands out.
     */
    private void updateShuffleIcon(ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int defaultColor;
            switch (mode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    defaultColor = this.tintColor;
                    break;
                case SHUFFLE:
                    defaultColor = this.primaryColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(this.tintColor, Mode.SRC_IN);
                    return;
            }
            shuffleIndicator.setColorFilter(defaultColor, Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's playlist and to the service's playlist, then updates the
     * icon, stores the mode under PLAYLIST_MODE and shows the message, if any. Switching to
     * SHUFFLE reorders both lists, while SEQUENTIAL only changes the mode field.
     */
    private void setShuffleMode(ShuffleMode mode, String message) {
        boolean setForPlaylist;
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist = this.audioService != null ? this.audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service's list is shuffled only when its order differs from the local list just
            // shuffled above, which is skipped when, for example, both fields refer to one
            // Playlist object and it must not be shuffled twice.
            if (mode == ShuffleMode.SHUFFLE) {
                if (this.playlist != null) {
                    setForPlaylist = !servicePlaylist.hasSameOrder(this.playlist);
                } else {
                    setForPlaylist = true;
                }
                if (setForPlaylist) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor ed = prefs.edit();
            if (ed != null) {
                // getShuffleModeSetting reads this key back; commit writes synchronously, so a
                // read right after sees the new mode.
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon with the tint color, ONE_TRACK the repeat-one icon with the
     * primary color, and ALL_TRACKS the plain icon with the primary color, so both active modes
     * stand out from OFF.
     */
    private void updateRepeatIcon(RepeatMode mode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int defaultColor;
            switch (mode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    defaultColor = this.tintColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    defaultColor = this.primaryColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    defaultColor = this.primaryColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(this.tintColor, Mode.SRC_IN);
                    return;
            }
            repeatIndicator.setColorFilter(defaultColor, Mode.SRC_IN);
        }
    }

    /**
     * Applies the repeat mode to the service and to this screen's playlist, then updates the icon,
     * stores the mode under REPEAT_MODE for getRepeatModeSetting and shows the message if it is
     * non-empty.
     */
    private void setRepeatMode(RepeatMode mode, String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        updateRepeatIcon(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The same click listener is used for both buttons, which tell themselves apart by the which
     * argument; back or an outside touch goes to the cancel listener.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when force is true and the service holds this playlist; otherwise shows
     * play. Uses GONE so only one button takes the slot.
     */
    private void updatePlayPauseButtons(boolean force) {
        boolean validState = force && isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (validState) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (validState) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A null url counts as not new, so a live-stream item without a uri goes straight to
     * showTrackInfo with empty metadata.
     */
    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    /**
     * On Android versions where apps must be granted write-settings access, this dialog leads to
     * the system screen for this package, opened with request code 50; onActivityResult then
     * resumes with the storage permission step for the stored type and row.
     */
    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio378327.this.pendingRequestCode = -1;
                        Audio378327.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmeren.twicebdz"));
                        Audio378327.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio378327.this.pendingRequestCode = -1;
                        Audio378327.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio378327.this.pendingRequestCode = -1;
                Audio378327.this.pendingTrackIndex = -1;
            }
        });
    }

    // brings the service's playlist in line with a freshly loaded one, keeping the current track
    private void syncServicePlaylist(Playlist playlist) {
        // Nothing happens when the service is unbound or the new list is null; when the service
        // has no playlist, the new one is simply handed over.
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                // When the service's list neither matches this screen's list nor isSameAs the new
                // one, it belongs to another playlist and the service is left alone. Otherwise the
                // current index is carried over, unless the lists match, in which case that step
                // is skipped.
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
                    // The service's index is trusted only if it still points at the service's
                    // current item; otherwise the item is looked up in the new list by object and
                    // then by uri. For example, if the playing track moved from row 3 to row 5 in
                    // the reloaded list, indexOf finds 5.
                    if (position == -1 || !AudioItem.areSame(servicePlaylist.getItem(position), this.audioService.getCurrentItem())) {
                        AudioItem currentTrack = this.audioService.getCurrentItem();
                        if (currentTrack != null) {
                            position = playlist.indexOf(currentTrack);
                            if (position == -1) {
                                position = playlist.indexOf(currentTrack.uri);
                            }
                        } else {
                            position = -1;
                        }
                    }
                    // An index of -1 or one out of range for the new list leaves the new list's
                    // own current index unchanged.
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                // The playback state is copied so the new list reports the same state as the
                // service before it is handed over.
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // One Toast is created lazily and reused, so a new message replaces the text of the
            // one on screen instead of queueing behind it.
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * Resolves the primary color from the argument, or from the toolbar theme's primary text color
     * when the argument is -1, derives the secondary tint from it, and tints the transport
     * buttons, time labels and title with the primary color and the mode indicators with the tint.
     */
    private void applyColorTheme(int primaryColor) {
        // If the theme has no toolbar_theme attribute, -1 leaves primaryColor at its previous
        // value.
        if (primaryColor == -1) {
            int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (popupTheme != 0) {
                this.primaryColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, popupTheme));
            }
        } else {
            this.primaryColor = primaryColor;
        }
        this.tintColor = this.primaryColor;
        int popupTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (popupTheme != 0) {
            this.tintColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, popupTheme), this.primaryColor);
        }
        ImageView view = (ImageView) findViewById(R.id.play);
        if (view != null) {
            view.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.pause);
        if (view != null) {
            view.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
        view = (ImageView) findViewById(R.id.prev);
        if (view != null) {
            view.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.next);
        if (view != null) {
            view.setColorFilter(this.primaryColor, Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_shuffle);
        if (view != null) {
            view.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        view = (ImageView) findViewById(R.id.indicator_repeat);
        if (view != null) {
            view.setColorFilter(this.tintColor, Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.primaryColor);
        }
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists, that the row is
     * valid, that the track is not a live stream and, for ringtones, that the device has
     * telephony; then it starts SetRingtoneService with the item, playlist folder and
     * RingtoneManager type. Each failed check shows a long toast naming the reason.
     */
    private void setAsSound(int position, int type) {
        final String storageState = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(storageState)) {
            AudioItem item;
            if (this.playlist != null) {
                if (this.playlist.isValidIndex(position)) {
                    item = this.playlist.getItem(position);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService() || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String totalTimeText) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(totalTimeText);
        }
    }

    /**
     * Starts playback of the given row: it moves this playlist's index, hands the playlist to the
     * service and sends the play action with the row index. The item comes from the adapter, which
     * must hold the same playlist; when no item or no service is available, only the index moves.
     */
    private void playTrackAt(int index) {
        AudioItem item = null;
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.retryCount = 0;
            // Play-when-ready is turned off because the explicit play intent below starts the
            // track.
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", index);
            startService(intent);
            // The title view is dropped so the next title update looks it up again.
            this.trackTitleView = null;
            // An unbound service is bound with the same intent, and onServiceConnected then
            // refreshes the controls; a bound one refreshes them at once.
            if (!this.serviceBound) {
                this.serviceBinding = true;
                bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    private void setCurrentTimeText(String currentTimeText) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(currentTimeText);
        }
    }

    /**
     * Always returns "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException, so callers must pass only the ringtone, notification or alarm
     * constants.
     */
    private String getSoundTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    private void setTrackTitleText(String trackTitleText) {
        this.statusText = trackTitleText;
        if (this.trackTitleView == null) {
            this.trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.trackTitleView != null) {
            this.trackTitleView.setText(trackTitleText);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as the RecyclerView's NO_POSITION, are ignored.
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio378327_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return helper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 50 comes only from the write-settings screen opened by
        // requestWriteSettingsPermission. If access was granted and a request is pending, it
        // continues to the storage permission step; if not, the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingTrackIndex != -1) {
                    setAsSoundWithPermission(this.pendingRequestCode, this.pendingTrackIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Prev and next go to the service only while it holds this playlist; otherwise they only
        // move this playlist's selection and redraw the rows, and without a playlist a toast
        // reports it.
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                // Play starts at this playlist's current index, or at row 0 when there is no
                // playlist, after handing the playlist to the service.
                intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                startService(intent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (this.audioService != null) {
                startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getPreviousAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.previous();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                return;
            }
            if (this.playlist != null) {
                this.playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else if (id == R.id.indicator_shuffle) {
            // The toggle reads the stored setting rather than the playlist, so the icon, the menu
            // and this button agree on the current mode.
            if (getShuffleModeSetting() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
            // Each tap cycles the repeat mode OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a
            // toast for the new mode.
            switch (getRepeatModeSetting()) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Each menu entry carries the action as its group id and the playlist row as its item id,
     * which lets onContextItemSelected recover both. The track-info entry needs a non-null track,
     * and the download entries are added only for downloadable tracks that are not live streams.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (this.playlist != null && this.playlist.isValidIndex(position)) {
            AudioItem track = this.playlist.getItem(position);
            if (track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only on devices with telephony, matching the check in
            // setAsSound.
            if (this.showRingtoneAction && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.showNotificationAction) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.showAlarmAction) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.showShareAction) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
            if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = false;
        // The item id is the playlist row set when the menu was built; an id of -1 goes straight
        // to the superclass.
        int position = item.getItemId();
        if (position != -1) {
            AudioItem track;
            int group = item.getGroupId();
            Intent intent = null;
            switch (group) {
                case 1:
                    // The event counts as handled even when the action is turned off, so a
                    // disabled sound entry is consumed without effect.
                    handled = true;
                    if (this.showRingtoneAction) {
                        // If settings may be written already, the storage permission step follows
                        // at once; otherwise the write-settings screen comes first and
                        // onActivityResult resumes the request.
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(1, position);
                            break;
                        }
                        requestWriteSettingsPermission(1, position);
                    }
                    break;
                case 2:
                    handled = true;
                    if (this.showNotificationAction) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(2, position);
                            break;
                        }
                        requestWriteSettingsPermission(2, position);
                    }
                    break;
                case 3:
                    handled = true;
                    if (this.showAlarmAction) {
                        if (canWriteSettings()) {
                            setAsSoundWithPermission(3, position);
                            break;
                        }
                        requestWriteSettingsPermission(3, position);
                    }
                    break;
                case 4:
                    handled = true;
                    if (this.showShareAction) {
                        if (this.playlist != null) {
                            track = this.playlist.getItem(position);
                            if (track != null) {
                                String description = describeTrack(track);
                                // A track whose description comes out empty is shared as listening
                                // to the app's name instead.
                                if (description.length() == 0) {
                                    description = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                                }
                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, description);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            break;
                        }
                    }
                    break;
                case 6:
                    handled = true;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null) {
                            track.type.isLiveStream();
                            // pendingItem must be set before showDialog(3), because
                            // onPrepareDialog reads it to choose and start the metadata task.
                            this.pendingItem = track;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                // Download and play: a play intent for this row is wrapped in a PendingIntent and
                // given to the cache service, which can fire it once the download completes. The
                // intent carries the playlist id, the manager's action prefix, the title and a
                // PendingIntent that reloads the saved playlist.
                case 11:
                    handled = true;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Each PendingIntent gets its own request code from IdGenerator, so
                            // separate requests are kept apart rather than matched to an existing
                            // PendingIntent.
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            intent = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", position);
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_MANAGER_PREFIX", Audio378327_PlaylistManager.getActionPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.obmeren.twicebdz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio378327_PlaylistManager.createLoadIntent(this, "Audio378327_playlist.json");
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    // With the cache service unbound, the same download-and-play
                                    // request is sent to it as a started-service intent instead of
                                    // a direct call.
                                    intent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.example.twicebdz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                // Without a PendingIntent the user is told the service could not
                                // be started and the event is consumed at once.
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    handled = true;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            // Plain download: a direct call when the cache service is bound,
                            // otherwise a started-service intent with autoplay off.
                            if (this.audioCacheService != null) {
                                this.audioCacheService.downloadFile(track.uri);
                            } else {
                                intent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                intent.putExtra("com.example.twicebdz.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    break;
                case 13:
                    handled = true;
                    // Cancelling needs the bound cache service; without it the entry is consumed
                    // without effect.
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            break;
                        }
                    }
                    break;
                // Groups 14 and 15 both start the row, like a row click.
                case 14:
                case 15:
                    handled = true;
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
                // Pause is sent only when the service holds this playlist and the row is its
                // current one; on any other row the event is consumed without effect.
                case 16:
                    handled = true;
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playingThisPlaylist) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            intent = new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                case 17:
                    handled = true;
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playingThisPlaylist) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            intent = new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass());
                            startService(intent);
                            break;
                        }
                    }
                    break;
                // Resets a track's saved position: the current track of this playlist is also
                // sought to 0 in the service, and the cache service record is reset whenever that
                // service is bound. The list is redrawn only if something was reset.
                case 18:
                    handled = true;
                    if (!(this.audioService == null || this.playlist == null)) {
                        boolean positionReset = false;
                        boolean playingThisPlaylist = this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(position);
                        if (playingThisPlaylist) {
                            this.audioService.retryCount = 0;
                            this.audioService.setPlayWhenReady(false);
                            this.audioService.seekTo(0);
                            if (this.audioCacheService != null) {
                                this.audioCacheService.resetPosition(this.playlist.getEntry(position), 0);
                            }
                            positionReset = true;
                        } else if (this.audioCacheService != null) {
                            this.audioCacheService.resetPosition(this.playlist.getEntry(position), 0);
                            positionReset = true;
                        }
                        if (positionReset) {
                            RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                                break;
                            }
                        }
                    }
                    break;
                // Deletes the cached file, directly when the cache service is bound and through a
                // DELETE intent otherwise.
                case 19:
                    handled = true;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null) {
                            if (this.audioCacheService != null) {
                                this.audioCacheService.deleteCachedFile(track.uri);
                            } else {
                                intent = new Intent("com.example.twicebdz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                startService(intent);
                            }
                            break;
                        }
                    }
                    break;
            }
            // Every group matched above sets handled, so only unknown groups reach the superclass.
            if (!handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Inflates the music controls, wires the buttons, restores the instance state, then picks the
     * playlist source: the manager service for expandable playlists, or a list built at once from
     * the resource arrays. Service binding and receivers are left to onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio378327_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated layout keeps its own root id, which onToolbarSwatchReady
            // later uses to find the controls bar.
            stub.setInflatedId(View.NO_ID);
            View v = stub.inflate();
            if (v == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        ImageButton temp = (ImageButton) findViewById(R.id.prev);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.next);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        temp = (ImageButton) findViewById(R.id.indicator_repeat);
        if (temp != null) {
            temp.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView that adapter changes do not change its own size,
        // so it can skip relayout of itself on updates.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoredShowingState = false;
        if (savedInstanceState != null) {
            // The restore reads back exactly the keys written in onSaveInstanceState, including
            // the LastBad7Html key for lastFailedUrl.
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingState = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored in-flight info request counts as showing info, which later makes the
            // playlist load request use a maximum age of 0.
            if (this.pendingItem != null) {
                restoredShowingState = true;
            }
            this.trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                // The title is put back right away so it does not flash the no-track text before
                // updateControls runs.
                setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // The AutoPlayTrack extra picks a row to start once the playlist and service are
            // ready; -1 means none.
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        // While the manager service is still working, no new load is started; a fresh start only
        // computes expandability, and the refresh spinner is shown if the manager is expanding.
        if (Audio378327_PlaylistManager.isBusyLoading(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio378327_track_types, R.array.Audio378327_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio378327_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            // When the manager is idle, an expandable playlist is loaded from the saved file, with
            // a maximum age of 0 ms when track info is being shown and 86,400,000 ms, 24 hours,
            // otherwise.
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio378327_track_types, R.array.Audio378327_track_files);
            if (this.playlistExpandable) {
                long maxAge;
                this.refreshNeeded = true;
                if (this.showingTrackInfo || restoredShowingState) {
                    maxAge = 0;
                } else {
                    maxAge = 86400000;
                }
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built synchronously from the resource arrays with
                // the stored modes and this class as owner, so no manager broadcast is needed
                // before the list appears.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio378327/playlist_844708_686881_378327";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio378327_track_files, R.array.Audio378327_track_titles, R.array.Audio378327_track_descriptions, R.array.Audio378327_track_types);
                loaded.loadMode = PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        }
        // Volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        // -1 makes applyColorTheme take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a profile color.
        applyColorTheme(-1);
    }

    /**
     * Dialog 2 is the track-info dialog and dialog 3 the progress dialog shown while metadata is
     * fetched. The info layout is kept in trackInfoView so onPrepareDialog and onSaveInstanceState
     * can reach its views.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio378327.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio378327.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                // Cancelling the progress dialog cancels the running task and clears the pending
                // request, so no info dialog follows; with no task running the cancel only closes
                // the dialog.
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio378327.this.currentTask != null) {
                            Audio378327.this.currentTask.cancel(true);
                            Audio378327.this.currentTask = null;
                            Audio378327.this.pendingItem = null;
                            Audio378327.this.removeDialog(3);
                        }
                    }
                });
                return progress;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item is pinned to the toolbar when sharing is enabled and removed otherwise.
        if (this.showShareMenuItem) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when the playlist may need refreshing; a spinner requested
        // before the menu existed is shown now.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                showRefreshAction();
            }
        } else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // The metadata task is cancelled so its callback does not post dialog work for a destroyed
        // activity; the service reference is dropped as well.
        if (this.currentTask != null) {
            this.currentTask.cancel(true);
            this.currentTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                consumed = true;
                break;
            case R.id.refresh:
                // Refresh first stores the scroll position and playback state, then asks the
                // manager to rebuild the list from resources, which shows the spinner.
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String description = "";
                AudioItem currentItem;
                // When the service has no prepared track, the share text describes this playlist's
                // current item, if there is one; otherwise it uses the now-playing text, ignoring
                // the no-track text, followed by the current item's URL.
                if (this.audioService == null || !this.audioService.isPrepared()) {
                    if (!(this.playlist == null || this.playlist.getCurrentIndex() == -1)) {
                        description = describeTrack(this.playlist.getCurrentItem());
                    }
                } else {
                    String trackTitle = this.audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, trackTitle);
                    }
                    currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasUrl()) {
                        if (description.length() > 0) {
                            description = description + " ";
                        }
                        description = description + currentItem.uri;
                    }
                }
                // An empty description falls back to listening to the app's name, so the share
                // intent never carries empty text.
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                consumed = true;
                break;
            // The shuffle items leave consumed false, so after the mode is set the event is also
            // passed to the superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
                // The repeat items act only when a playlist exists; without one the event goes to
                // the superclass.
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_single:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.repeat_mode_all:
                if (this.playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    consumed = true;
                    break;
                }
                break;
            case R.id.stop:
                if (this.audioService != null) {
                    startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                consumed = true;
                break;
        }
        if (!consumed) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Scroll position, playback state and current track are stored on every pause, so
        // refreshTrackList can restore the scroll position later.
        savePlaybackState();
        this.configChanging = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dlg) {
        super.onPrepareDialog(id, dlg);
        View artistHeading;
        View artistLine;
        TextView temp;
        if (id == 2) {
            // When info is not being shown, the dialog keeps whatever its views held before.
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                temp = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (temp != null) {
                    // An empty or null title shows the no-title string instead.
                    temp.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0 ? this.trackInfoTitle : getString(R.string.track_has_no_title));
                }
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                // Each optional section, artist, album, year, stream details and description,
                // hides its heading, divider and text together when its field is empty, and shows
                // them all when it has text.
                if (this.trackInfoArtist == null || this.trackInfoArtist.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setText(this.trackInfoArtist);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
                artistLine = this.trackInfoView.findViewById(R.id.album_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum == null || this.trackInfoAlbum.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setText(this.trackInfoAlbum);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
                artistLine = this.trackInfoView.findViewById(R.id.year_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear == null || this.trackInfoYear.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setText(this.trackInfoYear);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.shoutcast_heading);
                artistLine = this.trackInfoView.findViewById(R.id.shoutcast_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast == null || this.trackInfoShoutcast.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (temp != null) {
                        temp.setText(this.trackInfoShoutcast);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.description_heading);
                artistLine = this.trackInfoView.findViewById(R.id.description_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription == null || this.trackInfoDescription.length() <= 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (temp != null) {
                        temp.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (temp != null) {
                    temp.setText(this.trackInfoDescription);
                    temp.setVisibility(View.VISIBLE);
                    // The saved scroll offset is applied in a posted runnable, so it runs after
                    // the dialog is laid out and the description has its full height.
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio378327.this.trackInfoScrollY);
                            }
                        });
                        return;
                    }
                    return;
                }
                return;
            }
            return;
        } else if (id != 3) {
            return;
        } else {
            AudioItem item = this.pendingItem;
            // Without a pending item there is nothing to fetch, so the progress dialog is removed
            // after showDialog returns.
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new DismissProgressRunnable());
                    return;
                }
                return;
            } else if (item.type.isLiveStream()) {
                // A live stream is fetched only if its uri is not the last one that failed; a
                // failed uri goes straight to the basic info.
                if (isNewUrl(item.uri)) {
                    this.pendingItem = item;
                    HtmlMetadataTask htmlTask = new HtmlMetadataTask(new HtmlInfoCallback(item));
                    this.currentTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackMetadata.empty());
                return;
            } else {
                this.pendingItem = item;
                StreamInfoCallback metadataListener = new StreamInfoCallback(item);
                // Asset items are opened from the app's assets, prefixed with the playlist folder
                // when it is non-empty; for example, folder "tracks" and uri "a.mp3" open
                // "tracks/a.mp3".
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(metadataListener);
                    this.currentTask = assetTask;
                    try {
                        String name = item.uri;
                        String folder = this.playlist.folder;
                        if (!(folder == null || "".equals(folder))) {
                            name = folder + "/" + name;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        return;
                    } catch (IOException io) {
                        io.printStackTrace();
                        this.currentTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new AssetInfoErrorRunnable(item));
                            return;
                        }
                        return;
                    }
                }
                // Remaining items are fetched from their uri by StreamInfoTask.
                StreamInfoTask streamTask = new StreamInfoTask(metadataListener);
                this.currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The checked items in the shuffle and repeat submenus follow the stored settings, with
        // repeat OFF checked when the stored mode is neither ONE_TRACK nor ALL_TRACKS.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        SubMenu submenu;
        MenuItem selected;
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                selected = submenu.findItem(getShuffleModeSetting() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            submenu = item.getSubMenu();
            if (submenu != null) {
                int selectedId = R.id.repeat_mode_off;
                RepeatMode playlistRepeat = getRepeatModeSetting();
                switch (playlistRepeat) {
                    case ONE_TRACK:
                        selectedId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        selectedId = R.id.repeat_mode_all;
                        break;
                }
                selected = submenu.findItem(selectedId);
                if (selected != null) {
                    selected.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Request codes 1 to 3 are the sound types used by setAsSoundWithPermission; a grant sets
        // the sound for the stored row, and a denial does nothing. Whatever the code, the pending
        // request is cleared afterwards.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        this.pendingRequestCode = -1;
        this.pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // On return to the screen, an expandable playlist is brought up to date from the manager's
        // recorded status: an expanded list is rebuilt, and a saved one is reloaded if it is at
        // most 24 hours old.
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio378327_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the flag again.
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // An in-flight info request is saved, so onCreate can restore it and reopen the progress
        // flow.
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is captured only while the info dialog is showing; otherwise the value
        // already held in the field is not written.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View temp = this.trackInfoView.findViewById(R.id.scrollview);
            if (temp != null) {
                this.trackInfoScrollY = temp.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackInfoTitle);
        outState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        outState.putString("TrackInfoArtist", this.trackInfoArtist);
        outState.putString("TrackInfoYear", this.trackInfoYear);
        outState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        outState.putString("TrackInfoDescription", this.trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        outState.putBoolean("NeedRefreshAction", this.refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        outState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start binds the audio service with a START action unless it is already bound or
        // binding, binds the cache service, and registers the three local receivers. Every
        // receiver is guarded by a null check, so a start without a stop in between does not
        // register one twice.
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.serviceBinding) {
            this.serviceBinding = true;
            Intent intent = new Intent("com.obmeren.twicebdz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!this.cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), this.cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.twicebdz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.setRingtoneReceiver = new SetRingtoneReceiver();
            if (this.setRingtoneReceiver != null) {
                this.broadcastManager.registerReceiver(this.setRingtoneReceiver, filter);
            }
        }
        if (this.playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.twicebdz.Audio378327.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        // The controls are drawn once now in their idle form if the service is not yet bound;
        // onServiceConnected draws them again when it is.
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable playlist is saved on stop unless the manager is already saving.
        if (this.playlistExpandable && !Audio378327_PlaylistManager.isBusySaving(this)) {
            savePlaylist();
        }
        // The sync task is cancelled before the cache service is unbound, so its loop stops
        // between tracks.
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // serviceBinding also triggers the unbind, which covers a bind that was started but not
        // yet connected.
        if (this.serviceBound || this.serviceBinding) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.serviceBinding = false;
        }
        if (this.cacheServiceBound) {
            unbindService(this.cacheServiceConnection);
            this.cacheServiceBound = false;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.setRingtoneReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.setRingtoneReceiver);
            this.setRingtoneReceiver = null;
        }
        if (this.playlistManagerReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.playlistManagerReceiver);
            this.playlistManagerReceiver = null;
        }
        // The cached title view and seek bar are dropped and looked up again after the next start.
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int profileColor) {
        // A primaryColor of -1 means no toolbar color, and the controls bar keeps its background.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        // profileColor may also be -1, in which case applyColorTheme falls back to the toolbar
        // theme's text color.
        applyColorTheme(profileColor);
        // The mode icons were tinted alike; show the current modes again.
        updateShuffleIcon(getShuffleModeSetting());
        updateRepeatIcon(getRepeatModeSetting());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 apps need no runtime grant to write system settings, so this returns
        // true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            // PHONE_TYPE_NONE means no telephony. A missing TelephonyManager counts as having one.
            if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378327.PlaylistManager.action.SAVE", null, this, Audio378327_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378327_playlist.json");
        // The playlist is published through the manager's static current playlist before the SAVE
        // action starts, since the intent carries only the file name.
        Audio378327_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    /**
     * Publishes a new playlist with the path, stored modes and owner class as the manager's
     * current playlist, then asks the manager to fill it from the four resource arrays and save it
     * to the playlist file. The result comes back as PLAYLIST_EXPANDED or ERROR, and the spinner
     * shown here stays until one of them arrives.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378327.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378327_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio378327/playlist_844708_686881_378327";
        expander.loadMode = PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();
        Playlist list = expander.build();
        Audio378327_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378327_track_files);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378327_track_titles);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378327_track_descriptions);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378327_track_types);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378327_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshTrackList() {
        if (this.recyclerView != null) {
            // The adapter is created once with this activity as its click and context-menu
            // listener; later calls only swap in the new playlist.
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio378327));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            // The scroll position saved by savePlaybackState is restored from the activity's own
            // preferences, defaulting to the top.
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
            // Auto-play runs only with the service bound. It starts a track only when the service
            // is stopped, or paused on another playlist, so a track already playing or paused in
            // this list is not interrupted.
            if (this.playlist != null && this.audioService != null) {
                if (this.autoPlayTrack >= 0) {
                    boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrackAt(this.autoPlayTrack);
                    }
                    this.autoPlayTrack = -1;
                } else if (this.pendingPlaylistRefresh) {
                    boolean playingThisList = this.playlist.isSameAs(this.audioService.getPlaylist());
                    if (this.audioService.isStopped() || (this.audioService.isPaused() && !playingThisList)) {
                        playTrackAt(0);
                    }
                } else {
                    return;
                }
                this.pendingPlaylistRefresh = false;
            }
        }
    }

    /**
     * The mode settings live in this named preferences file, apart from the activity-private
     * preferences that hold the scroll position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmeren.twicebdz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * When preferences exist, the stored name or OFF is returned, so the playlist and service
     * fallbacks apply only if getPrefs yields null; a stored name that is not a RepeatMode
     * constant makes valueOf throw.
     */
    private RepeatMode getRepeatModeSetting() {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }
        if (repeatMode != null) {
            return repeatMode;
        }
        if (this.playlist != null) {
            return this.playlist.repeatMode;
        }
        if (this.audioService != null) {
            return this.audioService.getRepeatMode();
        }
        return RepeatMode.OFF;
    }

    /**
     * Same lookup order as the repeat setting, with SEQUENTIAL as default and PLAYLIST_MODE as
     * key.
     */
    private ShuffleMode getShuffleModeSetting() {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }
        if (shuffleMode != null) {
            return shuffleMode;
        }
        if (this.playlist != null) {
            return this.playlist.shuffleMode;
        }
        if (this.audioService != null) {
            return this.audioService.getShuffleMode();
        }
        return ShuffleMode.SEQUENTIAL;
    }

    private void savePlaybackState() {
        if (this.layoutManager != null) {
            // NO_POSITION means no row is fully visible, so 0 is stored instead.
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    // Playback state and current track are stored only when a playlist exists; the
                    // scroll index is stored either way.
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever its playback
     * state; false when either the service or the playlist is missing.
     */
    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null) {
            return false;
        }
        if (this.playlist == null) {
            return false;
        }
        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * If the refresh item does not exist yet, progressWhenReady remembers the request for
     * onCreateOptionsMenu; otherwise the item is expanded at once and the flag cleared.
     */
    private void showRefreshAction() {
        this.progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
    }

    /**
     * The flag is cleared even when there is no menu item, so a later onCreateOptionsMenu does not
     * show a stale spinner.
     */
    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Redraws every control from the service. When the service is missing or holds another
     * playlist, the controls are reset to their idle form; otherwise duration, title, position and
     * total time are read, progress updates are scheduled while playing, and the seek listener is
     * attached.
     */
    private void updateControls() {
        // The seek bar is looked up on every call rather than cached, since onStop clears the
        // field.
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService == null || !isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(false);
                this.seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                stopTimeBlink();
                RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                    return;
                }
                return;
            }
            this.seekBar.setEnabled(true);
            if (this.audioService.isPrepared()) {
                this.seekBar.setMax(this.audioService.getDuration());
                // The title is taken from the service only when the view was not cached yet or the
                // label is empty or shows no-track, so a title, blank or error text set by a
                // broadcast is kept.
                if (this.trackTitleView == null || this.statusText == null || this.statusText.equals(getString(R.string.no_track))) {
                    setTrackTitleText(this.audioService.getNowPlayingText());
                }
                int position = this.audioService.getPosition();
                String text;
                if (position != -1) {
                    this.seekBar.setProgress(position);
                    text = TimeFormat.format(position);
                } else {
                    this.seekBar.setProgress(0);
                    text = "0:00";
                }
                setCurrentTimeText(text);
                int totalTime = this.audioService.getDuration();
                // A duration of -1 shows 0:00 instead of a formatted time.
                text = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                setTotalTimeText(text);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            // A new listener is attached on each call. A user drag seeks the service only while it
            // holds this playlist, but the elapsed label follows the drag in either case.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio378327.this.audioService != null) {
                        if (Audio378327.this.isPlayingThisPlaylist()) {
                            Audio378327.this.audioService.seekTo(progress);
                        }
                        Audio378327.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void stopTimeBlink() {
        // Both the blinker and the label must exist; the label is made visible so a stop in the
        // middle of a blink never leaves it hidden.
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
