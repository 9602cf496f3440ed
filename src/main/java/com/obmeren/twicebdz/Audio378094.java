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

public class Audio378094 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Audio378094.this.isPlayingThisPlaylist()) {
                if ("com.obmeren.twicebdz.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.obmeren.twicebdz.extra.STATE");
                    intent.getIntExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                    switch (PlaybackState.valueOf(state)) {
                        case Stopped:
                            if (Audio378094.this.seekBar == null) {
                                Audio378094.this.seekBar = (SeekBar) Audio378094.this.findViewById(R.id.seekbar);
                            }
                            if (Audio378094.this.seekBar != null) {
                                Audio378094.this.seekBar.setProgress(0);
                            }
                            Audio378094.this.setCurrentTimeText("0:00");
                            Audio378094.this.updatePlayPauseButtons(false);
                            Audio378094.this.stopTimeBlink();
                            if (Audio378094.this.statusText != null && !Audio378094.this.statusText.equals(Audio378094.this.getString(R.string.no_track))) {
                                Audio378094.this.setTrackTitleText("");
                            }
                            break;
                        case Preparing:
                            if (Audio378094.this.audioService != null) {
                                Audio378094.this.setTrackTitleText(Audio378094.this.audioService.getNowPlayingText());
                            }
                            Audio378094.this.updatePlayPauseButtons(true);
                            Audio378094.this.stopTimeBlink();
                            if (Audio378094.this.seekBar != null) {
                                Audio378094.this.seekBar.setProgress(0);
                            }
                            Audio378094.this.setCurrentTimeText("0:00");
                            break;
                        case Playing:
                            Audio378094.this.updateControls();
                            Audio378094.this.updatePlayPauseButtons(true);
                            Audio378094.this.stopTimeBlink();
                            break;
                        case Paused:
                            Audio378094.this.updatePlayPauseButtons(false);
                            if (Audio378094.this.timeBlinker != null) {
                                Audio378094.this.timeBlinker.start();
                                break;
                            }
                            break;
                    }
                    RecyclerView.Adapter adapter = Audio378094.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else if ("com.obmeren.twicebdz.broadcast.POSITION_CHANGED".equals(action)) {
                    if (Audio378094.this.seekBar != null) {
                        int position = intent.getIntExtra("com.obmeren.twicebdz.extra.SEEK_POSITION", 0);
                        Audio378094.this.seekBar.setProgress(position);
                        Audio378094.this.setCurrentTimeText(TimeFormat.format(position));
                    }
                } else if ("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                    String text = intent.getStringExtra("com.obmeren.twicebdz.extra.NOW_PLAYING_TEXT");
                    if (text == null || text.length() == 0) {
                        text = Audio378094.this.getString(R.string.no_track);
                    } else if (!(Audio378094.this.audioService == null || Audio378094.this.audioService.getState() != PlaybackState.Stopped || Audio378094.this.statusText == null || Audio378094.this.statusText.equals(Audio378094.this.getString(R.string.no_track)))) {
                        text = "";
                    }
                    Audio378094.this.setTrackTitleText(text);
                } else if ("com.obmeren.twicebdz.broadcast.TRACK_CHANGED".equals(action)) {
                } else if ("com.obmeren.twicebdz.broadcast.ERROR".equals(action)) {
                    String message = intent.getStringExtra("com.obmeren.twicebdz.extra.ERROR_MESSAGE");
                    if (message != null) {
                        Audio378094.this.setTrackTitleText(message);
                    }
                }
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean replacePlaylist = false;
            String status;
            if ("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intent.getAction())) {
                if (Audio378094.this.audioService != null && (Audio378094.this.audioService.getPlaylist() == null || Audio378094.this.audioService.getPlaylist().isSameAs(Audio378094.this.playlist))) {
                    replacePlaylist = true;
                }
                RepeatMode repeatMode = Audio378094.this.getRepeatModeSetting();
                ShuffleMode shuffleMode = Audio378094.this.getShuffleModeSetting();
                Playlist playlist = Audio378094_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio378094.this.playlist = playlist;
                    Audio378094.this.playlist.repeatMode = repeatMode;
                    Audio378094.this.playlist.shuffleMode = shuffleMode;
                    Audio378094.this.syncServicePlaylist(Audio378094.this.playlist);
                    Audio378094.this.refreshTrackList();
                    Audio378094.this.updateRepeatIcon(Audio378094.this.getRepeatModeSetting());
                    Audio378094.this.updateShuffleIcon(Audio378094.this.getShuffleModeSetting());
                    Audio378094.this.savePlaylist();
                    if (replacePlaylist) {
                        Audio378094.this.audioService.setPlaylist(Audio378094.this.playlist);
                        Audio378094.this.audioService.retryCount = 0;
                    }
                    Audio378094.this.updateControls();
                    if (Audio378094.this.audioService != null && Audio378094.this.isPlayingThisPlaylist() && Audio378094.this.audioService.getState() == PlaybackState.Paused && Audio378094.this.timeBlinker != null) {
                        Audio378094.this.timeBlinker.start();
                    }
                }
            } else if ("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intent.getAction())) {
                Audio378094.this.expandPlaylist();
            } else if ("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intent.getAction())) {
                replacePlaylist = Audio378094.this.audioService != null && (Audio378094.this.audioService.getPlaylist() == null || Audio378094.this.audioService.getPlaylist().isSameAs(Audio378094.this.playlist));
                RepeatMode repeatMode = Audio378094.this.getRepeatModeSetting();
                ShuffleMode shuffleMode = Audio378094.this.getShuffleModeSetting();
                Playlist playlist = Audio378094_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Audio378094.this.playlist = playlist;
                    Audio378094.this.playlist.repeatMode = repeatMode;
                    Audio378094.this.playlist.shuffleMode = shuffleMode;
                    Audio378094.this.syncServicePlaylist(Audio378094.this.playlist);
                    Audio378094.this.refreshTrackList();
                    Audio378094.this.updateRepeatIcon(Audio378094.this.getRepeatModeSetting());
                    Audio378094.this.updateShuffleIcon(Audio378094.this.getShuffleModeSetting());
                    if (replacePlaylist) {
                        Audio378094.this.audioService.setPlaylist(Audio378094.this.playlist);
                        Audio378094.this.audioService.retryCount = 0;
                    }
                }
                Audio378094.this.hideRefreshAction();
            } else if ("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intent.getAction())) {
            } else {
                if ("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.ERROR".equals(intent.getAction())) {
                    status = intent.getStringExtra("com.obmeren.twicebdz.PlaylistManager.extra.STATUS");
                    if (status != null) {
                        switch (PlaylistStatus.valueOf(status)) {
                            case ERROR_SAVING:
                                return;
                            case ERROR_LOADING:
                                return;
                            case ERROR_EXPANDING:
                                Audio378094.this.hideRefreshAction();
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

    final class CacheSyncTask extends AsyncTask {
        Audio378094 activity;

        @Override
        protected final void onPostExecute(Object o) {
            Boolean result = (Boolean) o;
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
            if (this.activity.playlist != null && this.activity.audioCacheService != null) {
                int count;
                boolean cacheEnabled = CacheSettings.isEnabled();
                boolean autoDownloadPlaylist = CacheSettings.isAutoDownloadEnabled();
                boolean changed;
                if (this.activity.audioService != null) {
                    boolean isMyPlaylist = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    AudioItem currentTrack = isMyPlaylist ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    count = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        CacheState cacheState;
                        AudioItem track = this.activity.playlist.getItem(i);
                        if (track != null) {
                            String cacheKey = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);
                            if (this.activity.audioCacheService.hasFile(cacheKey)) {
                                CacheItem cacheItem = this.activity.audioCacheService.getCacheItem(cacheKey);
                                if (cacheItem.available) {
                                    if (!cacheEnabled || this.activity.audioCacheService == null || cacheItem.fileName == null || cacheItem.fileName.length() <= 0 || !new File(this.activity.audioCacheService.getFilePath(cacheItem.fileName)).exists()) {
                                        result = false;
                                    } else {
                                        result = true;
                                    }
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
                                if (autoDownloadPlaylist && cacheState == CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        this.activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((cacheState == CacheState.PLAYING || cacheState == CacheState.STREAMING) && (!isMyPlaylist || !isCurrentTrack)) {
                                    this.activity.audioCacheService.setStatus(cacheKey, CacheState.STOPPED);
                                    changed = true;
                                }
                            }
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
                    result = changed;
                } else {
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
            return new Boolean(result);
        }
    }

    String trackAlbum;
    String trackArtist;
    String trackInfoDescription;
    int trackInfoScrollY;
    String trackInfoShoutcast;
    String itemPath;
    String trackTitle;
    String trackYear;




    class DismissProgressRunnable implements Runnable {
        DismissProgressRunnable() {
        }

        @Override
        public void run() {
            Audio378094.this.removeDialog(3);
        }
    }

    private static boolean enabledByDefault = true;
    private static AndromoActivity.ParentResolver helper = new AndromoActivity.ParentResolver();
    int appNameResId = -1;
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private Playlist playlist;
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int tintColor = -536870913;
    private String statusText;
    private TextView trackTitleView;
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private boolean progressWhenReady;
    private boolean refreshNeeded;
    private boolean playlistExpandable;
    private ImageButton pauseButton;
    private ImageButton playButton;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private boolean serviceBinding = false;
    private boolean configChanging;
    private boolean cacheServiceBound;
    private boolean showRingtoneAction = true;
    private boolean showNotificationAction = true;
    private boolean showAlarmAction = true;
    private boolean showShareAction = true;
    private boolean showShareMenuItem = true;
    boolean showingTrackInfo;
    private View trackInfoView;
    AudioItem pendingItem;
    MetadataTask currentTask;
    volatile String lastFailedUrl;
    private boolean pendingPlaylistRefresh;
    private boolean timeBlinkOn = false;
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    private int autoPlayTrack = -1;
    private int toolbarColor;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Audio378094.this.audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            Audio378094.this.serviceBound = true;
            Audio378094.this.updateControls();
            if (Audio378094.this.audioService != null && Audio378094.this.isPlayingThisPlaylist() && Audio378094.this.audioService.getState() == PlaybackState.Paused && Audio378094.this.timeBlinker != null) {
                Audio378094.this.timeBlinker.start();
            }
            if (!(Audio378094.this.playlist == null || Audio378094.this.audioService == null)) {
                Playlist servicePlaylist = Audio378094.this.audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    Audio378094.this.audioService.setPlaylist(Audio378094.this.playlist);
                    Audio378094.this.audioService.retryCount = 0;
                    Audio378094.this.audioService.setPlayWhenReady(false);
                } else if (Audio378094.this.playlist.isSameAs(servicePlaylist)) {
                    Audio378094.this.playlist = servicePlaylist;
                    Audio378094.this.audioService.retryCount = 0;
                    Audio378094.this.audioService.setPlayWhenReady(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) Audio378094.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                if (Audio378094.this.autoPlayTrack >= 0) {
                    Audio378094.this.playTrackAt(Audio378094.this.autoPlayTrack);
                    Audio378094.this.autoPlayTrack = -1;
                    Audio378094.this.pendingPlaylistRefresh = false;
                } else if (Audio378094.this.pendingPlaylistRefresh) {
                    Audio378094.this.playTrackAt(0);
                    Audio378094.this.pendingPlaylistRefresh = false;
                }
            }
            Audio378094.this.updateShuffleIcon(Audio378094.this.getShuffleModeSetting());
            Audio378094.this.updateRepeatIcon(Audio378094.this.getRepeatModeSetting());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio378094.this.serviceBound = false;
        }
    };
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder service) {
            Audio378094.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            Audio378094.this.cacheServiceBound = true;
            Audio378094.this.audioCacheService.setActiveFile("audio_cache.dat");
            Audio378094.this.audioCacheService.preloadFile("Audio378094_cache.dat");
            Audio378094.this.cacheSyncTask = new CacheSyncTask();
            Audio378094.this.cacheSyncTask.activity = Audio378094.this;
            Audio378094.this.cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            Audio378094.this.cacheServiceBound = false;
            Audio378094.this.pendingCacheHelper = null;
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
    private BlinkTimer timeBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio378094.this.timeCurrentView != null) {
                Audio378094.this.timeCurrentView.setVisibility(Audio378094.this.timeBlinkOn ? View.VISIBLE : View.INVISIBLE);
                Audio378094.this.timeBlinkOn = !Audio378094.this.timeBlinkOn;
            }
        }
    });
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio378094.this.audioService == null) {
                return;
            }
            if (Audio378094.this.seekBar != null) {
                int time = Audio378094.this.audioService.getPosition();
                if (time != -1) {
                    Audio378094.this.seekBar.setProgress(time);
                    Audio378094.this.setCurrentTimeText(TimeFormat.format(time));
                } else {
                    Audio378094.this.seekBar.setProgress(time);
                    Audio378094.this.setCurrentTimeText("0:00");
                }
                if (Audio378094.this.audioService.isPlaying()) {
                    Audio378094.this.seekBar.postDelayed(Audio378094.this.progressUpdater, 1000L);
                }
            }
        }
    };

    private String describeTrack(AudioItem item) {
        String title = "";
        if (item != null) {
            title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri != null && item.uri.length() > 0 ? item.uri : "";
            } else {
                String album = item.album;
                String artist = item.artist;
                String genre = item.genre;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasGenre = genre != null && genre.length() > 0;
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
        return getString(R.string.listening_to, title);
    }

    private void setAsSoundWithPermission(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                Audio378094.this.pendingRequestCode = -1;
                                Audio378094.this.pendingTrackIndex = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio378094.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, Audio378094.this.pendingRequestCode);
                                return;
                            default:
                                Audio378094.this.pendingRequestCode = -1;
                                Audio378094.this.pendingTrackIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio378094.this.pendingRequestCode = -1;
                        Audio378094.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            return;
        }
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

    private void loadPlaylist(long maxAgeMilliseconds) {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378094.PlaylistManager.action.LOAD", null, this, Audio378094_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378094_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(intent);
    }

    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.currentTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio378094.this.removeDialog(3);
                    String description = "";
                    if (metadata == null || metadata == TrackMetadata.empty()) {
                        Audio378094.this.trackTitle = item.title;
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        if (metadata.getStreamTitle().length() > 0) {
                            Audio378094.this.trackTitle = item.title + lineSeparator + lineSeparator + metadata.getStreamTitle();
                        } else {
                            Audio378094.this.trackTitle = item.title;
                        }
                        description = Audio378094.this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator + Audio378094.this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)) + lineSeparator + Audio378094.this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners)) + lineSeparator + Audio378094.this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners)) + lineSeparator + Audio378094.this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    Audio378094.this.trackInfoShoutcast = description;
                    Audio378094.this.trackArtist = "";
                    Audio378094.this.trackAlbum = "";
                    Audio378094.this.trackYear = "";
                    Audio378094.this.itemPath = item.uri;
                    Audio378094.this.trackInfoDescription = item.description;
                    Audio378094.this.trackInfoScrollY = 0;
                    Audio378094.this.showingTrackInfo = true;
                    Audio378094.this.showDialog(2);
                    Audio378094.this.isNewUrl(item.uri);
                }
            });
        }
    }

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
                ed.putString("PLAYLIST_MODE", mode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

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

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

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

    private boolean isNewUrl(String url) {
        return url != null && !url.equals(this.lastFailedUrl);
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        this.pendingRequestCode = type;
        this.pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        Audio378094.this.pendingRequestCode = -1;
                        Audio378094.this.pendingTrackIndex = -1;
                        return;
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmeren.twicebdz"));
                        Audio378094.this.startActivityForResult(intent, 50);
                        return;
                    default:
                        Audio378094.this.pendingRequestCode = -1;
                        Audio378094.this.pendingTrackIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                Audio378094.this.pendingRequestCode = -1;
                Audio378094.this.pendingTrackIndex = -1;
            }
        });
    }

    private void syncServicePlaylist(Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.matches(this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    int position = servicePlaylist.getCurrentIndex();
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
                    if (playlist.isValidIndex(position)) {
                        playlist.setCurrentIndex(position);
                    }
                }
                playlist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(playlist);
            this.audioService.retryCount = 0;
        }
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    private void applyColorTheme(int primaryColor) {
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
            this.audioService.setPlayWhenReady(false);
            Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", index);
            startService(intent);
            this.trackTitleView = null;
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

    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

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
        if (position >= 0) {
            playTrackAt(position);
            getEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio378094_activity_title);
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
        int id = view.getId();
        if (id == R.id.play) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.retryCount = 0;
                Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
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
            if (getShuffleModeSetting() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                return;
            }
            setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (id == R.id.indicator_repeat) {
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
        int position = item.getItemId();
        if (position != -1) {
            AudioItem track;
            int group = item.getGroupId();
            Intent intent = null;
            switch (group) {
                case 1:
                    handled = true;
                    if (this.showRingtoneAction) {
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
                            this.pendingItem = track;
                            showDialog(3);
                            break;
                        }
                    }
                    break;
                case 11:
                    handled = true;
                    if (this.playlist != null) {
                        track = this.playlist.getItem(position);
                        if (track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                            int requestCode = IdGenerator.next();
                            Playlist playlist = this.playlist;
                            String title = track.title;
                            intent = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null, this, AudioService.class);
                            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", position);
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", playlist.id);
                            }
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_MANAGER_PREFIX", Audio378094_PlaylistManager.getPrefix());
                            if (title != null && !title.isEmpty()) {
                                intent.putExtra("com.obmeren.twicebdz.extra.TITLE", title);
                            }
                            Intent loadIntent = Audio378094_PlaylistManager.createLoadIntent(this, "Audio378094_playlist.json");
                            intent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                            if (pendingIntent != null) {
                                if (this.audioCacheService != null) {
                                    this.audioCacheService.download(track.uri, false, true, pendingIntent);
                                } else {
                                    intent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    intent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                    intent.putExtra("com.example.twicebdz.extra.AUTOPLAY", true);
                                    intent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(intent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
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
                    if (!(this.playlist == null || this.audioCacheService == null)) {
                        track = this.playlist.getItem(position);
                        if (track != null) {
                            this.audioCacheService.cancelDownload(track.uri);
                            break;
                        }
                    }
                    break;
                case 14:
                case 15:
                    handled = true;
                    playTrackAt(position);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;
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
            if (!handled) {
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio378094_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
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
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.appNameResId == -1) {
            this.appNameResId = AppInfo.getNameResId(this);
        }
        boolean restoredShowingState = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoredShowingState = this.showingTrackInfo;
            this.lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            this.pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                restoredShowingState = true;
            }
            this.trackTitle = savedInstanceState.getString("TrackInfoTitle");
            this.trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            this.trackArtist = savedInstanceState.getString("TrackInfoArtist");
            this.trackYear = savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitleText(this.statusText);
            }
            this.progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            this.autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        this.pendingPlaylistRefresh = false;
        if (Audio378094_PlaylistManager.isLoadingOrExpanding(this)) {
            if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio378094_track_types, R.array.Audio378094_track_files);
                this.refreshNeeded = this.playlistExpandable;
            }
            if (Audio378094_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        } else {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio378094_track_types, R.array.Audio378094_track_files);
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
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio378094/playlist_844708_686881_378094";
                Playlist.PlaylistExpander loaded = expander.fromResources(this, R.array.Audio378094_track_files, R.array.Audio378094_track_titles, R.array.Audio378094_track_descriptions, R.array.Audio378094_track_types);
                loaded.loadMode = PlaylistLoadMode.AUTOMATIC;
                loaded.shuffleMode = getShuffleModeSetting();
                loaded.repeatMode = getRepeatModeSetting();
                loaded.ownerClassName = getClass().getName();
                this.playlist = loaded.build();
                refreshTrackList();
            }
        }
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }
        applyColorTheme(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2:
                this.trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(this.trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        Audio378094.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        Audio378094.this.showingTrackInfo = false;
                    }
                }).create();
                return dialog;
            case 3:
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (Audio378094.this.currentTask != null) {
                            Audio378094.this.currentTask.cancel(true);
                            Audio378094.this.currentTask = null;
                            Audio378094.this.pendingItem = null;
                            Audio378094.this.removeDialog(3);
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
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.share:
                String description = "";
                AudioItem currentItem;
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
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getName(this, this.appNameResId));
                }
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(share);
                consumed = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_off:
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
            if (!this.showingTrackInfo) {
                return;
            }
            if (this.trackInfoView != null) {
                temp = (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (temp != null) {
                    temp.setText(this.trackTitle != null && this.trackTitle.length() > 0 ? this.trackTitle
                            : this.itemPath != null && this.itemPath.length() > 0 ? this.itemPath : getString(R.string.track_has_no_title));
                }
                artistHeading = this.trackInfoView.findViewById(R.id.artist_heading);
                artistLine = this.trackInfoView.findViewById(R.id.artist_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackArtist == null || this.trackArtist.length() <= 0) {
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
                        temp.setText(this.trackArtist);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.album_heading);
                artistLine = this.trackInfoView.findViewById(R.id.album_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackAlbum == null || this.trackAlbum.length() <= 0) {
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
                        temp.setText(this.trackAlbum);
                        temp.setVisibility(View.VISIBLE);
                    }
                }
                artistHeading = this.trackInfoView.findViewById(R.id.year_heading);
                artistLine = this.trackInfoView.findViewById(R.id.year_line);
                temp = (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackYear == null || this.trackYear.length() <= 0) {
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
                        temp.setText(this.trackYear);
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
                    final ScrollView scrollView = (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, Audio378094.this.trackInfoScrollY);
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
            this.trackYear = "";
            if (item == null) {
                if (this.handler != null) {
                    this.handler.post(new DismissProgressRunnable());
                    return;
                }
                return;
            } else if (item.type.isLiveStream()) {
                if (isNewUrl(item.uri)) {
                    this.pendingItem = item;
                    MetadataTask htmlTask = new HtmlMetadataTask(new Audio378094$16(this, item)).setOnFailure(new Runnable() {
                        @Override
                        public void run() {
                            Audio378094.this.currentTask = null;
                            Audio378094.this.pendingItem = null;
                            new Audio378094$19(Audio378094.this).run();
                        }
                    });
                    this.currentTask = htmlTask;
                    htmlTask.execute(new String[]{item.uri});
                    return;
                }
                showTrackInfo(item, TrackMetadata.empty());
                return;
            } else {
                this.pendingItem = item;
                if (item.isAsset()) {
                    AssetInfoTask assetTask = new AssetInfoTask(new Audio378094$17(this, item));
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
                            this.handler.post(new Audio378094$18(this, item));
                            return;
                        }
                        return;
                    }
                }
                StreamInfoTask streamTask = new StreamInfoTask(new Audio378094$17(this, item));
                this.currentTask = streamTask;
                streamTask.execute(new String[]{item.uri});
                return;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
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
        if (this.playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio378094_PlaylistManager.readStatus(this);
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
        this.configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (this.pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        outState.putString("LastBad7Html", this.lastFailedUrl);
        outState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.trackInfoView != null) {
            View temp = this.trackInfoView.findViewById(R.id.scrollview);
            if (temp != null) {
                this.trackInfoScrollY = temp.getScrollY();
                outState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", this.trackTitle);
        outState.putString("TrackInfoAlbum", this.trackAlbum);
        outState.putString("TrackInfoArtist", this.trackArtist);
        outState.putString("TrackInfoYear", this.trackYear);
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
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.twicebdz.Audio378094.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistManagerReceiver = new PlaylistManagerReceiver();
            if (this.playlistManagerReceiver != null) {
                this.broadcastManager.registerReceiver(this.playlistManagerReceiver, filter);
            }
        }
        updateControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio378094_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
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
        this.trackTitleView = null;
        this.seekBar = null;
        hideRefreshAction();
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int profileColor) {
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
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
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasPhoneService() {
        boolean hasPhone = true;
        TelephonyManager tel = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tel != null) {
            if (tel.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378094.PlaylistManager.action.SAVE", null, this, Audio378094_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378094_playlist.json");
        Audio378094_PlaylistManager.setCurrentPlaylist(this.playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378094.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378094_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio378094/playlist_844708_686881_378094";
        expander.loadMode = PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleModeSetting();
        expander.repeatMode = getRepeatModeSetting();
        expander.ownerClassName = getClass().getName();
        Playlist list = expander.build();
        Audio378094_PlaylistManager.setCurrentPlaylist(list);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378094_track_files);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378094_track_titles);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378094_track_descriptions);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378094_track_types);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378094_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    private void refreshTrackList() {
        if (this.recyclerView != null) {
            if (this.recyclerView.getAdapter() == null) {
                this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio378094));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(this.playlist);
                }
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int listIndex = prefs.getInt("listIndex", 0);
                if (this.layoutManager != null) {
                    this.layoutManager.scrollToPosition(listIndex);
                }
            }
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

    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmeren.twicebdz.AudioActivity", Context.MODE_PRIVATE);
    }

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
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        ed.putString("playerState", this.playlist.playbackState.name());
                        ed.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    private boolean isPlayingThisPlaylist() {
        if (this.audioService == null) {
            return false;
        }
        if (this.playlist == null) {
            return false;
        }
        return this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    private void showRefreshAction() {
        this.progressWhenReady = true;
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(this.refreshMenuItem);
            this.progressWhenReady = false;
        }
    }

    private void hideRefreshAction() {
        if (this.refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        this.progressWhenReady = false;
    }

    private void updateControls() {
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
                text = totalTime != -1 ? TimeFormat.format(totalTime) : "0:00";
                setTotalTimeText(text);
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.progressUpdater, 1000L);
                }
            } else {
                this.seekBar.setProgress(0);
            }
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Audio378094.this.audioService != null) {
                        if (Audio378094.this.isPlayingThisPlaylist()) {
                            Audio378094.this.audioService.seekTo(progress);
                        }
                        Audio378094.this.setCurrentTimeText(TimeFormat.format(progress));
                    }
                }
            });
            updatePlayPauseButtons(this.audioService.isPlaying());
        }
    }

    private void stopTimeBlink() {
        if (this.timeBlinker != null && this.timeCurrentView != null) {
            this.timeBlinker.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }
}
