package com.obmeren.twicebdz;

import android.Manifest;
import android.app.Activity;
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control buttons and its own item click and
 * context menu listener for PlaylistAdapter rows, so row positions arrive in onItemClick and
 * onCreateItemContextMenu as playlist indexes.
 */
public class Audio378334 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener
{
    /**
     * Static, so one resolver serves every instance; isParentReachable passes it this activity and
     * the fixed key "material" to decide whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentResolver activityHelper = new AndromoActivity.ParentResolver();
    protected RecyclerView recyclerView;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Set to true by onRetainCustomNonConfigurationInstance and set back to false by every
     * onPause.
     */
    private boolean retainingInstance;
    private AudioServiceReceiver audioServiceReceiver = null;
    private SetRingtoneReceiver setRingtoneReceiver = null;
    private PlaylistManagerReceiver playlistManagerReceiver = null;
    /**
     * Queues the refresh spinner when startRefreshAnimation runs before the options menu exists;
     * onCreateOptionsMenu starts the spinner if this is set, stopRefreshAnimation clears it, and
     * it is carried across recreation in the saved state.
     */
    private boolean startProgressWhenReady;
    private MenuItem refreshMenuItem;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
     * be expanded and is saved and restored with the instance state.
     */
    private boolean needRefreshAction;
    /**
     * True when Playlist.isExpandable reports the track resources as expandable. It selects the
     * load-or-expand path in onCreate instead of building from resources, makes onStop save the
     * playlist file, and makes onRestart reload or re-expand it.
     */
    private boolean playlistExpandable;
    private static boolean keepRunning = true;
    /**
     * Copy of the text last passed to setTrackTitle. It is saved and restored so the title
     * survives recreation, and several handlers compare it with the no-track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * Shared by refreshPlaylistAdapter, which scrolls to the saved row, and savePlaybackState,
     * which records the first fully visible row.
     */
    protected LinearLayoutManager layoutManager;
    int appNameResId = -1;
    /**
     * True while the track info dialog (id 2) is meant to be on screen; its OK and cancel handlers
     * clear it, and onCreate uses it to pick a zero max age when loading the playlist.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched behind the progress dialog (id 3). A non-null value means a
     * fetch is pending; it is saved as a parcelable so a recreated activity can repeat the fetch.
     */
    AudioItem pendingInfoItem;
    /**
     * The running info fetch, held so the progress dialog's cancel handler and onDestroy can
     * cancel it.
     */
    MetadataTask infoTask;
    /**
     * The info dialog fields are filled by showTrackInfo or the tag callback before showDialog(2)
     * and are saved across recreation; a null or empty field hides its section in onPrepareDialog.
     */
    String trackInfoShoutcast;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoDescription;
    /**
     * Vertical scroll of the info dialog's scroll view, captured in onSaveInstanceState and
     * reapplied in onPrepareDialog; each newly loaded set of info resets it to 0.
     */
    int trackInfoScrollY;
    private View trackInfoView;
    /**
     * Sound request waiting on a permission: 1 ringtone, 2 notification, 3 alarm, the same numbers
     * as the context menu group ids and the permission request codes.
     */
    private int pendingPermRequestCode = -1;
    /**
     * Playlist index of the track to set once the permission result arrives;
     * onRequestPermissionsResult and onActivityResult read it.
     */
    private int pendingTrackIndex = -1;
    /**
     * Overwritten in onStart from PodcastPreferences; the service intents built here pass player
     * type 0 regardless.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast instance reused by showToast, so quick successive mode changes replace the shown
     * text instead of queuing a toast per tap.
     */
    private Toast toast = null;
    /**
     * Background colour from the toolbar swatch, applied to the music controls bar by
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Tints are ARGB ints; 0xdfffffff is white with alpha 0xdf (223 of 255). applyToolbarColors
     * replaces both from the toolbar theme or swatch: defaultTint marks active controls and
     * enabled modes, inactiveTint marks modes that are off.
     */
    private int defaultTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;
    /**
     * serviceBound turns true only in onServiceConnected, while serviceBinding is set when
     * bindService is called, so onStart does not bind a second time while a connection is still
     * pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private Playlist playlist;
    /**
     * Request to start the first track once both a playlist and the service exist; onCreate clears
     * it, and onServiceConnected or refreshPlaylistAdapter consume it.
     */
    private boolean autoPlayPending;
    /**
     * Index from the AutoPlayTrack extra, -1 when none. Whichever of onServiceConnected and
     * refreshPlaylistAdapter first sees both a playlist and the service uses it and resets it to
     * -1.
     */
    private int startTrackIndex = -1;
    /**
     * Views are looked up lazily by the setters and updateSeekBarState; onStop nulls
     * trackTitleView and seekBar so they are found again after the activity returns.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Gates for each long-press action; onCreateItemContextMenu checks them to add items and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = true;
    private boolean shareMenuShown = true;
    /**
     * Phase of the paused-time blink; the blink runnable flips it on each tick.
     */
    private boolean timeBlinkOn = false;
    /**
     * Background pass started when the cache service connects; onStop cancels it and drops the
     * reference.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Built while the activity is constructed, so its runnables run on the main thread; dialog
     * work triggered from metadata callbacks is posted through it.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at the end of onCreate; it stays -1 when no display is returned.
     */
    private int lastRotation = -1;

