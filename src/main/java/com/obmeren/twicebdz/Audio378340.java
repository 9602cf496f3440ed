/*
 * Drives a playlist screen of audio tracks: list rows plus a transport bar with play, pause,
 * previous, next, seek, shuffle and repeat controls. Playback runs in AudioService and downloads
 * in AudioCacheService, both bound in onStart and unbound in onStop, and their state comes back
 * through local broadcasts caught by the inner receivers. Audio378340_PlaylistManager loads,
 * expands and saves the list, passing it through its static loaded-playlist slot. The field
 * playlist is this screen's copy, and most playback UI changes apply only while
 * isPlayingCurrentPlaylist finds the service holding the same list. Row context menus set system
 * sounds, share, manage downloads or open a track info dialog.
 */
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
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every transport button and as the adapter's row listener: a row
 * tap goes to onItemClick and then playTrackAt, and a long press builds a menu in
 * onCreateItemContextMenu whose item ids carry the row index for onContextItemSelected.
 */
public class Audio378340 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener{
    /**
     * Key in the getPrefs() file that holds the shuffle mode as an enum name; getShuffleMode reads
     * it back with valueOf, so a stored string that is not a ShuffleMode name would throw there.
     * Repeat mode uses the separate literal key "REPEAT_MODE".
     */
    private static final String PREF_SHUFFLE_MODE = "PLAYLIST_MODE";
    /**
     * Static, so one resolver is shared by every instance of this screen; only isParentReachable
     * uses it.
     */
    private static AndromoActivity.ParentResolver parentHelper = new AndromoActivity.ParentResolver();
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    /**
     * True when the track-type and track-file resource arrays need the playlist manager to build
     * the list. It decides between loading through the manager or building directly in onCreate,
     * triggers savePlaylist in onStop and a reload in onRestart, and survives recreation under
     * "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;
    /**
     * When set, the first track starts once both the service and the playlist are available;
     * onServiceConnected and refreshPlaylistAdapter clear it after acting so it fires at most
     * once.
     */
    private boolean autoPlayPending;
    /**
     * Set to true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;
    /**
     * Non-null only while the options menu kept the refresh item, which happens when
     * needRefreshAction is true; start and stop of the refresh animation expand and collapse its
     * action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers that a refresh animation was asked for before the options menu existed;
     * onCreateOptionsMenu replays it, and it is saved across recreation so a rotation during
     * expansion keeps the spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when the
     * playlist is expandable and saved as "NeedRefreshAction".
     */
    private boolean needRefreshAction;
    /**
     * True while track info dialog 2 is meant to be on screen; the OK button and cancel clear it,
     * and onCreate restores it so the dialog reopens after recreation.
     */
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheController cacheServiceClient;
    /**
     * The view fields below are looked up lazily through findViewById and cached; onStop drops
     * seekBar and trackTitleText so they are found again against the current layout.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView trackTitleText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means the app name resource has not been resolved yet; onCreate fills it once, and the
     * share paths use it for the fallback text.
     */
    int appNameResId = -1;
    /**
     * Holds the sound type of a pending set-as-sound request (1 ringtone, 2 notification, 3 alarm)
     * while a permission step is running; -1 means none. Every exit path of the permission flow
     * resets it and pendingTrackIndex together.
     */
    private int pendingRequestCode = -1;
    /**
     * Playlist row for the pending set-as-sound request, kept across the settings screen and the
     * permission prompt; -1 means none.
     */
    private int pendingTrackIndex = -1;
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Inflated each time onCreateDialog builds dialog 2; onPrepareDialog fills its sections and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track info description, saved on rotation and reapplied after layout
     * in onPrepareDialog; showTrackInfoDialog resets it to 0 for a new track.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are filled by fillTrackInfo, saved and restored through instance
     * state, and rendered by onPrepareDialog, where an empty or null value hides that section with
     * its heading and divider.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The background metadata lookup in flight for dialog 3; cancelling the progress dialog or
     * destroying the activity cancels it, and showTrackInfoDialog clears it when a result arrives.
     */
    MetadataTask metadataTask;
    /**
     * Live-stream URI whose metadata page is not to be fetched again; isNewMetadataHtml compares
     * against it, and it is saved under "LastBad7Html". Being volatile, a write from any thread is
     * seen by later reads on the UI thread.
     */
    volatile String lastBadHtml;
    /**
     * Track whose info lookup is pending; it survives recreation as the parcelable
     * "GettingTrackInfo", and onPrepareDialog for dialog 3 reads it to decide which lookup to
     * start.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast so rapid shuffle or repeat taps replace the message instead of
     * queueing several.
     */
    private Toast toast = null;
    /**
     * ARGB literals: alpha 0xdf over white. Both colours start equal, and applyToolbarColors
     * replaces them from the toolbar theme or from the swatch colour.
     */
    private int defaultIconColor = 0xdfffffff;
    private int inactiveIconColor = 0xdfffffff;
    private int toolbarColor;
    private AudioService audioService;
    /**
     * serviceBound is set by onServiceConnected; serviceBindPending marks a bindService call still
     * in flight, so onStart does not bind twice and onStop unbinds in either case.
     */
    private boolean serviceBound = false;
    private boolean serviceBindPending = false;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Started when the cache service connects and cancelled in onStop, so a reconcile pass never
     * outlives the binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * The menu flags all start true; they gate which context menu entries appear and whether a
     * selected entry acts.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Toggled on every blink tick so the time label alternates between visible and invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Constructed with no looper argument, so it binds to the thread that creates the activity,
     * the UI thread; metadata callbacks post through it to touch dialogs and views safely.
     */
    private final Handler handler = new Handler();
    private int lastRotation = -1;
    /**
     * Last text passed to setTrackTitleText, kept even when the view is missing; code compares it
     * with the no_track string to decide whether the title needs refreshing, and it is saved as
     * "StatusText".
     */
    private String statusText;
    /**
     * Row to start automatically, read from the launching intent's "AutoPlayTrack" extra; -1 means
     * none. Consumed once by onServiceConnected or refreshPlaylistAdapter, whichever sees both
     * service and playlist first.
     */
    private int autoPlayTrackIndex = -1;