    private AudioService audioService;
    /**
     * Receives the bound player service. On connect it syncs the playlist between activity and
     * service and starts any requested track; on disconnect it only clears serviceBound and leaves
     * audioService as it was.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            // audioService may come out null here; every step below checks for that before using
            // it.
            audioService = (AudioService)serviceBinder.serviceRef.get();
            serviceBound = true;
            // Runs before the playlist sync below, so when the service holds another playlist the
            // controls first show the idle look until a track starts.
            updateSeekBarState();

            if(audioService != null)
            {
                // A paused session of this playlist restarts the time blink as soon as the
                // connection is back, since the blink state is not kept across unbinding.
                if (isCurrentPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused)
                {
                    if (blinkController != null)
                        blinkController.start();
                }
            }

            // See if the previous playlist should be restored.
            if(playlist != null && audioService != null)
            {
                // Whatever playlist the service kept from earlier; a null or empty one counts as
                // nothing to restore, and the activity's playlist is handed over instead.
                Playlist oldPlaylist = audioService.getPlaylist();
                if (oldPlaylist != null && oldPlaylist.size() != 0)
                {
                    // Update the current playlist if it is the same playlist.
                    if (playlist.isSameAs(oldPlaylist))
                    {
                        // Adopting the service's own instance means the activity and service share
                        // one object, so the current index and playback state the service works
                        // with are the ones the list shows.
                        playlist = oldPlaylist;

                        // Turn off autoadvance.
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);

                        // The adapter is pointed at the adopted instance so its rows read the same
                        // object the service updates.
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(oldPlaylist);
                    }
                }
                else
                {
                    // Hand our playlist to the service with autoadvance off.
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                }

                // Check to see if we need to start a track.
                if (startTrackIndex >= 0)
                {
                    // A track index from the launching intent wins over the plain autoplay flag;
                    // both are cleared so a later reconnect does not start the track again.
                    playTrackAt(startTrackIndex);
                    startTrackIndex = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // Icons are refreshed last, after the service is known, because getShuffleMode and
            // getRepeatMode fall back to the service only when neither a preference nor a playlist
            // supplies the mode.
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service switches it to this screen's data and launches the cache sync
     * pass; a disconnect clears the bound flag and the unused connection task reference.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            ServiceBinder serviceBinder = (ServiceBinder)binder;

            audioCacheService = (AudioCacheService)serviceBinder.serviceRef.get();
            cacheServiceBound = true;

            // Switch to the variables for this activity.
            audioCacheService.setActiveFile("audio_cache.dat");

            // The active file is set before this screen's file is preloaded, and the sync task
            // starts only after both calls because it reads cache entries through the service.
            audioCacheService.preloadFile("Audio378334_cache.dat");
            cacheSyncTask = new CacheSyncTask();
            // doInBackground and onPostExecute reach the playlist and both services through this
            // field, so it must be set before execute.
            cacheSyncTask.activity = Audio378334.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheServiceBound = false;
            cacheConnectionTask = null;
        }
    };

    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private CacheController cacheConnectionTask;

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * Asks the shared resolver, with the fixed key "material", whether the parent activity named
     * in the class array can be navigated to.
     */
    @Override
    protected boolean isParentReachable()
    {
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio378334_activity_title);
    }

    /**
     * Names of the candidate parent activities come from the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Always yields "audio_event", since a fixed literal is lowercased and suffixed.
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets up the controls and list, restores dialog and menu state, then picks how the playlist
     * is obtained: nothing new when the manager is already loading or expanding, a load of the
     * saved file when the playlist is expandable, or a playlist built straight from the resource
     * arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Create a broadcast manager for our receivers.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio378334_activity_title);

        // Get the music controls.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        // The stub is inflated in place; with the inflated id set to NO_ID the inflated layout
        // keeps its own root id, which onToolbarSwatchReady later looks up as R.id.music_controls.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            View view = musicControlsStub.inflate();
            if (view == null)
                musicControlsStub.setVisibility(View.GONE);
        }

        // Hook up the play button.
        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        // Reusing a reference already held avoids a second lookup; buttons missing from the layout
        // are simply left without a listener.
        if (playButton != null)
            playButton.setOnClickListener(this);

        // Hook up the pause button.
        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        // Hook up the prev button.
        ImageButton buttonPrev = (ImageButton)findViewById(R.id.prev);
        if (buttonPrev != null)
            buttonPrev.setOnClickListener(this);

        // Hook up the next button.
        ImageButton buttonNext = (ImageButton)findViewById(R.id.next);
        if (buttonNext != null)
            buttonNext.setOnClickListener(this);

        // Hook up the shuffle button.
        ImageButton buttonShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (buttonShuffle != null)
            buttonShuffle.setOnClickListener(this);

        // Hook up the repeat button.
        ImageButton buttonRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (buttonRepeat != null)
            buttonRepeat.setOnClickListener(this);

        // Populate the recycler.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // R.id.recycler must exist in the layout: unlike the buttons, recyclerView is used here
        // and in many handlers without a null check.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager.
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Cleared when the load service will supply the playlist, which skips building it from
        // resources below.
        boolean needPlaylist = true;

        // -1 marks the field as not yet resolved. The resolved id is later passed to
        // AppInfo.getName for share text.
        if (appNameResId == -1)
            appNameResId = AppInfo.getNameResId(this);

        // True when a track info fetch was in progress before recreation; together with
        // showingTrackInfo it forces a zero max age when loading the saved playlist.
        boolean gettingTrackInfo = false;
        if (savedInstanceState != null)
        {
            // Restores exactly the keys onSaveInstanceState writes, including the spinner and
            // expandability flags used by the options menu.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingInfoItem != null)
                gettingTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Shows the saved title again; this also looks up trackTitleView early.
            if (statusText != null)
                setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Determine what file was requested.
        Intent intent = getIntent();
        // AutoPlayTrack is a zero-based playlist index; the default -1 means no track was
        // requested.
        if (intent != null)
        {
            startTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            boolean fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // A plain launch never starts the first track by itself; only the intent index can start
        // playback from onCreate.
        autoPlayPending = false;

        // Are we already loading a saved playlist?
        if (!Audio378334_PlaylistManager.isLoadingOrExpanding(this))
        {
            // Check to see if this playlist could be expanded.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio378334_track_types,
                    R.array.Audio378334_track_files);
            // An expandable playlist is loaded from its saved file by the manager service: max age
            // 0 while info is being fetched or shown, otherwise 24 * 60 * 60 * 1000 = 86,400,000
            // ms, one day. The result arrives in PlaylistManagerReceiver.
            if (playlistExpandable)
            {
                needRefreshAction = true;

                // Instead of doing it ourselves, call the service to load it.
                loadPlaylistFile(gettingTrackInfo || showingTrackInfo ? 0 : 24 * 60 * 60 * 1000);
                needPlaylist = false;
            }

            if (needPlaylist)
            {
                // Build the playlist from the resources.
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                // The path identifies this playlist; expandPlaylist sets the same value, so both
                // routes build playlists with the same path.
                playlistExpander.path = "Audio378334/playlist_844708_686881_378334";
                Playlist.PlaylistExpander resourceExpander = playlistExpander.fromResources(this,
                        R.array.Audio378334_track_files, R.array.Audio378334_track_titles,
                        R.array.Audio378334_track_descriptions, R.array.Audio378334_track_types);
                // Modes come from getShuffleMode and getRepeatMode, so modes stored by an earlier
                // session apply to the freshly built playlist.
                resourceExpander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.ownerClassName = getClass().getName();

                // This is the playlist the adapter shows and that the play paths later hand to the
                // service.
                playlist = resourceExpander.build();

                // The service is not bound yet in onCreate, so this installs the adapter and
                // restores the scroll position; starting a requested track waits for
                // onServiceConnected.
                refreshPlaylistAdapter();
            }
        }
        else
        {
            // A load is already running; on a fresh start check whether the
            // playlist can be expanded.
            if (savedInstanceState == null)
                needRefreshAction = playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio378334_track_types,
                        R.array.Audio378334_track_files);

            // The menu does not exist yet at this point, so this only queues the spinner through
            // startProgressWhenReady. onCreateOptionsMenu starts it later.
            if (Audio378334_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }

        // Set the music volume control to the appropriate one.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the ads.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // Ads go into contentAdLayout; onDelayedAdLoad makes the same call again later.
        AdHelper.loadContentAd(this, layout);

        // Remember the current rotation.
        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        // With no default display lastRotation keeps its -1.
        if (display != null)
            lastRotation = display.getRotation();

        // Passing -1 makes applyToolbarColors take its tints from the toolbar theme until a swatch
        // arrives in onToolbarSwatchReady.
        applyToolbarColors(-1);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Binds both services and registers the three local receivers; each step is skipped when its
     * flag or reference shows it is already done, and onStop undoes all of them.
     */
    @Override
    protected void onStart()
    {
        super.onStart();
        // Read on every start, so a changed preference takes effect when the user comes back.
        this.playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            // bindService with BIND_AUTO_CREATE creates the service if it is not running; the
            // connection result arrives in playerConnection.
            Intent service = new Intent("com.obmeren.twicebdz.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Binding is skipped once cacheConnection has reported a connection; cacheServiceBound is
        // set only there.
        if (!cacheServiceBound)
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

        // Start receiving status updates from the audio Service.
        if (audioServiceReceiver == null)
        {
            IntentFilter audioServiceFilter = new IntentFilter("com.obmeren.twicebdz.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.obmeren.twicebdz.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.obmeren.twicebdz.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.obmeren.twicebdz.broadcast.ERROR");
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
        }

        // Start receiving updates from the SetRingtoneService.
        if (setRingtoneReceiver == null)
        {
            IntentFilter setRingtoneFilter = new IntentFilter("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("com.obmeren.twicebdz.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
        }

        // Start receiving updates from the PlaylistManager Service.
        if (playlistManagerReceiver == null)
        {
            IntentFilter playlistFilter = new IntentFilter("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
        }

        // Runs after the receivers are registered, so the controls show the current service state,
        // or the idle look when the service is not connected yet.
        updateSeekBarState();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop are sent to the service as
     * start intents; prev and next move the service's track when it holds this playlist and
     * otherwise only move the local cursor; shuffle and repeat cycle the stored modes.
     */
    @Override
    public void onClick(View view)
    {
        if (view == null)
            return;
        int id = view.getId();
        if (id == R.id.play)
        {
            // Start playing immediately.
            if (audioService != null)
            {
                // Copy the playlist to the audio service.
                audioService.setPlaylist(playlist);
                // Play always hands this activity's playlist to the service first, so pressing
                // play switches the service away from any other playlist it held.
                audioService.retryCount = 0;

                Intent service = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                // Playback starts from the playlist's current index, or from index 0 when there is
                // no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                service.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", trackIndex);
                service.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                startService(service);

                String eventName = getEventName();
                String description = getActivityTitleForAnalytics();
            }
            return;
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(service);
            }
            return;
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(service);
            }
            return;
        }
        else if (id == R.id.prev)
        {
            // When the service holds this playlist the service changes track itself; otherwise
            // only the displayed current index moves and nothing starts playing.
            if (isCurrentPlaylist())
            {
                Intent service = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
            if (playlist != null)
            {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.next)
        {
            if (isCurrentPlaylist())
            {
                Intent service = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(service);
                return;
            }
            if (playlist != null)
            {
                playlist.next(Playlist.AdvanceMode.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                String error = getString(R.string.error_no_playlist);
                Toast.makeText(this, error, Toast.LENGTH_LONG).show();
            }
            return;
        }
        else if (id == R.id.indicator_shuffle)
        {
            // Toggle the shuffle icon.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            // Any mode other than SEQUENTIAL counts as on, so each tap flips between SEQUENTIAL
            // and SHUFFLE and shows a toast naming the new state.
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                // Set to shuffle.
                String message = getString(R.string.audio_shuffle_is_on);
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
            }
            else
            {
                // Set to sequential.
                String message = getString(R.string.audio_shuffle_is_off);
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Toggle the repeat icon.
            Playlist.RepeatMode repeatMode = getRepeatMode();

            // Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
            // the new mode.
            switch (repeatMode)
            {
                case OFF:
                    // Set to ONE_TRACK.
                    String messageOne = getString(R.string.repeating_current_song);
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, messageOne);
                    break;
                case ONE_TRACK:
                    // Set to ALL_TRACKS.
                    String messageAll = getString(R.string.repeating_all_songs);
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, messageAll);
                    break;
                case ALL_TRACKS:
                    // Set to no repeat.
                    String messageOff = getString(R.string.repeat_is_off);
                    setRepeatMode(Playlist.RepeatMode.OFF, messageOff);
                    break;
            }
        }
    }

    /**
     * Row taps play the tapped index; negative positions such as RecyclerView.NO_POSITION are
     * ignored.
     */
    @Override
    public void onItemClick(int position)
    {
        if (position < 0)
            return;
        playTrackAt(position);

        String eventName = getEventName();
        String description = getActivityTitleForAnalytics();
    }

    /**
     * Builds the long-press menu for one row. Each item's group id selects the action in
     * onContextItemSelected and its item id carries the row position, so one handler serves every
     * row; an invalid position gives an empty menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        if (playlist != null && playlist.isValidIndex(position))
        {
            AudioItem item = playlist.getItem(position);
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            // Ringtone is offered only when the device reports a phone radio; setSound checks this
            // again before acting.
            if (ringtoneAllowed && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            // Download, cancel, delete and reset need an item that is downloadable and not a live
            // stream; groups 11 and 12 repeat this check when selected.
            if (item != null && item.isDownloadable() && !item.type.isLiveStream())
            {
                menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
                menu.add(12, position, 0, R.string.audio_context_menu_download);
                menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
                menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
                menu.add(18, position, 0, R.string.audio_context_menu_reset_position);
            }
        }
    }

    /**
     * Maps the group id back to an action and the item id back to a playlist index. All groups
     * listed below report the item as handled, even when their conditions fail; unknown groups go
     * to the superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        // An item id of -1 carries no row position, so such items are left to the superclass.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        switch (groupId)
        {
            case 1:
                // Setting a sound needs write-settings access first; without it the user is sent
                // to the system screen, and onActivityResult resumes with the storage permission
                // step.
                if (ringtoneAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(1, itemId);
                    else
                        requestWriteSettingsThenSet(1, itemId);
                }
                break;

            case 2:
                if (notificationAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(2, itemId);
                    else
                        requestWriteSettingsThenSet(2, itemId);
                }
                break;

            case 3:
                if (alarmAllowed)
                {
                    if (canWriteSettings())
                        requestStoragePermissionThenSet(3, itemId);
                    else
                        requestWriteSettingsThenSet(3, itemId);
                }
                break;

            case 4:
                if (shareAllowed)
                {
                    Intent shareIntent = null;
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemId);
                        if (audioItem != null)
                        {
                            // The share text describes the item with its details and URL; the
                            // app-name message is used when that text comes out empty.
                            String shareMessage = getListeningToText(audioItem);
                            if (shareMessage.length() == 0)
                                shareMessage = getString(R.string.listening_to,
                                        AppInfo.getName(this, appNameResId));
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    if (shareIntent != null)
                        startActivity(shareIntent);
                }
                break;

            case 6:
                // Show the track info.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        // The item is parked in pendingInfoItem and the progress dialog shown;
                        // onPrepareDialog for id 3 reads it and starts the metadata fetch.
                        pendingInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;

            case 11:
                // Download the track and play it when done.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator. With
                        // the same component, action and request code, the platform would hand
                        // back one shared PendingIntent carrying the first intent's extras,
                        // because flags are 0.
                        int requestCode = IdGenerator.next();
                        Playlist currentPlaylist = playlist;
                        String title = audioItem.title;
                        // The play intent bundles track index, player type 0, playlist id, the
                        // manager's action prefix, the title when non-empty and a load intent for
                        // Audio378334_playlist.json; it is wrapped in a PendingIntent that goes to
                        // the cache service with the download request.
                        Intent playIntent = new Intent("com.obmeren.twicebdz.audio.action.PLAY", null,
                                this, AudioService.class);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", itemId);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                        if (currentPlaylist != null)
                            playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_ID", currentPlaylist.id);
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio378334_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty())
                            playIntent.putExtra("com.obmeren.twicebdz.extra.TITLE", title);
                        Intent loadIntent = Audio378334_PlaylistManager.createLoadIntent(this,
                                "Audio378334_playlist.json");
                        playIntent.putExtra("com.obmeren.twicebdz.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null)
                        {
                            // A bound cache service is called directly; otherwise the same request
                            // goes out as a DOWNLOAD start intent with AUTOPLAY true and the
                            // pending play intent, and startService starts the cache service if
                            // needed.
                            if (audioCacheService != null)
                                audioCacheService.download(audioItem.uri, false, true, playPendingIntent);
                            else
                            {
                                Intent downloadIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }

                            String eventName = getEventName();
                            String description = getActivityTitleForAnalytics();
                        }
                        else
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    }
                }
                break;

            case 12:
                // Download the track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Plain download: the same two routes as group 11, without a play intent
                        // and with AUTOPLAY false.
                        if (audioCacheService != null)
                            audioCacheService.downloadFile(audioItem.uri);
                        else
                        {
                            Intent downloadIntent = new Intent("com.example.twicebdz.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.example.twicebdz.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;

            case 13:
                // Cancel the download.
                if (playlist != null && audioCacheService != null)
                {
                    // Cancelling works only through the bound cache service; there is no
                    // start-intent fallback as for download and delete.
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                        audioCacheService.cancelDownload(audioItem.uri);
                }
                break;

            case 14:
            case 15:
                playTrackAt(itemId);

                String eventName = getEventName();
                String description = getActivityTitleForAnalytics();
                break;

            // Pause acts only on the row that is the current track of the playlist the service is
            // playing; any other row does nothing. Autoadvance is turned off before the pause
            // intent is sent.
            case 16:
                // Pause the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;

            // Stop uses the same guards as pause and sends the service's stop action.
            case 17:
                // Stop the track if it is the current one.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                {
                    audioService.retryCount = 0;
                    audioService.setPlayWhenReady(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;

            // Reset position: for the playing track the player also seeks to 0; in both branches
            // the entry's stored position is reset to 0 through the bound cache service, and the
            // list is redrawn only when one of those happened.
            case 18:
                // Rewind the track to the start.
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.retryCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                            audioCacheService.resetPosition(playlist.getEntry(itemId), 0);
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.resetPosition(playlist.getEntry(itemId), 0);
                        changed = true;
                    }
                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
                break;

            // Deletes the cached copy through the bound cache service or, when unbound, through a
            // DELETE start intent naming the track URI.
            case 19:
                // Delete the downloaded track.
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (audioCacheService != null)
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        else
                        {
                            Intent deleteIntent = new Intent("com.example.twicebdz.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.example.twicebdz.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        // Every group above reaches here, so the item counts as consumed even when nothing was
        // done.
        return true;
    }

    /**
     * Undoes onStart: saves an expandable playlist unless the manager is already saving or
     * expanding, cancels the cache pass, unbinds both services, unregisters the receivers, drops
     * cached views and stops the spinner.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Cache the playlist, if we need to.
        if (playlistExpandable && !Audio378334_PlaylistManager.isSavingOrExpanding(this))
            savePlaylistFile();

        // Turn off the cache sync task.
        if (cacheSyncTask != null)
        {
            // cancel(true) may interrupt the background thread, and the loops in doInBackground
            // also stop at their next isCancelled check.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind the audio service.
        if (serviceBound || serviceBinding)
        {
            // Unbinding also drops a binding still waiting for its connection. Both flags are
            // reset so the next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Unregister our receivers.
        if (audioServiceReceiver != null)
        {
            // Each receiver reference is nulled so the next onStart creates and registers a fresh
            // one.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Make sure we get references reloaded.
        trackTitleView = null;
        seekBar = null;

        // Clears the queued spinner flag and collapses the refresh item if the menu has one.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy()
    {
        // Cancels a running info fetch and drops the pending item and the service reference before
        // the activity goes away.
        if (infoTask != null)
        {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Looks up the seek bar again and brings it, the time labels, title and play/pause buttons in
     * line with the service. When the service is missing or holds another playlist everything
     * resets to the idle look; otherwise position and duration come from the service and a
     * one-second progress loop is posted while playing.
     */
    private void updateSeekBarState()
    {
        // Update the seekbar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);

                // Update the play/pause state.
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopTimeBlink();

                // Rows are redrawn as well, so the list reflects the reset state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else
            {
                seekBar.setEnabled(true);
                // Duration and position are read only from a prepared player; an unprepared one
                // just zeroes the bar.
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when nothing meaningful is shown yet, so an error
                    // message set by the ERROR broadcast stays visible.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int progress = audioService.getPosition();
                    if (progress != -1)
                    {
                        seekBar.setProgress(progress);
                        setCurrentTimeText(TimeFormat.format(progress));
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }
                    // A duration of -1 from the service is shown as 0:00.
                    int duration = audioService.getDuration();
                    if (duration != -1)
                        setTotalTimeText(TimeFormat.format(duration));
                    else
                        setTotalTimeText("0:00");

                    // Update the playing time.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);
                // A new listener is installed on each call. Only user drags act: they seek the
                // player when the service holds this playlist and always update the current time
                // label.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            // Seek to the new position.
                            if (isCurrentPlaylist())
                                audioService.seekTo(progress);
                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                // Set the play and pause buttons to a consistent state.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Shows the pause button while playing this playlist, otherwise the play button.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        // Pause shows only when playing and the service holds this activity's playlist; one button
        // is always visible and the other gone.
        boolean showPause = playing && isCurrentPlaylist();

        if (playButton == null)
            playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null)
        {
            if (showPause)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null)
        {
            if (showPause)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Updates the shuffle icon.
     *
     * @param shuffleMode the shuffle mode to indicate.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        // Toggle the shuffle icon.
        ImageButton shuffleIcon = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            Resources resources = getResources();
            // SEQUENTIAL and unknown modes use the shuffle drawable with inactiveTint. SHUFFLE keeps
            // the current drawable and uses defaultTint.
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    shuffleIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the shuffle mode.
     *
     * @param shuffleMode the shuffle mode to set.
     * @param message a message to be displayed to indicate the new mode, null if no message
     *                should be shown.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        // Update the shuffle mode of the activity playlist.
        if (playlist != null)
        {
            // The activity playlist is reshuffled on every switch to SHUFFLE.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the shuffle mode of the audio service playlist, if it exists.
        Playlist servicePlaylist = null;
        if (audioService != null)
            servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                // Generate a new shuffle if not the same playlist.
                boolean isSamePlaylist = false;
                // A service playlist whose order already matches this one keeps its order, so the
                // playing sequence is not reshuffled under it; otherwise the service playlist gets
                // its own new shuffle.
                if (playlist != null)
                    isSamePlaylist = servicePlaylist.hasSameOrder(playlist);
                if (!isSamePlaylist)
                    servicePlaylist.shuffle();
            }
        }

        // Update the shuffle indicator.
        updateShuffleIcon(shuffleMode);

        // Store the shuffle mode in preferences.
        SharedPreferences preferences = getSettingsPrefs();
        // Stored under PLAYLIST_MODE; commit writes synchronously, so the next getShuffleMode
        // reads the new value.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        // Options menu choices pass null and get no toast; the toolbar buttons pass a message.
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the shuffle mode. In order of priority:
     *   1) The stored preference for the shuffle icon.
     *   2) The current activity playlist shuffle mode.
     *   3) The current service playlist shuffle mode.
     *   4) Default shuffle mode to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        // Check for the shuffle mode preference.
        SharedPreferences preferences = getSettingsPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if (preferences != null)
        {
            // The default name makes a missing key read as SEQUENTIAL; valueOf throws
            // IllegalArgumentException when the stored string names no ShuffleMode constant.
            String defaultShuffleMode = Playlist.ShuffleMode.SEQUENTIAL.name();
            String playlistMode = preferences.getString("PLAYLIST_MODE", defaultShuffleMode);
            shuffleMode = Playlist.ShuffleMode.valueOf(playlistMode);
        }

        // If no preference, use the current playlist setting.
        if (shuffleMode == null)
        {
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Updates the repeat icon.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            Resources resources = getResources();
            // ALL_TRACKS and ONE_TRACK use defaultTint. OFF and unknown modes use inactiveTint.
            switch (repeatMode)
            {
                case ALL_TRACKS:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
                    break;
                case OFF:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatIcon.setImageDrawable(resources.getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        // Update the repeat mode of the service playlist, if it exists.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the repeat mode of the activity playlist.
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Update the repeat indicator.
        updateRepeatIcon(repeatMode);

        // Store the repeat mode in preferences.
        SharedPreferences preferences = getSettingsPrefs();
        // Stored under REPEAT_MODE; unlike shuffle, the service receives the mode through
        // setRepeatMode rather than a field on its playlist.
        if (preferences != null)
        {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Gets the repeat mode. In order of priority:
     *   1) The stored preference for the repeat icon.
     *   2) The current activity playlist repeat mode.
     *   3) The current service playlist repeat mode (if activity has no playlist).
     *   4) Default repeat mode to OFF.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null)
        {
            String defaultRepeatMode = Playlist.RepeatMode.OFF.name();
            // A missing key reads as OFF; a stored string that names no RepeatMode constant makes
            // valueOf throw.
            String repeat = preferences.getString("REPEAT_MODE", defaultRepeatMode);
            repeatMode = Playlist.RepeatMode.valueOf(repeat);
        }

        if (repeatMode == null)
        {
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else if (audioService != null)
                repeatMode = audioService.getRepeatMode();
            else
                repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * One file shared by every instance of this screen, separate from the per-activity preferences
     * that hold the list position.
     */
    private SharedPreferences getSettingsPrefs()
    {
        // The shuffle and repeat keys live in this file, while the list position uses
        // getPreferences.
        return getSharedPreferences("com.sampledev.twicebdz.AudioActivity",
                Context.MODE_PRIVATE);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Initialize the ads.
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, layout);
    }

    /**
     * Persists the first fully visible row, the playlist's playback state name and its current
     * index into this activity's own preferences; refreshPlaylistAdapter reads listIndex back to
     * restore the scroll.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // Store the list position and the player state.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (-1) comes back when no row is fully visible, for example with an empty
            // list, and is stored as 0.
            if (listIndex == RecyclerView.NO_POSITION)
                listIndex = 0;

            SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null)
                {
                    ed.putInt("listIndex", listIndex);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    ed.commit();
                }
            }
        }
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        // Cleared on every pause, after the playback state has been saved.
        retainingInstance = false;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is handing off to a configuration change before delegating to
        // the superclass.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Hands the playlist to the adapter, restores the list position and
     * starts a requested track.
     */
    private void refreshPlaylistAdapter()
    {
        int index = 0;

        if (recyclerView == null)
            return;

        // The adapter is created once with this activity as both click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null)
            recyclerView.setAdapter(new PlaylistAdapter(this,
                this, this, playlist, R.layout.audio_list_row_audio378334));
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // Retrieve the last index that was viewed in the recycler view.
        SharedPreferences prefs = getPreferences(Activity.MODE_PRIVATE);
        if (prefs != null)
        {
            // The saved row is scrolled to on every call, including after a playlist load or
            // expand completes.
            index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        // Check to see if we had a startTrack or autoplay argument.
        if (playlist != null && audioService != null)
        {
            if (startTrackIndex >= 0)
            {
                // Start the track if the player is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so this reads: stopped, or paused on another playlist;
                // a service that is neither stopped nor paused is left alone.
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(startTrackIndex);

                // Cleared even when the track was not started, so the intent index applies at most
                // once.
                startTrackIndex = -1;
            }
            else
            {
                if (!autoPlayPending)
                    return;

                // Start the first track if the player is stopped, or paused on another playlist.
                boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isSamePlaylist)
                    playTrackAt(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * Stops blinking the current time.
     */
    private void stopTimeBlink()
    {
        // The label is forced visible because the blink may have stopped on its hidden phase.
        if (blinkController != null && currentTimeView != null)
        {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    // Blinks the current time while paused.
    private BlinkTimer blinkController = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            // Each tick alternates the label between visible and invisible; BlinkTimer sets the
            // tick rate and decides when ticks stop.
            if (currentTimeView != null)
            {
                if (timeBlinkOn)
                    currentTimeView.setVisibility(View.VISIBLE);
                else
                    currentTimeView.setVisibility(View.INVISIBLE);
                timeBlinkOn = !timeBlinkOn;
            }
        }
    });

    /**
     * Polls the service position once a second while it is playing and reposts itself; a position
     * of -1 shows 0:00, and the loop ends when playback stops or when the service or seek bar
     * reference is null.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService == null)
                return;
            if (seekBar == null)
                return;

            int progress = audioService.getPosition();
            if (progress != -1)
            {
                seekBar.setProgress(progress);
                setCurrentTimeText(TimeFormat.format(progress));
            }
            else
            {
                seekBar.setProgress(progress);
                setCurrentTimeText("0:00");
            }

            // Update the playing time.
            if (audioService.isPlaying())
                seekBar.postDelayed(progressUpdater, 1000);
        }
    };

    /**
     * Both time setters look their view up on first use and silently skip a missing view.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
            currentTimeView = (TextView)findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
            totalTimeView = (TextView)findViewById(R.id.time_total);
        if (totalTimeView != null)
            totalTimeView.setText(text);
    }

    /**
     * Receives the audio service broadcasts.
     */
    public class AudioServiceReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Drops every broadcast while the service holds another playlist, so playback of some
         * other playlist never touches these controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            RecyclerView.Adapter adapter;
            String action = intent.getAction();

            if (!isCurrentPlaylist())
                return;
            if ("com.obmeren.twicebdz.broadcast.STATE_CHANGED".equals(action))
            {
                // Get the state changed.
                Intent i = intent;
                if (i != null)
                {
                    String stateName = i.getStringExtra("com.obmeren.twicebdz.extra.STATE");
                    int playerType = i.getIntExtra("com.obmeren.twicebdz.extra.PLAYER_TYPE", 0);
                    // The STATE extra must name a PlaybackState constant; a missing or unknown
                    // name makes valueOf throw.
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                    switch (state)
                    {
                        // Stopped resets the position to 0:00, shows play, ends the blink and
                        // blanks the title unless it already says no track.
                        case Stopped:
                            // Reset the seekbar.
                            if (seekBar == null)
                                seekBar = (SeekBar)findViewById(R.id.seekbar);
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");

                            // Update the play and pause buttons.
                            updatePlayPauseButtons(false);
                            stopTimeBlink();

                            // Clear the title unless it shows no track.
                            if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                                setTrackTitle("");

                            break;

                        // Paused keeps the position on screen and blinks the time label.
                        case Paused:
                            // Update the play and pause buttons.
                            updatePlayPauseButtons(false);

                            // Blink the current time.
                            if (blinkController != null)
                                blinkController.start();
                            break;

                        // Playing re-runs updateSeekBarState, which reads the duration and starts
                        // the progress loop.
                        case Playing:
                            updateSeekBarState();

                            // Update the play and pause buttons.
                            updatePlayPauseButtons(true);
                            stopTimeBlink();
                            break;

                        // Preparing shows pause early, puts up the new now-playing text and resets
                        // the position for the coming track.
                        case Preparing:
                            if (audioService != null)
                            {
                                // Update the track title.
                                setTrackTitle(audioService.getNowPlayingText());
                            }

                            // Update the play and pause buttons.
                            updatePlayPauseButtons(true);
                            stopTimeBlink();

                            // Reset the progress bar.
                            if (seekBar != null)
                                seekBar.setProgress(0);
                            setCurrentTimeText("0:00");
                            break;
                    }

                    // Update the adapter.
                    adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            else if ("com.obmeren.twicebdz.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position updates are applied directly; seekBar may be null after onStop cleared
                // it, and then the update is skipped.
                if (seekBar != null)
                {
                    int progress = intent.getIntExtra("com.obmeren.twicebdz.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                }
            }
            else if ("com.obmeren.twicebdz.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty or missing text becomes the no-track string; while the player is
                // stopped, any other text is blanked unless no-track already shows.
                String nowPlayingText = intent.getStringExtra("com.obmeren.twicebdz.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped)
                {
                    // Stopped: clear the text unless the title shows no track.
                    if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                // Display the new text.
                setTrackTitle(nowPlayingText);
            }
            else if ("com.obmeren.twicebdz.broadcast.TRACK_CHANGED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.obmeren.twicebdz.broadcast.ERROR".equals(action))
            {
                // Get the error message.
                String error = intent.getStringExtra("com.obmeren.twicebdz.extra.ERROR_MESSAGE");
                // An error replaces the title until the next now-playing text or Preparing state
                // overwrites it.
                if (error != null)
                    setTrackTitle(error);
            }
        }
    }

    /**
     * Receives the SetRingtoneService broadcasts.
     */
    public class SetRingtoneReceiver extends android.content.BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if (!"com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET".equals(action))
                "com.obmeren.twicebdz.SetRingtoneService.ERROR".equals(action);
        }
    }

    /**
     * Receives the PlaylistManager service broadcasts.
     */
    public class PlaylistManagerReceiver extends android.content.BroadcastReceiver
    {
        /**
         * Handles results from the playlist manager. Loaded and expanded playlists replace the
         * activity's playlist but keep the current modes; not-loaded starts an expand; an
         * expanding error stops the spinner.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: the service takes the new list only when
                // it has none or holds the old version of this playlist, so playback of another
                // playlist is not taken over.
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                // Modes are read before the swap because getShuffleMode and getRepeatMode fall
                // back to the playlist's fields when no preference supplies them.
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get the new playlist.
                Playlist newPlaylist = Audio378334_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    // updateServicePlaylist carries the playing track and player state over to the
                    // new object when the service holds the same playlist.
                    updateServicePlaylist(playlist);

                    // Update the adapter.
                    refreshPlaylistAdapter();

                    // Update the mode icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    // A loaded playlist is saved straight back; the expand route saves through its
                    // SAVE_AFTER_EXPANDING extra instead.
                    savePlaylistFile();

                    // Hands the new list over again only when startPlaying held, resetting
                    // retryCount with it.
                    if (startPlaying)
                    {
                        // Copy the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    // Update the play/pause state.
                    updateSeekBarState();
                    // A paused session of this playlist resumes the blink once the controls are
                    // refreshed.
                    if (audioService != null && isCurrentPlaylist())
                    {
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                        {
                            if (blinkController != null)
                                blinkController.start();
                        }
                    }
                }
            }
            else if ("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Load a new playlist.
                expandPlaylist();
            }
            else if ("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean startPlaying = audioService != null && (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode oldRepeatMode = getRepeatMode();
                Playlist.ShuffleMode oldShuffleMode = getShuffleMode();

                // Get the new playlist.
                Playlist newPlaylist = Audio378334_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null)
                {
                    playlist = newPlaylist;
                    playlist.repeatMode = oldRepeatMode;
                    playlist.shuffleMode = oldShuffleMode;

                    updateServicePlaylist(playlist);

                    // Update the adapter.
                    refreshPlaylistAdapter();

                    // Update the mode icons.
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (startPlaying)
                    {
                        // Copy the new playlist to the service.
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                // The spinner stops even when the manager returned no playlist.
                stopRefreshAnimation();
            }
            else if ("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // Nothing to do.
            }
            else if ("com.sampledev.twicebdz.Audio378334.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Get the error.
                String status = intent.getStringExtra("com.sampledev.twicebdz.PlaylistManager.extra.STATUS");
                if (status != null)
                {
                    // The STATUS extra must name a PlaylistStatus constant; only ERROR_EXPANDING
                    // has a visible effect.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            // Stop the refresh animation.
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    /**
     * Receives the audio cache service broadcasts.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Hands the new playlist to the audio service, carrying over the current
     * track and player state when the service holds a matching playlist.
     */
    private void updateServicePlaylist(Playlist newPlaylist)
    {
        // Both callers assign playlist = newPlaylist first, so the matches check compares the
        // service list with the new one. When they do not match but isSameAs treats them as the
        // same playlist, the current track is found in the new list and made current; the player's
        // state is then copied onto the new list before the hand-over.
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.emptyPlaylist();
                if (!servicePlaylist.matches(playlist))
                {
                    // Leave the service alone if it holds another playlist.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // When the service's own index is -1 or no longer points at the item it is
                    // playing, the track is searched for in the new list instead.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex),
                            audioService.getCurrentItem()))
                    {
                        // Find the current track in the new playlist.
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null)
                        {
                            trackIndex = newPlaylist.indexOf(currentTrack);
                            // A track not found as an item is looked up by its URI; a final -1 is
                            // not a valid index, so the new list's current index then stays as it
                            // was built.
                            if (trackIndex == -1)
                                trackIndex = newPlaylist.indexOf(currentTrack.uri);
                        }
                        else
                            trackIndex = -1;
                    }

                    // Update the current track.
                    if (newPlaylist.isValidIndex(trackIndex))
                        newPlaylist.setCurrentIndex(trackIndex);
                }

                // Update the new playlist with the current player state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Set the new playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Inflates the list menu, pins share to the action bar when enabled, and keeps the refresh
     * item only while a refresh action is needed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // Share is forced into the action bar with its icon; when disabled the item is removed
        // from the menu.
        if (shareMenuShown)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
            menu.removeItem(R.id.share);

        // If we are expanding the playlist, put up an action bar progress spinner.
        if (needRefreshAction)
        {
            // The refresh item is kept so the spinner can expand it as an action view; a spinner
            // queued before the menu existed starts now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            // Without the item, later spinner calls only change the startProgressWhenReady flag.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the radio items that match the stored modes each time the menu is about to open.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // Set up the shuffle mode.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null)
            {
                // Any mode other than SEQUENTIAL checks the on item.
                int id = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        // Setup the repeat mode.
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null)
        {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null)
            {
                // Determine the proper radio button to check.
                int id = R.id.repeat_mode_off;
                // repeat_mode_off stays checked if a mode outside the three cases comes back.
                switch (getRepeatMode())
                {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = subMenu.findItem(id);
                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles the toolbar menu; items not marked handled are offered to the superclass, whose
     * answer becomes the return value.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        boolean handled = false;
        switch (id)
        {
            // Always answers with a no-current-track toast.
            case R.id.goto_current_track:
                String message = getString(R.string.no_current_track);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.share:
                // Let the user share what is being listened to.
                String shareMessage = "";
                // A prepared player supplies the now-playing text plus the track URL when the item
                // has one: now playing "Song" with URL u gives the listening_to text for Song,
                // then " u". Otherwise the playlist's current item is described with
                // getListeningToText.
                if (audioService != null && audioService.isPrepared())
                {
                    // Share the current track.
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track)))
                        shareMessage = getString(R.string.listening_to, trackTitle);
                    AudioItem currentTrack = audioService.getCurrentItem();
                    if (currentTrack != null && currentTrack.hasUrl())
                    {
                        // Add the URI.
                        if (shareMessage.length() > 0)
                            shareMessage += " ";
                        shareMessage += currentTrack.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                    shareMessage = getListeningToText(playlist.getCurrentItem());
                // The app-name message is the fallback when no track text could be built.
                if (shareMessage.length() == 0)
                    shareMessage = getString(R.string.listening_to,
                            AppInfo.getName(this, appNameResId));
                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(shareIntent);
                handled = true;
                break;

            // Saves the scroll position first so refreshPlaylistAdapter can restore it when the
            // expanded playlist arrives.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();

                String eventName = getEventName();
                String description = getActivityTitleForAnalytics();
                handled = true;
                break;

            // handled stays false for the shuffle items, so they are also offered to
            // super.onOptionsItemSelected.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items apply only with a playlist; without one they fall through to the
            // superclass.
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.stop:
                // Stop the music player.
                if (audioService != null)
                {
                    Intent service = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(service);
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                handled = false;
            else
                handled = true;
        }

        return handled;
    }

    /**
     * Cancels the expand progress on the menubar.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            // Collapsing the action view hides the spinner.
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Starts the refresh spinner on the menubar, or queues it until the menu exists.
     */
    private void startRefreshAnimation()
    {
        boolean trySettingQueued = false;
        // With a menu item the spinner expands at once and the queue flag is cleared; without one
        // the request is queued in startProgressWhenReady.
        if (refreshMenuItem != null)
        {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            trySettingQueued = false;
        }
        else
            trySettingQueued = true;
        startProgressWhenReady = trySettingQueued;
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Reloads or expands the playlist when the activity restarts.
     */
    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed on restart.
        super.onRestart();

        if (playlistExpandable)
        {
            AdHelper.onActivityRestart();

            // The status left by the manager decides: EXPANDED runs a fresh expand, SAVED reloads
            // the file with a one-day max age (86,400,000 ms), and any other status does nothing.
            PlaylistStatus playlistStatus = Audio378334_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (playlistStatus == PlaylistStatus.SAVED)
                loadPlaylistFile(24 * 60 * 60 * 1000);
        }
    }

    /**
     * Called to restore the state of a previously saved activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called to save the current state of the activity.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Writes the keys onCreate reads back. pendingInfoItem is stored only when set, so a
        // missing key restores as null.
        super.onSaveInstanceState(outState);

        // Remember whether we're getting info.
        if (pendingInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingInfoItem);

        outState.putString("LastBad7Html", lastBadHtml);

        // Remember if we're showing track info.
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // Scroll is captured from the live dialog view only while it shows; otherwise the last
        // stored trackInfoScrollY is written.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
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

        // Save any status update.
        outState.putString("StatusText", statusText);
    }

    /**
     * Tells the service to save the current playlist.
     */
    private void savePlaylistFile()
    {
        // The playlist travels through the manager's static current-playlist slot, set before the
        // service is started; the intent carries only the file name.
        Intent command = new Intent("com.sampledev.twicebdz.Audio378334.PlaylistManager.action.SAVE", null,
                Audio378334.this, Audio378334_PlaylistManager.class);
        command.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.FILENAME", "Audio378334_playlist.json");
        Audio378334_PlaylistManager.setCurrentPlaylist(playlist);
        startService(command);
    }

    /**
     * Tells the service to load a saved playlist.
     *
     * @param expiryMillisecs the maximum age in milliseconds before the playlist expires.  Set
     *                        to 0 for immediate.
     */
    private void loadPlaylistFile(long expiryMillisecs)
    {
        Intent command = new Intent("com.sampledev.twicebdz.Audio378334.PlaylistManager.action.LOAD", null,
                Audio378334.this, Audio378334_PlaylistManager.class);
        command.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.FILENAME", "Audio378334_playlist.json");
        // The max age travels as a long extra; 0 is the immediate-expiry value from the javadoc.
        command.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.MAX_AGE_MILLISECS", expiryMillisecs);
        startService(command);
    }

    /**
     * Creates a dialog to display.
     */
    @Override
    protected Dialog onCreateDialog(int dialogId)
    {
        // Dialog 2 shows track info and dialog 3 an indeterminate progress while info is fetched;
        // other ids go to the superclass.
        switch (dialogId)
        {
            case 2:
                // Inflate the audio dialog content from xml.
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setTitle(R.string.audio_context_menu_track_info)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener()
                    {
                        @Override
                        public void onCancel(DialogInterface dialogInterface)
                        {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress stops the fetch and removes the dialog so the next
                // request builds a fresh one; with no running task the cancel does nothing here.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        if (infoTask != null)
                        {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;
        }

        return super.onCreateDialog(dialogId);
    }

    @Override
    protected void onPrepareDialog(int dialogId, Dialog dialog)
    {
        super.onPrepareDialog(dialogId, dialog);
        // For dialog 2 each section (heading, divider line, text) is shown only when its text is
        // non-empty; the title falls back to the no-title string.
        if (dialogId == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                // Title.
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));

                // Artist.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistText != null)
                        artistText.setVisibility(View.GONE);
                }

                // Album.
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumText != null)
                        albumText.setVisibility(View.GONE);
                }

                // Year.
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearText != null)
                        yearText.setVisibility(View.GONE);
                }

                // Shoutcast.
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastText != null)
                        shoutcastText.setVisibility(View.GONE);
                }

                // Description.
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // Restore the scroll position.
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // Scroll is restored by posting so it runs after layout, and only when a
                        // description exists; description is the last section, so returning here
                        // skips nothing else.
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionText != null)
                        descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (dialogId == 3)
        {
            // Dialog 3 starts the fetch for pendingInfoItem: live streams fetch stream metadata,
            // assets read tags from the packaged file, and other items read tags from their URI;
            // with no pending item the dialog is removed.
            final AudioItem item = pendingInfoItem;
            if (item != null)
            {
                if (item.type.isLiveStream())
                {
                    // Fetch the stream metadata.
                    if (isNewTrackInfo(item.uri))
                    {
                        pendingInfoItem = item;
                        HtmlMetadataTask streamTask = new HtmlMetadataTask(new MetadataListener()
                        {
                            @Override
                            public void onShowMetadata(TrackMetadata metadata)
                            {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void onError(String source, int code)
                            {
                                new Audio378334$16(Audio378334.this, item).onError(source, code);
                            }
                        });
                        streamTask.setOnFailure(new Audio378334$19(Audio378334.this));
                        // The task is stored before execute so a cancel from the progress dialog
                        // can reach it.
                        infoTask = streamTask;
                        streamTask.execute(new String[]{item.uri});
                        return;
                    }
                    // Reached for a null URI or the URI held in lastBadHtml; such streams show
                    // info from the item alone.
                    showTrackInfo(item, TrackMetadata.empty());
                    return;
                }

                // Read the tags of the file.
                pendingInfoItem = item;
                TrackInfoCallback tagListener = new TrackInfoCallback()
                {
                    @Override
                    public void onTrackInfo(TrackInfo info)
                    {
                        // Null info yields null tags, and the title then falls back to the item
                        // title.
                        String title = info != null ? info.title : null, artist = info != null ? info.artist : null, album = info != null ? info.album : null, year = info != null ? info.year : null;
                        infoTask = null;
                        pendingInfoItem = null;
                        // The progress dialog is removed before the info dialog is shown.
                        removeDialog(3);

                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                        trackInfoArtist = artist;
                        trackInfoAlbum = album;
                        trackInfoYear = year;
                        // Tag-based info has no stream section, so it is blanked.
                        trackInfoShoutcast = "";
                        trackInfoDescription = item.description;
                        trackInfoScrollY = 0;

                        showingTrackInfo = true;
                        showDialog(2);
                    }
                };
                if (item.isAsset())
                {
                    AssetInfoTask assetTask = new AssetInfoTask(tagListener);
                    infoTask = assetTask;
                    try
                    {
                        String uri = item.uri;
                        String folder = playlist.folder;
                        // Assets live under the playlist folder: folder "tracks" and uri "a.mp3"
                        // open "tracks/a.mp3"; a null or empty folder opens the uri as is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    }
                    catch (IOException e)
                    {
                        // An unreadable asset still ends the progress and shows the item's own
                        // title and description through showTrackInfo with null metadata.
                        e.printStackTrace();
                        infoTask = null;
                        pendingInfoItem = null;
                        if (handler != null)
                        {
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    showTrackInfo(item, null);
                                }
                            });
                        }
                        return;
                    }
                }
                StreamInfoTask urlTask = new StreamInfoTask(tagListener);
                infoTask = urlTask;
                urlTask.execute(new String[]{item.uri});
                return;
            }
            // With no pending item the progress dialog is removed on a later pass of the main
            // thread rather than during the prepare call.
            if (handler != null)
            {
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        removeDialog(3);
                    }
                });
            }
        }
    }

    /**
     * Turns stream metadata into the info dialog text. The work is posted to the handler, so it
     * runs on the main thread whatever thread the metadata callback came from.
     */
    void showTrackInfo(AudioItem item, TrackMetadata trackMetadata)
    {
        // Make sure we don't duplicate the request.
        infoTask = null;
        pendingInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // Remove the progress indicator.
                    removeDialog(3);

                    // Populate the shoutcast information.
                    String trackInfoShoutcastText = "";
                    // The instance returned by TrackMetadata.empty() counts as no metadata, the
                    // same as null, and leaves only the item title.
                    if (trackMetadata != null && trackMetadata != TrackMetadata.empty())
                    {
                        String lineEnding = System.getProperty("line.separator");

                        // With a stream title, the title becomes the item title, a blank line and
                        // the stream title; otherwise just the item title.
                        trackInfoTitle = trackMetadata.getStreamTitle().length() > 0 ?
                                item.title + lineEnding + lineEnding +
                                        trackMetadata.getStreamTitle() :
                                item.title;

                        // Any non-zero status reads as online.
                        int status = trackMetadata.status != 0 ?
                                R.string.metadata_status_online :
                                R.string.metadata_status_offline;
                        trackInfoShoutcastText = getString(status) + lineEnding;

                        trackInfoShoutcastText += getString(R.string.metadata_current_listeners,
                                trackMetadata.currentListeners, trackMetadata.uniqueListeners) + lineEnding;
                        trackInfoShoutcastText += getString(R.string.metadata_peak_listeners,
                                trackMetadata.peakListeners) + lineEnding;
                        trackInfoShoutcastText += getString(R.string.metadata_max_listeners,
                                trackMetadata.maxListeners) + lineEnding;
                        trackInfoShoutcastText += getString(R.string.metadata_bitrate,
                                trackMetadata.bitrate);
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = trackInfoShoutcastText;

                    // These properties are not available for streams.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;

                    showDialog(2);

                    isNewTrackInfo(item.uri);
                }
            });
    }

    /**
     * Saved and restored under LastBad7Html; volatile makes a write on one thread visible to
     * readers on another.
     */
    volatile String lastBadHtml;

    /*
    * Returns true if the uri is not the last bad one.
    */
    private boolean isNewTrackInfo(String uri)
    {
        if (uri == null || uri.equals(lastBadHtml))
            return false;

        return true;
    }

    /**
     * Empty or null messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Builds the "listening to" text for the given track.
     */
    private String getListeningToText(AudioItem item)
    {
        // Builds the title with parenthesised details, then the URL. Title "Song", artist "Band",
        // album "Live" gives "Song (Band, Live)"; an album alone gives "Song (Live)"; with a URL u
        // the text becomes "Song (Band, Live) u". With no title the URI alone is used.
        String text = "";
        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear)
                {
                    String details = title + " (";
                    if (hasArtist)
                    {
                        details = details + artist;
                        if (hasAlbum)
                            details = details + ", " + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    else if (!hasAlbum)
                    {
                        if (hasYear)
                            details = details + year;
                    }
                    else
                    {
                        details = details + album;
                        if (hasYear)
                            details = details + ", " + year;
                    }
                    title = details + ")";
                }
                text = item.hasUrl() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else
            {
                String uri = item.uri;
                if (uri != null && uri.length() > 0)
                    text = item.uri;
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Expands the playlist via the playlist manager service.
     */
    private void expandPlaylist()
    {
        // Instead of doing it ourselves, call the service to expand it.
        Intent intent = new Intent("com.sampledev.twicebdz.Audio378334.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio378334_PlaylistManager.class);

        // An expander with only path, modes and owner set builds the playlist stored as the
        // manager's current one; the resource array ids travel in the intent instead.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio378334/playlist_844708_686881_378334";
        expander.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();

        // Set the current playlist.
        Audio378334_PlaylistManager.setCurrentPlaylist(expander.build());

        // Pass the id to retrieve the other resources.
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio378334_track_files);
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio378334_track_titles);
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio378334_track_descriptions);
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio378334_track_types);

        // Pass the filename so it can be updated when loaded.
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.FILENAME", "Audio378334_playlist.json");

        // Automatically save the playlist if it is expanded.
        intent.putExtra("com.sampledev.twicebdz.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        // Start expanding the playlist via an intent to the service.
        startService(intent);

        // Show the progress indicator.
        startRefreshAnimation();
    }

    /**
     * Starts playing the track at the zero-based index in the playlist.
     */
    private void playTrackAt(int index)
    {
        // Sets the playlist cursor, then takes the item from the adapter; nothing plays unless the
        // adapter yields an item and the service is connected.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null)
            audioItem = (AudioItem)adapter.getItem(index);
        if (audioItem != null && audioService != null)
        {
            // Copy the playlist to the audio service.
            audioService.setPlaylist(playlist);

            // Turn off autoadvance.
            audioService.retryCount = 0;
            audioService.setPlayWhenReady(false);

            Intent service = new Intent(audioService.getPlayAction(), null,
                    Audio378334.this, audioService.getClass());
            service.putExtra("com.obmeren.twicebdz.extra.TRACK_INDEX", index);
            startService(service);

            // The title view is dropped so the next setTrackTitle looks it up again.
            trackTitleView = null;
            // If the service is unbound, the play intent itself is used to bind;
            // onServiceConnected then refreshes the controls, so updateSeekBarState is skipped
            // here.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateSeekBarState();
        }
    }

    /**
     * Sets the current track title.
     */
    private void setTrackTitle(String text)
    {
        // statusText keeps the text even when the view is missing, so it can be saved and shown
        // later.
        statusText = text;

        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(text);
    }

    /**
     * Returns true if the audio service holds this activity's playlist.
     */
    private boolean isCurrentPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings()
    {
        // Settings.System.canWrite exists from API 23 (M); earlier versions are treated as
        // allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);
        return true;
    }

    /**
     * Returns true unless the device reports no phone radio.
     */
    private boolean hasPhone()
    {
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks for the storage permission if needed, then sets the sound.
     */
    private void requestStoragePermissionThenSet(int requestCode, int trackIndex)
    {
        // The pair is -1/-1 when nothing is pending.
        pendingPermRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // Anything but PERMISSION_GRANTED means storage must be requested first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            // When the platform advises a rationale, a dialog explains first and requests on OK;
            // any other button or a cancel clears the pending pair.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio378334.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermRequestCode);
                                        break;
                                    default:
                                        pendingPermRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingPermRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
                return;
            }
            // The result returns in onRequestPermissionsResult under the same code, which reads
            // pendingTrackIndex.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    requestCode);
            return;
        }

        // Already granted: request codes 1, 2 and 3 map to ringtone, notification and alarm types;
        // other codes set nothing.
        switch (requestCode)
        {
            case 1:
                setSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks the user to allow modifying the system settings.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex)
    {
        pendingPermRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; it
                                // returns to onActivityResult with request code 50.
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.obmeren.twicebdz"));
                                startActivityForResult(intent, 50);
                                break;
                            default:
                                pendingPermRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingPermRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the button id passed as
        // which.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Sets the track as a ringtone, notification or alarm sound.
     */
    private void setSound(int trackIndex, int ringtoneType)
    {
        // Checks, in order, mounted external storage, a playlist, a valid item, a non-live track
        // and, for ringtones, a phone radio; each failure shows a toast. On success
        // SetRingtoneService gets the item, folder and type, and its broadcasts go to the receiver
        // registered in onStart.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null)
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist.isValidIndex(trackIndex))
            item = playlist.getItem(trackIndex);
        if (item == null)
        {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (item.type.isLiveStream())
        {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
        {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Maps ringtone, notification and alarm types to their display names; any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType)
    {
        int resId;
        if (ringtoneType != RingtoneManager.TYPE_ALARM)
        {
            switch (ringtoneType)
            {
                case RingtoneManager.TYPE_RINGTONE:
                    resId = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    resId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + ringtoneType);
            }
        }
        else
            resId = R.string.alarm_sound;
        return getString(resId);
    }

    /**
     * Returns true if the cached file at the path exists.
     */
    private boolean isCachedFileAvailable(String path)
    {
        // getFilePath turns the cache file name into a path; null or empty names, or an unbound
        // cache service, count as unavailable.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // Codes 1 to 3 are this screen's sound requests; the pending pair is cleared afterward
        // whatever the outcome, including for other codes.
        switch (requestCode)
        {
            case 1:
                // grantResults is empty when the request is interrupted, so length is checked
                // before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    setSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // 50 is the request code used for the write settings screen; on return a granted access
        // resumes the pending sound request, a refusal drops it, and super is called in every
        // case.
        if (requestCode == 50)
        {
            // Returned from the write settings screen.
            if (canWriteSettings())
            {
                // If we have a playlist item waiting for a setting, apply it.
                if (pendingPermRequestCode != -1 && pendingTrackIndex != -1)
                    requestStoragePermissionThenSet(pendingPermRequestCode, pendingTrackIndex);
            }
            else
            {
                pendingPermRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Update the colors when the toolbar color changes.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int toolbarTint)
    {
        // A swatch of -1 means none, leaving the controls background unchanged.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;

            // Update the music controls bar.
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null)
                musicControls.setBackgroundColor(toolbarColor);
        }

        applyToolbarColors(toolbarTint);
        // The mode icons were tinted alike; show the current modes again.
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    private void applyToolbarColors(int toolbarTint)
    {
        // A tint of -1 means none supplied; the toolbar theme's primary text colour is used when
        // the theme attribute resolves, and otherwise defaultTint keeps its value.
        if (toolbarTint == -1)
        {
            int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0)
                defaultTint = ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarThemeId));
        }
        else
            defaultTint = toolbarTint;

        // inactiveTint falls back to defaultTint unless the toolbar theme provides its own.
        inactiveTint = defaultTint;
        int themeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0)
            inactiveTint = ThemeUtils.secondaryTextColor(ThemeUtils.themedContext(this, themeId), defaultTint);

        // Recolor the play and pause buttons.
        ImageView playIcon = (ImageView)findViewById(R.id.play);
        if (playIcon != null)
            playIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView pauseIcon = (ImageView)findViewById(R.id.pause);
        if (pauseIcon != null)
            pauseIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        // Recolor the track title.
        TextView trackTitle = (TextView)findViewById(R.id.track_title);
        if (trackTitle != null)
            trackTitle.setTextColor(defaultTint);

        // Recolor the current time.
        TextView currentTime = (TextView)findViewById(R.id.time_current);
        if (currentTime != null)
            currentTime.setTextColor(defaultTint);

        // Recolor the prev and next buttons.
        ImageView prevIcon = (ImageView)findViewById(R.id.prev);
        if (prevIcon != null)
            prevIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        ImageView nextIcon = (ImageView)findViewById(R.id.next);
        if (nextIcon != null)
            nextIcon.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);

        // Recolor the shuffle and repeat icons.
        ImageView shuffleIcon = (ImageView)findViewById(R.id.indicator_shuffle);
        // These icons get inactiveTint whatever the mode, so updateShuffleIcon and updateRepeatIcon
        // must run afterwards to show the current mode again.
        if (shuffleIcon != null)
            shuffleIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        ImageView repeatIcon = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
            repeatIcon.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);

        // Recolor the total time.
        TextView totalTime = (TextView)findViewById(R.id.time_total);
        if (totalTime != null)
            totalTime.setTextColor(defaultTint);
    }

    /**
     * Brings the cache state of the playlist items in line with the files and the player.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * Set by cacheConnection before execute.
         */
        Audio378334 activity;

        /**
         * Runs off the main thread over the activity's playlist and corrects each cached entry:
         * available flags follow whether the file exists while storage is available, queued
         * downloads start when auto download is on, stale playing states become STOPPED, and the
         * current track gets the player's live state. Returns whether anything changed.
         */
        @Override
        protected final Object doInBackground(Object[] params)
        {
            Playlist currentPlaylist = activity.playlist;
            boolean changed = false;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                // The flag that gates queued downloads comes from isAutoDownloadEnabled.
                boolean storageAvailable = CacheSettings.isStorageAvailable();
                boolean networkAvailable = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null)
                {
                    boolean isServicePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service holds another playlist, currentItem is the empty item, so
                    // no track counts as current.
                    AudioItem currentItem = isServicePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // isCancelled is checked on each pass so the cancel from onStop ends the loop
                    // early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        boolean isCurrentTrack = track.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasFile(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.available)
                            {
                                // An entry marked available whose file is missing, or whose
                                // storage is unavailable, is marked unavailable.
                                if (!(storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName)))
                                {
                                    activity.audioCacheService.setAvailable(uri, false);
                                    changed = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                            {
                                // A DOWNLOADED entry not marked available is made available again
                                // when its file exists, or reset to NONE otherwise.
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setAvailable(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                                changed = true;
                            }

                            CacheItem.CacheState status = cacheItem.state;
                            if (networkAvailable && status == CacheItem.CacheState.QUEUED)
                            {
                                if (track.isDownloadable() && !track.type.isLiveStream())
                                    activity.audioCacheService.downloadFile(track.uri);
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isServicePlaylist || !isCurrentTrack))
                            {
                                // A track still marked playing or streaming that the service is
                                // not currently on is set to STOPPED.
                                activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // The current track is set to STREAMING, PLAYING or PAUSED from the
                        // player; in any other player state it is left as it is.
                        if (isServicePlaylist && isCurrentTrack)
                        {
                            CacheItem.CacheState playerStatus;
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                    playerStatus = CacheItem.CacheState.STREAMING;
                                else
                                    playerStatus = CacheItem.CacheState.PLAYING;
                            }
                            else
                            {
                                if (!activity.audioService.isPaused())
                                    continue;
                                playerStatus = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(uri, playerStatus);
                            changed = true;
                        }
                    }
                }
                else
                {
                    // Without the player only availability is corrected; play states are not
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track == null)
                            continue;

                        String uri = track.uri;
                        if (activity.audioCacheService.hasFile(uri))
                        {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                            if (cacheItem.available)
                            {
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    continue;
                                activity.audioCacheService.setAvailable(uri, false);
                            }
                            else
                            {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
                                    continue;
                                if (storageAvailable && activity.isCachedFileAvailable(cacheItem.fileName))
                                    activity.audioCacheService.setAvailable(uri, true);
                                else
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.NONE);
                            }
                            changed = true;
                        }
                    }
                }
            }
            return Boolean.valueOf(changed);
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean changed = (Boolean)result;
            // Rows are redrawn on the main thread, only when the pass changed something and was
            // not cancelled.
            if (!isCancelled() && changed && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }
}