    /**
     * Receives the AudioService instance once binding completes and reconciles this screen's
     * playlist with whatever the service is already playing.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object; the null checks below protect
            // the steps that need it when that reference yields nothing.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Refreshes the seek bar, times, title and buttons first, now that the service state
            // is readable.
            updatePlaybackUi();

            // A paused service on this same playlist shows the blinking time straight away,
            // matching what the Paused broadcast would do.
            if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                startBlink();

            // Update playlist when initialized & expanded
            if(playlist != null && audioService != null) {
                // If the service already has a non-empty playlist that isSameAs this one, the
                // screen adopts the service's instance so current index and playback state are
                // shared, and the adapter is repointed at it. Play-when-ready is switched off and
                // the retry count zeroed so connecting does not start sound by itself.
                Playlist playingPlaylist = audioService.getPlaylist();
                if (playingPlaylist != null && playingPlaylist.size() != 0) {
                    if (playlist.isSameAs(playingPlaylist)) {
                        playlist = playingPlaylist;
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(playingPlaylist);
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // An explicit auto-play row from the intent wins over the generic pending flag,
                // which starts at row 0; both are cleared so a reconnect does not replay.
                if ( autoPlayTrackIndex >= 0 ) {
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if ( autoPlayPending ) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Set possibly updated repeat and shuffle mode indicators
            updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // Order matters: the service reference must be stored before CacheSyncTask runs,
            // because doInBackground reads activity.audioCacheService. The active and preloaded
            // cache file names are set before the sync so it sees this screen's records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;
            audioCacheService.setActiveFile("audio_cache.dat");
            audioCacheService.preloadFile("Audio378340_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio378340.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Clears the flag so the next onStart binds again.
            cacheServiceBound = false;
            cacheServiceClient = null;
        }
    };

    // Blinks the current time while playback is paused
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        // Each tick flips visibility, so after an odd number of ticks the label is left hidden;
        // resetBlinkTimer forces it visible again.
        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays and reposts itself through the seek bar; once
     * isPlaying turns false the chain ends until updatePlaybackUi starts it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {

            if ( audioService != null && seekBar != null) {
                int position = audioService.getPosition();

                // -1 is the service's answer when it has no position, shown as 0:00.
                if ( position != -1 ) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }

                if ( audioService.isPlaying() )
                    seekBar.postDelayed(progressUpdater, 1000);
            }

        }

    };

    /**
     * Dispatches every transport button by view id; a null view is ignored.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play pushes this screen's playlist into the service before starting it, so
                    // pressing play always switches playback to this list, at its current index or
                    // row 0 without a playlist.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service is playing this list, previous and next go to the service;
                // otherwise only the selection in the local playlist moves and the list is
                // redrawn, and nothing starts playing.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle has two states and toggles between them, showing a toast for the new
                // state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, one step
                // per tap.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Builds the share text for a track. A title gets album, artist and year appended in brackets,
     * each only when non-empty, then the URI when the track has one. Example: title "Song", no
     * album, artist "Band", year "1999", URI "u" gives "Song (Band, 1999) u". Without a title the
     * URI alone is used, and a null track yields an empty name; the result is always passed
     * through the listening_to format string.
     */
    private String getListeningToText(AudioItem track) {
        String text = "";
        if (track != null) {
            String title = track.title;
            if ( title != null && title.length() > 0 ) {
                String albumName = track.album;
                String artist = track.artist;
                String year = track.year;
                boolean hasAlbum = albumName != null && albumName.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if ( hasAlbum || hasArtist || hasYear ) {
                    title += " (";
                    // With an album, artist and year follow it after commas; without one, the
                    // artist leads, and a year alone goes inside the brackets by itself.
                    if ( hasAlbum ) {
                        title += albumName;
                        if ( hasArtist ) title += ", " + artist;
                        if ( hasYear ) title += ", " + year;
                    } else {
                        if ( hasArtist ) {
                            title += artist;
                            if ( hasYear ) title += ", " + year;
                        } else if ( hasYear )
                            title += year;
                    }
                    title += ")";
                }
                if ( track.hasUrl() ) {
                    if (title.length() > 0)
                        title += " ";
                    title += track.uri;
                }

                text = title;
            } else {
                if ( track.uri != null && track.uri.length() > 0 )
                    text = track.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Second step of the set-as-sound flow, reached once system settings may be written. The
     * request is stored first so the permission callback can finish it. Without storage permission
     * the user either sees an explanation dialog whose OK asks for the permission or is asked
     * directly; either way the request code is the sound type, so onRequestPermissionsResult maps
     * 1, 2 or 3 back to ringtone, notification or alarm.
     */
    private void requestStorageAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Ok
                                ActivityCompat.requestPermissions(Audio378340.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Cancel
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},type);
            }
        } else {
            // With permission already granted the sound is set immediately and the pending request
            // cleared.
            switch (type) {
                case 1:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsSystemSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON list if it is no older than maxAge
     * milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, and
     * the latter makes PlaylistManagerReceiver expand the list afresh.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378340.PlaylistManager.action.LOAD", null, this, Audio378340_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378340_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Prepares the strings dialog 2 shows. Real metadata, checked by reference against
     * TrackMetadata.empty(), adds the stream title under the track title after a blank line and
     * fills trackInfoShoutcast with five lines: online or offline by status, current and unique
     * listeners, peak, maximum and bitrate. Artist, album and year are always cleared here, so
     * those sections stay hidden for a fresh lookup; the description comes from the track.
     */
    private void fillTrackInfo(AudioItem track, TrackMetadata trackMetadata) {
        if ( trackMetadata != null && trackMetadata != TrackMetadata.empty() ) {
            String crlf = System.getProperty("line.separator");
            // Example: title "Morning Show" with stream title "News" becomes "Morning Show", two
            // line separators, then "News"; an empty stream title leaves the track title alone.
            trackInfoTitle = (trackMetadata.getStreamTitle().length() > 0) ? (track.title + crlf + crlf + trackMetadata.getStreamTitle()) : track.title;
            trackInfoShoutcast = getString(trackMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + crlf +
                    getString(R.string.metadata_current_listeners, trackMetadata.currentListeners, trackMetadata.uniqueListeners) + crlf +
                    getString(R.string.metadata_peak_listeners, trackMetadata.peakListeners) + crlf +
                    getString(R.string.metadata_max_listeners, trackMetadata.maxListeners) + crlf +
                    getString(R.string.metadata_bitrate, trackMetadata.bitrate);
        } else {
            trackInfoTitle = track.title;
            trackInfoShoutcast = "";
        }
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called from metadata callbacks, possibly off the UI thread, so the dialog work is posted to
     * the handler. It clears the task and pending item first, then removes progress dialog 3 so
     * its next showing runs onCreateDialog again, fills the strings, resets the scroll and shows
     * dialog 2.
     */
    void showTrackInfoDialog(final AudioItem track, final TrackMetadata trackMetadata) {
        metadataTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    fillTrackInfo(track, trackMetadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    isNewMetadataHtml(track.uri);
                }
            });
        }
    }

    /**
     * inactiveIconColor holds the dimmed shade from secondaryTextColor. Shuffle on is therefore drawn
     * in the full icon color and shuffle off dimmed; the repeat indicator follows the same rule.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffleIndicator != null ) {
            // The shuffle-on branch keeps whatever drawable is set and only tints it; the
            // sequential branch also resets the drawable. A missing view is skipped.
            switch ( mode ) {
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to both lists: this screen's playlist and the one the service is playing.
     * The service's list is reshuffled only when its order differs from the local one; when both
     * names point to the same object, already shuffled above, hasSameOrder is true and it is not
     * shuffled twice. The choice is saved with a synchronous commit, and the menu path passes a
     * null message so no toast appears.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
        if ( playlist != null ) {
            playlist.shuffleMode = shuffleMode;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE )
                playlist.shuffle();
        }
        Playlist playingPlaylist = audioService != null ? audioService.getPlaylist() : null;
        if ( playingPlaylist != null ) {
            playingPlaylist.shuffleMode = shuffleMode;
            // With no local playlist there is nothing to compare, so the service's list counts as
            // changed and gets shuffled when turning shuffle on.
            boolean playlistChanged = playlist != null ? !playingPlaylist.hasSameOrder(playlist) : true;
            if ( shuffleMode == Playlist.ShuffleMode.SHUFFLE && playlistChanged )
                playingPlaylist.shuffle();
        }

        updateShuffleIndicator(shuffleMode);

        // Save preferences for next time
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_SHUFFLE_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the full
     * icon colour; OFF shows the plain icon dimmed with inactiveIconColor.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeatIndicator != null ) {
            switch ( repeatMode ) {
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIndicator.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the mode on the service and on the local playlist, updates the icon and saves it under
     * "REPEAT_MODE" so getRepeatMode returns it next time; the toast appears only for a non-empty
     * message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
        if ( audioService != null )
            audioService.setRepeatMode(repeatMode);
        if ( playlist != null )
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        // Save preferences for next time
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null ) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if ( toastMessage != null && toastMessage.length() > 0 )
            showToast(toastMessage);
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; dismissing with
     * back or outside goes only to cancelListener, which the callers use to clear the pending
     * request.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * A playing service counts only when it holds this playlist, so a different list playing
     * elsewhere still shows play. Exactly one of the two buttons is visible, and GONE lets the
     * other take its place in the layout.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isPlaying)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isPlaying)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True only with the cache service bound, a non-empty file name and an existing file at the
     * path the service reports; CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFileAvailable(String filename) {
        return audioCacheService != null && filename != null && filename.length() > 0 && new File(audioCacheService.getFilePath(filename)).exists();
    }

    /**
     * False for a null URI and for the URI recorded in lastBadHtml, which makes onPrepareDialog
     * skip the page fetch and show empty metadata.
     */
    private boolean isNewMetadataHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * First step of the set-as-sound flow when writing system settings is not yet allowed. OK
     * opens the system screen for this package with request code 50, and onActivityResult resumes
     * with the stored type and row; any other button or a cancel drops the request.
     */
    private void requestWriteSettingsAndSet(int type, int trackIndex) {
        pendingRequestCode = type;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Ok
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.obmeren.twicebdz"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Cancel
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }

            }
        }, new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    // Copies the current track and state of the playing playlist into the loaded one
    private void syncWithPlayingPlaylist(Playlist loadedPlaylist) {
        // Only acts with both a bound service and a loaded list; with a service but no playing
        // list it just hands the loaded list over at the end.
        if ( audioService != null && loadedPlaylist != null ) {
            Playlist playingPlaylist = audioService.getPlaylist();
            if ( playingPlaylist != null ) {
                Playlist.emptyPlaylist();
                // When the service plays something that does not match the old local list, syncing
                // happens only if it is the same list as the loaded one; otherwise the method
                // returns without touching the service.
                if ( !playingPlaylist.matches(playlist) ) {
                    if ( !playingPlaylist.isSameAs(loadedPlaylist) )
                        return;
                    // The playing index is trusted only when the item there is the service's
                    // current item. Otherwise the current item is looked up in the loaded list,
                    // first as an item and then by URI; for example, index 3 whose item no longer
                    // matches may resolve to row 5 after a reorder, and a miss leaves -1, which
                    // isValidIndex rejects.
                    int trackIndex = playingPlaylist.getCurrentIndex();
                    if ( trackIndex == -1 || !AudioItem.areSame(playingPlaylist.getItem(trackIndex), audioService.getCurrentItem()) ) {
                        AudioItem playingTrack = audioService.getCurrentItem();
                        if ( playingTrack != null ) {
                            trackIndex = loadedPlaylist.indexOf(playingTrack);
                            if ( trackIndex == -1 )
                                trackIndex = loadedPlaylist.indexOf(playingTrack.uri);
                        } else
                            trackIndex = -1;
                    }
                    if ( loadedPlaylist.isValidIndex(trackIndex) )
                        loadedPlaylist.setCurrentIndex(trackIndex);
                }
                // The loaded list takes over the service's playback state so row indicators match,
                // and then replaces the service's list with a zeroed retry count.
                loadedPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loadedPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The Toast is created once with empty text and then only has its text swapped; null or empty
     * text shows nothing.
     */
    private void showToast(String text) {
        if ( text != null && text.length() > 0 ) {
            if ( toast == null )
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if ( toast != null ) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Looks the view up only on first use or after it was not found before; a missing view makes
     * this a no-op.
     */
    private void setTotalTimeText(String s) {
        if ( totalTimeText == null )
            totalTimeText = (TextView)findViewById(R.id.time_total);
        if ( totalTimeText != null )
            totalTimeText.setText(s);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * iconColor -1 means derive it as the contrast color of the toolbar theme. inactiveIconColor
     * becomes a dimmed variant, used for the shuffle and repeat indicators; everything else uses
     * defaultIconColor. With no toolbar_theme attribute, a -1 input keeps the previous
     * defaultIconColor.
     */
    private void applyToolbarColors(int iconColor) {
        // -1 with no toolbar_theme attribute keeps the previous defaultIconColor, which starts as
        // the 0xdfffffff literal.
        if ( iconColor == -1 ) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if ( toolbarTheme != 0 ) {
                iconColor = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme));
                defaultIconColor = iconColor;
            }
        } else
            defaultIconColor = iconColor;
        inactiveIconColor = defaultIconColor;
        // Without a toolbar theme the inactive colour stays equal to the default, so the shuffle
        // and repeat icons are not dimmed at all.
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if ( toolbarTheme != 0 ) {
            inactiveIconColor = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, toolbarTheme), defaultIconColor);
        }

        // Every control is tinted here, including both mode icons with the inactive colour;
        // callers repaint the mode indicators afterwards to show the real modes.
        ImageView play = (ImageView)findViewById(R.id.play);
        if ( play != null ) {
            play.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView)findViewById(R.id.pause);
        if ( pause != null ) {
            pause.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView track = (TextView)findViewById(R.id.track_title);
        if ( track != null )
            track.setTextColor(defaultIconColor);

        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if ( currentTime != null )
            currentTime.setTextColor(defaultIconColor);

        ImageView prev = (ImageView)findViewById(R.id.prev);
        if ( prev != null ) {
            prev.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView)findViewById(R.id.next);
        if ( next != null ) {
            next.setColorFilter(defaultIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView)findViewById(R.id.indicator_shuffle);
        if ( shuffle != null ) {
            shuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView)findViewById(R.id.indicator_repeat);
        if ( repeat != null ) {
            repeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if ( totalTime != null )
            totalTime.setTextColor(defaultIconColor);
    }

    /**
     * Checks run in order: mounted external storage, a playlist, a valid row, not a live stream,
     * and for ringtones a phone-capable device; each failure shows a toast and stops. The work
     * itself runs in SetRingtoneService, which gets the track, the playlist's asset folder and the
     * RingtoneManager type, and reports back by broadcast.
     */
    private void setAsSystemSound(int index, int type) {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if ( playlist != null ) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if ( track != null ) {

                    if ( track.type.isLiveStream() ) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    if ( !isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE ) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Start service to set ringtone

                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM", track);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                } else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            } else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Same lazy lookup as the other text setters; the blink runnable and resetBlinkTimer use the
     * cached view this fills.
     */
    private void setCurrentTimeText(String s) {
        if ( currentTimeText == null )
            currentTimeText = (TextView)findViewById(R.id.time_current);
        if ( currentTimeText != null )
            currentTimeText.setText(s);
    }

    /**
     * The current index moves even when nothing can play. The track is fetched through the
     * adapter, so playlistView must already be set up; with an adapter item and a service, the
     * service gets this playlist and a play intent for the row. trackTitleText is cleared so
     * updatePlaybackUi rewrites the title. If the binding was lost, the same intent rebinds and
     * onServiceConnected refreshes the UI; otherwise it is refreshed now.
     */
    private void playTrackAt(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleText = null;
            if (!serviceBound) {
                serviceBindPending = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            } else
                updatePlaybackUi();
        }
    }

    /**
     * Returns "audio_event", the lower-cased type name with a suffix.
     */
    private static String getEventName() {
        String activityTypeName = "Audio";
        return activityTypeName.toLowerCase() + "_event";
    }

    /**
     * Only the three RingtoneManager types used by the context menu are accepted; any other value
     * throws IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
        }
        throw new IllegalArgumentException("Invalid type: "+type);
    }

    /**
     * statusText is updated even when the view is not found, so later comparisons see the
     * requested text.
     */
    private void setTrackTitleText(String text) {
        statusText = text;
        if ( trackTitleText == null )
            trackTitleText = (TextView)findViewById(R.id.track_title);
        if ( trackTitleText != null )
            trackTitleText.setText(text);
    }

    /**
     * Starts a full rebuild from the resource arrays. An empty playlist shell carrying the asset
     * path, load mode, current shuffle and repeat modes and owner class goes into the manager's
     * static slot before the EXPAND intent is sent, so the manager has it on arrival. The four
     * resource ids name parallel arrays of files, titles, descriptions and types. The spinner
     * started here stops on PLAYLIST_EXPANDED, an ERROR_EXPANDING broadcast or onStop.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378340.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio378340_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio378340/playlist_844708_686881_378340";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        Audio378340_PlaylistManager.setLoadedPlaylist(expander.build());
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILES_RES_ID", R.array.Audio378340_track_files);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio378340_track_titles);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio378340_track_descriptions);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio378340_track_types);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378340_playlist.json");
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Creates the adapter on first use and afterwards only swaps the playlist in, so scroll state
     * and listeners stay. The scroll row comes from "listIndex" in the activity's own preferences,
     * a different file from getPrefs, written by savePlaybackState.
     */
    private void refreshPlaylistAdapter() {
        if ( playlistView == null )
            return;
        if ( playlistView.getAdapter() == null ) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio378340);
            playlistView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
            if ( adapter != null)
                adapter.setPlaylist(playlist);
        }

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if ( prefs != null ) {
            int listIndex = prefs.getInt("listIndex", 0);

            if ( layoutManager != null )
                layoutManager.scrollToPosition(listIndex);
        }

        if ( playlist != null && audioService != null ) {
            // Auto-play fires only if the service is stopped, or is paused on a different list; &&
            // binds tighter than ||. Example: paused on this same list gives false, so the paused
            // track is kept, yet the requested row is still cleared.
            if ( autoPlayTrackIndex >= 0 ) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrackAt(autoPlayTrackIndex);
                autoPlayTrackIndex = -1;
            } else {
                // Without a pending request nothing more happens, and the pending flag stays as it
                // is.
                if ( !autoPlayPending )
                    return;
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if ( audioService.isStopped() || audioService.isPaused() && !samePlaylist )
                    playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    /**
     * Shared preferences file holding the shuffle and repeat choices, separate from the
     * per-activity file holding list position and playback state.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.obmeren.twicebdz.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The stored name wins and defaults to OFF when absent; valueOf never yields null, so the
     * fallback through playlist and service is reached only when the preferences object is null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
            mode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.repeatMode;
            else if ( audioService != null )
                mode = audioService.getRepeatMode();
            else
                mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Mirrors getRepeatMode: the stored name wins, defaulting to SEQUENTIAL, and the playlist or
     * service fallback applies only without a preferences object.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        final SharedPreferences prefs = getPrefs();
        if ( prefs != null )
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
        if ( mode == null ) {
            if ( playlist != null )
                mode = playlist.shuffleMode;
            else if ( audioService != null )
                mode = audioService.getShuffleMode();
            else
                mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index; nothing is written before the layout manager exists.
     * Called from onPause and before a manual refresh.
     */
    private void savePlaybackState() {
        if ( layoutManager != null ) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if ( listIndex == RecyclerView.NO_POSITION )
                listIndex = 0;
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if ( prefs != null ) {
                SharedPreferences.Editor editor = prefs.edit();
                if ( editor != null ) {
                    editor.putInt("listIndex", listIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * The gate most playback UI code uses: true only with a bound service and a local playlist
     * that isSameAs the service's playlist.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
        // Delegates to the shared resolver with the "material" key.
        return parentHelper.isReachable(this, "material");
    }

    /**
     * Before Android 6.0 (API 23) no grant is needed to write system settings, so this returns
     * true there.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Devices reporting PHONE_TYPE_NONE cannot take a ringtone; when no telephony manager is
     * returned the device is treated as capable.
     */
    private boolean isPhoneCapable() {
        boolean capable = false;
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if ( tm != null )
            capable = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        else
            capable = true;
        return capable;
    }

    /**
     * Before the options menu exists the request is only remembered, and onCreateOptionsMenu
     * replays it.
     */
    private void startRefreshAnimation() {
        if ( refreshMenuItem != null ) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        } else
            startProgressWhenReady = true;
    }

    /**
     * Clears the deferred request too, so a later menu build does not start the spinner again.
     */
    private void stopRefreshAnimation() {
        if ( refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Moves the bar to 0 and the label to 0:00, used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if ( seekBar == null )
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        if ( seekBar != null )
            seekBar.setProgress(0);
        setCurrentTimeText("0:00");
    }

    private void startBlink() {
        if ( blinkController != null )
            blinkController.start();
    }

    /**
     * Reads both modes from preferences and repaints their icons.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio378340_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Order in setup: inflate the transport controls, wire their clicks, set up the list, restore
     * saved state, read the auto-play extra, then start or skip the playlist load, and finally
     * tint the controls from the toolbar theme.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio378340_activity_title);

        // The stub is filled with the music_controls layout; if inflation yields no view the stub
        // is hidden.
        ViewStub musicLayoutStub = (ViewStub)findViewById(R.id.music_controls);
        if ( musicLayoutStub != null ) {
            musicLayoutStub.setLayoutResource(R.layout.music_controls);
            // The inflated root keeps the id from its own layout.
            musicLayoutStub.setInflatedId(View.NO_ID);
            View controls = musicLayoutStub.inflate();
            if ( controls == null )
                musicLayoutStub.setVisibility(View.GONE);
        }

        // Every transport button routes to onClick; buttons missing from the layout are skipped.
        if ( playButton == null )
            playButton = (ImageButton)findViewById(R.id.play);
        if ( playButton != null )
            playButton.setOnClickListener(this);

        if ( pauseButton == null )
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if ( pauseButton != null )
            pauseButton.setOnClickListener(this);

        ImageButton prev = (ImageButton)findViewById(R.id.prev);
        if ( prev != null )
            prev.setOnClickListener(this);

        ImageButton next = (ImageButton)findViewById(R.id.next);
        if ( next != null )
            next.setOnClickListener(this);

        ImageButton shuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if ( shuffle != null )
            shuffle.setOnClickListener(this);

        ImageButton repeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if ( repeat != null )
            repeat.setOnClickListener(this);

        // The recycler is assumed present since the calls follow without a null check; fixed size
        // means adapter changes never resize the view itself.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if ( appNameResId == -1 )
            appNameResId = AppInfo.getNameResId(this);

        boolean isShowingTrackInfo;
        // Restores track info, blink, status and refresh flags saved by onSaveInstanceState, using
        // the same keys.
        if ( savedInstanceState != null ) {
            isShowingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = isShowingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // A lookup that was running counts as showing track info, which changes the playlist
            // max age chosen below.
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if ( pendingTrackInfoItem != null )
                isShowingTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // Restores the previous title text into the view before playback state is known.
            if ( statusText != null )
                setTrackTitleText(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else
            isShowingTrackInfo = false;

        Intent intent = getIntent();
        if ( intent != null ) {
            // -1 when the launching intent has no auto-play row.
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is not already busy: an expandable list is loaded from the saved JSON,
        // accepting a copy up to one day old (24*60*60*1000 = 86,400,000 ms), or age 0 while track
        // info is shown or pending; a plain list is built directly from the resource arrays and
        // shown at once.
        if (!Audio378340_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio378340_track_types, R.array.Audio378340_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                loadPlaylist(!showingTrackInfo && !isShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
            } else {
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio378340/playlist_844708_686881_378340";
                expander = expander.fromResources(this, R.array.Audio378340_track_files, R.array.Audio378340_track_titles, R.array.Audio378340_track_descriptions, R.array.Audio378340_track_types);
                expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still busy from an earlier instance, expandability is
            // recomputed only on a fresh start, and the spinner resumes if an expansion is under
            // way.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio378340_track_types, R.array.Audio378340_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio378340_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set volume control stream type to music volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Records the screen rotation at creation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if ( display != null )
            lastRotation = display.getRotation();

        // -1 asks applyToolbarColors to derive the icon colour from the toolbar theme.
        applyToolbarColors(-1);
    }

    /**
     * The playlist goes into the manager's static slot before the SAVE intent, so the manager
     * saves this exact list to the JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.obmeren.twicebdz.Audio378340.PlaylistManager.action.SAVE", null, this, Audio378340_PlaylistManager.class);
        intent.putExtra("com.obmeren.twicebdz.PlaylistManager.extra.FILENAME", "Audio378340_playlist.json");
        Audio378340_PlaylistManager.setLoadedPlaylist(playlist);
        startService(intent);
    }

    /**
     * Dialog 2 shows track details and dialog 3 is the indeterminate progress shown while they are
     * fetched. Cancelling 3 cancels the task and removes the dialog so the next showDialog(3)
     * builds it again and onPrepareDialog starts a fresh lookup.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            case 2:
                // A new view is inflated for each creation, and trackInfoView always points at the
                // latest one.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        });
                dialog = builder.create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Runs before each display. For dialog 2 it copies the saved strings into the view; for dialog
     * 3 it starts the lookup, so a lookup restarts whenever the progress dialog is shown again,
     * including after recreation.
     */
    @Override
    protected void onPrepareDialog (int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {

                // A missing or empty title shows the track_has_no_title text.
                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null)
                    title.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                // Each optional section toggles its heading, divider and text together, visible
                // only when its string is non-empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                    if (artistLine != null) artistLine.setVisibility(View.GONE);
                    if (artist != null) artist.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                    if (albumLine != null) albumLine.setVisibility(View.GONE);
                    if (album != null) album.setVisibility(View.GONE);
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                    if (yearLine != null) yearLine.setVisibility(View.GONE);
                    if (year != null) year.setVisibility(View.GONE);
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                    if (shoutcast != null) shoutcast.setVisibility(View.GONE);
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                final TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after layout, when the text height is
                        // known.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (description != null)
                        description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // No pending track means nothing to fetch, and the progress dialog is removed at the
            // end.
            final AudioItem track = pendingTrackInfoItem;
            if (track != null) {
                if (track.type.isLiveStream()) {
                    // Live streams with a fresh URI are fetched with HtmlMetadataTask; a result is
                    // posted to the UI thread and shown, while errors go to Audio378340$16 with
                    // the track and failures to Audio378340$19. A URI equal to lastBadHtml skips
                    // the fetch and shows empty metadata at once.
                    if (isNewMetadataHtml(track.uri)) {
                        pendingTrackInfoItem = track;
                        final MetadataListener htmlMetadataCallback = new MetadataListener() {

                            @Override
                            public void onShowMetadata(final TrackMetadata trackMetadata) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        // A null result shows nothing from this callback.
                                        if (trackMetadata != null) {
                                            showTrackInfoDialog(track, trackMetadata);
                                        }
                                    }
                                });
                            }

                            @Override
                            public void onError(String source, int code) {
                                new Audio378340$16(Audio378340.this, track).onError(source, code);
                            }
                        };
                        HtmlMetadataTask task = new HtmlMetadataTask(htmlMetadataCallback);
                        task.setOnFailure(new Audio378340$19(Audio378340.this));
                        metadataTask = task;
                        task.execute(new String[]{track.uri});
                        return;
                    }
                    showTrackInfoDialog(track, TrackMetadata.empty());
                    return;
                }
                // Non-live tracks share one callback: assets are read by AssetInfoTask from an
                // asset file descriptor, everything else by StreamInfoTask from the URI.
                pendingTrackInfoItem = track;
                final MetadataListener metadataCallback = new MetadataListener() {

                    @Override
                    public void onShowMetadata(final TrackMetadata trackMetadata) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (trackMetadata != null) {
                                    showTrackInfoDialog(track, trackMetadata);
                                }
                            }
                        });
                    }
                };

                if (track.isAsset()) {
                    AssetInfoTask assetInfoTask = new AssetInfoTask(metadataCallback);
                    metadataTask = assetInfoTask;
                    try {

                        // Change sourceFile to include asset folder name, if any, or file:///android_asset won't find it

                        String fileName = track.uri;
                        String folder = playlist.folder;
                        // Example: folder "sounds" and URI "a.mp3" give "sounds/a.mp3"; a null or
                        // empty folder leaves the URI unchanged.
                        String sourceFile = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;

                        assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(sourceFile)});
                    } catch (IOException e) {
                        // When the asset cannot be opened the task is dropped and the dialog opens
                        // with empty metadata, so the progress indicator does not stay up.
                        e.printStackTrace();

                        // Get rid of progress indicator

                        metadataTask = null;
                        pendingTrackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    showTrackInfoDialog(track, TrackMetadata.empty());
                                }
                            });
                        }
                    }
                    return;
                }
                StreamInfoTask streamInfoTask = new StreamInfoTask(metadataCallback);
                metadataTask = streamInfoTask;
                streamInfoTask.execute(new String[]{track.uri});
                return;
            }
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Share is forced into the toolbar with its icon when enabled, and refresh stays only when
     * needRefreshAction is set; a deferred spinner request is replayed once refreshMenuItem
     * exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        MenuItem item;

        if ( !shareActionEnabled )
            menu.removeItem(R.id.share);
        else {
            item = menu.findItem(R.id.share);
            if ( item != null ) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }

        if ( needRefreshAction ) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if ( startProgressWhenReady )
                startRefreshAnimation();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs before every menu display and ticks the radio items matching the saved shuffle and
     * repeat modes.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if ( shuffleItem != null ) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if ( shuffleMenu != null ) {
                MenuItem item = shuffleMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if ( item != null )
                    item.setChecked(true);
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if ( repeatItem != null ) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if ( repeatMenu != null ) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                // Any repeat mode other than ONE_TRACK or ALL_TRACKS ticks the off item.
                switch ( repeatMode ) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem item = repeatMenu.findItem(itemId);
                if ( item != null )
                    item.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        // Refresh saves the list position first so refreshPlaylistAdapter can restore it after
        // expansion. Shuffle items leave handled false, so the base class also sees them; repeat
        // items count as handled only when a playlist exists.
        switch (item.getItemId()) {
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.repeat_mode_all:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if ( playlist != null ) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.stop:
                if ( audioService != null )
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                handled = true;
                break;
            case R.id.share:
                // Share text prefers the service's now-playing text when it is prepared, skipping
                // the no_track placeholder, then adds the current URI if the track has one;
                // otherwise it uses the local current item. An empty result falls back to the app
                // name.
                String text = "";
                if ( audioService != null && audioService.isPrepared() ) {
                    String title = audioService.getNowPlayingText();

                    if ( title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)) ) {
                        text = getString(R.string.listening_to, title);
                    }

                    AudioItem track = audioService.getCurrentItem();
                    if ( track != null && track.hasUrl() ) {
                        if ( text.length() > 0 )
                            text += " ";
                        text += track.uri;
                    }
                } else if ( playlist != null && playlist.getCurrentIndex() != -1 ) {
                    AudioItem track = playlist.getCurrentItem();
                    text = getListeningToText(track);
                }
                if (text.length() == 0)
                    text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(sendIntent);
                handled = true;
                break;
        }

        // Handled items return true; others go to the base class.
        return handled ? true : (super.onOptionsItemSelected(item) ? true : false);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) return;
        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // Cancels the running lookup so its callback does not show a dialog for a destroyed
        // activity, and drops the service reference.
        if ( metadataTask != null ) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stores list position and playback state each time the screen leaves the foreground.
        savePlaybackState();
        retainingInstance = false;
    }

    /**
     * Request codes 1 to 3 are the sound types passed by requestStorageAndSet; a grant sets the
     * sound for the stored row. The pending request is cleared afterwards whatever the outcome,
     * even for codes handed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSystemSound(this.pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Code 50 is the write-settings screen opened by requestWriteSettingsAndSet. If the grant
        // now holds and a request is pending, the flow continues with the storage permission step;
        // otherwise the request is dropped.
        if (requestCode == 50) {

            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStorageAndSet(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload. EXPANDED status rebuilds the list; SAVED reloads the JSON
        // copy if under one day old, 86,400,000 ms, which fits in an int.
        if ( playlistExpandable ) {
            AdHelper.onActivityRestart();

            PlaylistStatus status = Audio378340_PlaylistManager.readStatus(this);
            if ( status == PlaylistStatus.EXPANDED )
                expandPlaylist();
            else if ( status == PlaylistStatus.SAVED ) {
                long maxAge = 24 * 60 * 60 * 1000;
                loadPlaylist(maxAge);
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
        // Marks that the activity is being recreated with retained state; onPause resets it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        super.onSaveInstanceState(outState);
        // Keys match those read in onCreate; the scroll offset is taken from the live view only
        // while the info dialog is showing, and otherwise the stored offset is not written.
        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Player type is re-read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds instead of starting, and BIND_AUTO_CREATE creates the service if needed; the
        // pending flag prevents a second bind before onServiceConnected runs.
        if ( !serviceBound && !serviceBindPending ) {
            serviceBindPending = true;
            Intent intent = new Intent("com.obmeren.twicebdz.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if ( !cacheServiceBound )
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Receivers are registered with LocalBroadcastManager, so only broadcasts sent inside this
        // app process arrive; the null checks keep each registered once, matching the unregister
        // in onStop.
        if ( audioServiceReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.broadcast.STATE_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.POSITION_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.TRACK_CHANGED");
            filter.addAction("com.obmeren.twicebdz.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if ( audioServiceReceiver != null )
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
        }

        if ( setRingtoneReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.obmeren.twicebdz.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if ( setRingtoneReceiver != null )
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
        }

        if ( playlistManagerReceiver == null ) {
            IntentFilter filter = new IntentFilter("com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if ( playlistManagerReceiver != null )
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
        }

        // With no service yet this shows the idle state; onServiceConnected refreshes it again.
        updatePlaybackUi();
    }

    @Override
    protected void onStop() {

        super.onStop();

        // Saves an expandable list unless the manager is already saving, then cancels the cache
        // sync before the cache binding goes away.
        if ( playlistExpandable && !Audio378340_PlaylistManager.isSaving(this) )
            savePlaylist();
        if ( cacheSyncTask != null ) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds also when the bind is still pending, so a connection requested in onStart is
        // released even before it completed.
        if ( serviceBound || serviceBindPending ) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindPending = false;
        }
        if ( cacheServiceBound ) {
            unbindService(cacheServiceConnection);
            cacheServiceBound = false;
        }

        if ( audioServiceReceiver != null ) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if ( setRingtoneReceiver != null ) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if ( playlistManagerReceiver != null ) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up again.
        trackTitleText = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Re-looks up the seek bar each call. With the service on this list it enables seeking, sets
     * the maximum from the duration, shows position and total time (0:00 for -1) and starts the
     * once-a-second updater while playing. Otherwise it disables the bar, zeros the times, shows
     * no_track, stops the blink and redraws the list. Without a seek bar in the layout it does
     * nothing.
     */
    private void updatePlaybackUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if ( seekBar != null ) {
            if ( audioService != null && isPlayingCurrentPlaylist()  ) {

                seekBar.setEnabled(true);

                if ( audioService.isPrepared() ) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when no title view is cached, no status is set,
                    // or the status is the no_track placeholder, so a message such as an error
                    // stays up.
                    if (trackTitleText == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }

                    int position;
                    position = audioService.getPosition();
                    if ( position != -1 ) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int duration;
                    duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

                    if ( audioService.isPlaying() )
                        seekBar.postDelayed(progressUpdater, 1000);
                } else { // Not prepared, show currently selected position
                    seekBar.setProgress(0);
                }

                // A new listener is set on every refresh. User drags seek the service only while
                // it plays this list; otherwise only the time label follows the thumb.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null)
                            if(isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                                setCurrentTimeText(TimeFormat.format(progress));
                            } else {
                                setCurrentTimeText(TimeFormat.format(progress));

                            }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar arg0) { }

                    @Override
                    public void onStopTrackingTouch(SeekBar arg0) { }
                });

                updatePlayPauseButtons(audioService.isPlaying());

            } else {
                seekBar.setEnabled(false);

                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitleText(getString(R.string.no_track));
                resetBlinkTimer();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Works only when the time label was already found; it stops the timer and leaves the label
     * visible whatever the last blink tick did.
     */
    private void resetBlinkTimer() {
        if ( blinkController != null && currentTimeText != null ) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Group ids encode the action and item ids the row index, and onContextItemSelected reads both
     * back. The info entry needs a track, the ringtone entry needs a phone-capable device, and
     * download entries need a downloadable, non-live track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if ( playlist != null && playlist.isValidIndex(index) ) {
            AudioItem track = playlist.getItem(index);
            if ( track != null ) {
                menu.setHeaderTitle(track.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            if ( ringtoneMenuEnabled && isPhoneCapable())
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            if ( notificationMenuEnabled )
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            if ( alarmMenuEnabled )
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            if ( shareMenuEnabled )
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
                menu.add(11, index, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, index, 0, R.string.audio_context_menu_download);
                menu.add(13, index, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, index, 0, R.string.audio_context_menu_delete_download);
                menu.add(18, index, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Item id is the row and group id the action. Group 6 opens track info; groups 1 to 3 set a
     * system sound after the write-settings and storage steps; group 4 shares; the inner switch
     * handles downloads and playback. A labelled break leaves the outer switch and still returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        int position = item.getItemId();

        if ( position != -1 ) {
            int groupId = item.getGroupId();
            if ( groupId != 6 ) {
                Intent sendIntent = null;
                boolean handled = false;
                menuGroup:
                switch ( groupId ) {
                    // Without the write-settings grant the user is first sent to the settings
                    // screen; requestStorageAndSet follows either now or from onActivityResult.
                    case 1:
                        if ( ringtoneMenuEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStorageAndSet(1, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(1, position);
                            return true;
                        }
                        break;
                    case 2:
                        if ( notificationMenuEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStorageAndSet(2, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(2, position);
                            return true;
                        }
                        break;
                    case 3:
                        if ( alarmMenuEnabled ) {
                            if ( canWriteSettings() ) {
                                requestStorageAndSet(3, position);
                                return true;
                            }
                            requestWriteSettingsAndSet(3, position);
                            return true;
                        }
                        break;
                    case 4:
                        if ( shareMenuEnabled ) {
                            if ( playlist != null ) {
                                AudioItem track = playlist.getItem(position);
                                if ( track != null ) {
                                    String text = getListeningToText(track);
                                    if (text.length() == 0)
                                        text = getString(R.string.listening_to, AppInfo.getName(this, appNameResId));

                                    sendIntent = new Intent();
                                    sendIntent.setAction(Intent.ACTION_SEND);
                                    sendIntent.setType("text/plain");
                                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                                } else
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            } else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            if ( sendIntent != null ) {
                                startActivity(sendIntent);
                                return true;
                            }
                        }
                        break;
                    default: {
                        switch ( groupId ) {
                            // Download then play: the play intent for AudioService carries the
                            // row, playlist id, manager prefix, title and a PendingIntent that
                            // reloads the playlist file. Each PendingIntent gets a fresh
                            // IdGenerator request code, so one is not matched and reused for
                            // another. The cache service receives it directly, or through a
                            // DOWNLOAD intent when not bound.
                            case 11:
                                if ( playlist != null ) {
                                    AudioItem track = playlist.getItem(position);
                                    if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
                                        int requestCode = IdGenerator.next();
                                        Playlist currentPlaylist = playlist;
                                        String title = track.title;
                                        Intent playIntent = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null, this, AudioService.class);
                                        playIntent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", position);
                                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                                        if ( currentPlaylist != null )
                                            playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", currentPlaylist.id);
                                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_MANAGER_PREFIX", Audio378340_PlaylistManager.getPrefix());
                                        if ( title != null && !title.isEmpty() )
                                            playIntent.putExtra("com.obmeren.twicebdz.extra.TITLE", title);
                                        Intent loadIntent = Audio378340_PlaylistManager.createLoadIntent(this, "Audio378340_playlist.json");
                                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                                        PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                        if ( autoplayIntent != null ) {
                                            if ( audioCacheService != null ) {
                                                audioCacheService.download(track.uri, false, true, autoplayIntent);
                                                break;
                                            }
                                            Intent downloadIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                            downloadIntent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                            downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", true);
                                            downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", autoplayIntent);
                                            startService(downloadIntent);
                                            break;
                                        }
                                        Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                        return true;
                                    }
                                }
                                break menuGroup;
                            // Download only: the bound cache service starts it directly; otherwise
                            // a DOWNLOAD intent with autoplay false starts the cache service.
                            case 12:
                                if ( playlist != null ) {
                                    AudioItem track = playlist.getItem(position);
                                    if ( track != null && track.isDownloadable() && !track.type.isLiveStream() ) {
                                        if ( audioCacheService != null ) {
                                            audioCacheService.downloadFile(track.uri);
                                            return true;
                                        }
                                        Intent downloadIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        downloadIntent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                        downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", false);
                                        startService(downloadIntent);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            case 13:
                                // Cancelling needs the bound cache service; without it the
                                // selection does nothing.
                                if ( playlist != null && audioCacheService != null ) {
                                    AudioItem track = playlist.getItem(position);
                                    if ( track != null ) {
                                        audioCacheService.cancelDownload(track.uri);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            case 14:
                            case 15:
                                playTrackAt(position);
                                break;
                            // Pause and stop apply only when the row is the current track of the
                            // list the service is playing.
                            case 16:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroup;
                            case 17:
                                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.retryCount = 0;
                                    audioService.setPlayWhenReady(false);
                                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                    startService(intent);
                                    return true;
                                }
                                break menuGroup;
                            // Reset position seeks the service to 0 when the row is the current
                            // playing track and clears the stored position through the cache
                            // service; the list redraws so the row shows the reset.
                            case 18:
                                if (audioService != null && playlist != null) {
                                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                        audioService.retryCount = 0;
                                        audioService.setPlayWhenReady(false);
                                        audioService.seekTo(0);
                                        if (audioCacheService != null)
                                            audioCacheService.resetPosition(playlist.getEntry(position), 0);
                                        handled = true;
                                    } else if (audioCacheService != null) {
                                        audioCacheService.resetPosition(playlist.getEntry(position), 0);
                                        handled = true;
                                    }

                                    if (handled) {
                                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                                        if (adapter != null) {
                                            adapter.notifyDataSetChanged();
                                            return true;
                                        }
                                    }
                                }
                                break menuGroup;
                            // Deletes the cached file through the bound service or, when unbound,
                            // a DELETE intent to the cache service.
                            case 19:
                                if ( playlist != null ) {
                                    AudioItem track = playlist.getItem(position);
                                    if ( track != null ) {
                                        if ( audioCacheService != null ) {
                                            audioCacheService.deleteCachedFile(track.uri);
                                            return true;
                                        }
                                        Intent deleteIntent = new Intent("com.example.twicebdz.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                        deleteIntent.putExtra("com.example.twicebdz.extra.FROM_URI", track.uri);
                                        startService(deleteIntent);
                                        return true;
                                    }
                                }
                                break menuGroup;
                            default:
                                return super.onContextItemSelected(item);
                        }
                        // Reached after an inner case uses a plain break.
                        getEventName();
                        getActivityTitleForAnalytics();
                        return true;
                    }
                }
            } else if ( playlist != null ) {
                // Stores the track and shows progress dialog 3; onPrepareDialog then starts the
                // lookup.
                AudioItem track = playlist.getItem(position);
                if ( track != null ) {
                    track.type.isLiveStream();
                    pendingTrackInfoItem = track;
                    showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int color) {
        // -1 means no primary swatch colour, so the control bar background is left as it is.
        if ( primaryColor != -1 ) {
            toolbarColor = primaryColor;
            LinearLayout musicLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (musicLayout != null) musicLayout.setBackgroundColor(toolbarColor);
        }
        applyToolbarColors(color);
        // The mode icons were tinted alike; show the current modes again.
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Registered in onStart for the two SetRingtoneService result actions.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ( !"com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET".equals(action) ) {
                "com.obmeren.twicebdz.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Reacts to the playlist manager's broadcasts for this screen.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Handle broadcasts from playlist manager
            if ( "com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action) ) {
                // Captured before playlist is replaced, because afterwards isSameAs would compare
                // against the new list; a service with no playlist counts as playing this one.
                final boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Audio378340_PlaylistManager.getLoadedPlaylist();
                // Saved shuffle and repeat choices override those stored in the file; the list is
                // then synced with playback, shown, written back through savePlaylist and handed
                // to the service if it was playing the old list.
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayingPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    savePlaylist();

                    if ( isPlayingCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlaybackUi();
                    if ( audioService != null && isPlayingCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused )
                        startBlink();
                }
            } else if ( "com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action) ) {
                // A missing or too old saved copy triggers a full rebuild.
                expandPlaylist();
            } else if ( "com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action) ) {
                final boolean isPlayingCurrentPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Same handling as a load, except no savePlaylist, since expandPlaylist already
                // asked the manager to save after expanding; the spinner stops either way.
                final Playlist loadedPlaylist = Audio378340_PlaylistManager.getLoadedPlaylist();
                if ( loadedPlaylist != null ) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithPlayingPlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateModeIndicators();
                    if ( isPlayingCurrentPlaylist ) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ( "com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.ERROR".equals(action) ) {
                String text = intent.getStringExtra("com.obmeren.twicebdz.PlaylistManager.extra.STATUS");
                if ( text != null ) {
                    // The STATUS extra holds a PlaylistStatus name; only ERROR_EXPANDING stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(text);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Turns AudioService broadcasts into UI changes; anything arriving while the service plays
     * another list is ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return; // Make sure only active playlist is updated

            // Handle broadcasts from audio service

            if ( "com.obmeren.twicebdz.broadcast.STATE_CHANGED".equals(action) ) {

                String text = intent.getStringExtra("com.obmeren.twicebdz.extra.STATE");

                intent.getIntExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);

                // Preparing clears the time and shows pause; Stopped resets the bar and blanks a
                // real title; Playing runs a full refresh; Paused shows play and starts the blink.
                // The list is redrawn afterwards so row indicators follow.
                switch ( AudioService.PlaybackState.valueOf(text) ) {
                    case Preparing:
                        if (audioService != null)
                            setTrackTitleText(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        if ( seekBar != null )
                            seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        resetBlinkTimer();
                        if ( statusText != null && !statusText.equals(getString(R.string.no_track)) )
                            setTrackTitleText("");
                        break;

                    case Playing: {
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        resetBlinkTimer();
                        break;
                    }

                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;

                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if ( adapter != null )
                    adapter.notifyDataSetChanged();

            } else if ( "com.obmeren.twicebdz.broadcast.POSITION_CHANGED".equals(action) ) {
                if ( seekBar != null ) {
                    // Moves the bar and label to the reported position, 0 when the extra is
                    // absent.
                    int position = intent.getIntExtra("com.obmeren.twicebdz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if ( "com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action) ) {
                String text = intent.getStringExtra("com.obmeren.twicebdz.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; while stopped with a real title already shown, the
                // title is blanked.
                if ( text == null || text.length() == 0 )
                    text = getString(R.string.no_track);
                else if ( audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)) )
                    text = "";
                setTrackTitleText(text);
            } else if ( !"com.obmeren.twicebdz.broadcast.TRACK_CHANGED".equals(action) && "com.obmeren.twicebdz.broadcast.ERROR".equals(action) ) {
                String errorMessage = intent.getStringExtra("com.obmeren.twicebdz.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles cache records with files on disk and with the service's playback for every track
     * of the playlist, off the UI thread. The activity field must be set before execute, and the
     * loop checks isCancelled on each step so onStop can end it early.
     */
    final class CacheSyncTask extends AsyncTask<Object, Object, Object> {
        Audio378340 activity;

        @Override
        protected final Object doInBackground(Object... params) {
            Playlist playlist = activity.playlist;
            boolean mediaListDirty = false;
            // Requires a playlist and a bound cache service; CacheSettings decides whether cached
            // files may be used and whether queued ones download automatically.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheExpandedFiles = CacheSettings.isEnabled();
                boolean autoDownloadQueuedFiles = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean isPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service is not on this list, the current track is
                    // AudioItem.empty(), so no row counts as current.
                    AudioItem currentTrack = isPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String name = track.uri;
                            boolean isCurrentTrack = track.isSameTrack(currentTrack);

                            if (activity.audioCacheService.hasFile(name)) {

                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);

                                // A record marked available is cleared when caching is off or its
                                // file is missing; a DOWNLOADED record not marked available
                                // becomes available when the file exists and caching is on,
                                // otherwise it drops back to NONE.
                                if (cacheItem.available) {
                                    if (!(cacheExpandedFiles && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setAvailable(name, false);
                                        mediaListDirty = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (cacheExpandedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(name, true);
                                    else
                                        activity.audioCacheService.setStatus(name, CacheItem.CacheState.NONE);
                                    mediaListDirty = true;
                                }

                                CacheItem.CacheState status = cacheItem.state;

                                // Queued files start downloading when auto-download is enabled,
                                // but only downloadable non-live tracks; a PLAYING or STREAMING
                                // record on a track that is not currently playing is set to
                                // STOPPED.
                                if (autoDownloadQueuedFiles && status == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(track.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlaying || !isCurrentTrack)) {
                                    activity.audioCacheService.setStatus(name, CacheItem.CacheState.STOPPED);
                                    mediaListDirty = true;
                                }
                            }

                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED when paused.
                            if ( isPlaying && isCurrentTrack ) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming())
                                        activity.audioCacheService.setStatus(name, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.audioCacheService.setStatus(name, CacheItem.CacheState.PLAYING);
                                    mediaListDirty = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(name, CacheItem.CacheState.PAUSED);
                                    mediaListDirty = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a bound audio service only availability is reconciled, by the same
                    // rules as above.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String name = track.uri;
                            if (activity.audioCacheService.hasFile(name)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(name);
                                if (cacheItem.available) {
                                    if (cacheExpandedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        continue;
                                    activity.audioCacheService.setAvailable(name, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                        continue;
                                    if (cacheExpandedFiles && activity.isCachedFileAvailable(cacheItem.fileName))
                                        activity.audioCacheService.setAvailable(name, true);
                                    else
                                        activity.audioCacheService.setStatus(name, CacheItem.CacheState.NONE);
                                }
                                mediaListDirty = true;
                            }
                        }
                    }
                }
            } else if ( activity.playlist != null ) {
                AudioCacheService audioCacheService = activity.audioCacheService;
            }

            // True when any record changed; onPostExecute redraws the list only for a task that
            // was not cancelled.
            return new Boolean(mediaListDirty);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object object) {

            Boolean mediaListDirty = (Boolean) object;

            if (!isCancelled() && mediaListDirty && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
