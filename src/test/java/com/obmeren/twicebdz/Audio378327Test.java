/*
 * Drives the Audio378327 screen end to end under Robolectric. setUp serves an M3U list, a remote
 * sound and a stream status page from a LocalServer on the loopback, writes the saved playlist the
 * screen loads, and only then opens the screen through a ScreenDriver. Each test acts as a user
 * would, with taps, button clicks, options and context menu items and dialog buttons, then checks
 * the bound AudioService or AudioCacheService, the views, or system state such as default
 * ringtones and media-store rows. The volatile fields held and statusPage, set by a test before it
 * acts, steer what the server's handlers answer, and statusRequests counts the status fetches.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio378327, the first screen, opened from its launcher entry. Its saved playlist holds its three
 * sounds, an M3U list (with one remote sound) and a live stream, served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378327Test {
    /**
     * Asset folder holding sound1.ogg to sound3.ogg; it is the expander's path, and the info and
     * ringtone tests open the same asset files directly to compare against what the screen
     * produced.
     */
    private static final String FOLDER = "Audio378327/playlist_844708_686881_378327";
    /** The context menu's groups. */
    private static final int RINGTONE = 1, NOTIFICATION = 2, ALARM = 3, SHARE = 4, INFO = 6, DOWNLOAD_AND_PLAY = 11,
            DOWNLOAD = 12, CANCEL_DOWNLOAD = 13, RESET_POSITION = 18, DELETE = 19;
    /** The rows of the remote sound and of the live stream. */
    private static final int REMOTE = 3, LIVE = 4;
    /**
     * Expected dialog texts are joined with the platform line separator, matching how the info
     * dialog separates the title from the tag line.
     */
    private static final String NL = System.lineSeparator();

    /**
     * Incremented by the /7.html handler before it answers, so a test can count how many status
     * fetches the screen made.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    /** While set, the remote sound is held: sent in part, the rest once released. */
    private volatile boolean held;
    /** The live stream's status page (7.html); null answers 404. */
    private volatile String statusPage;
    /**
     * Started in setUp and stopped in tearDown after the driver is closed, so no request is left
     * pending once the screen is gone.
     */
    private LocalServer server;
    /**
     * Absolute URL of /remote.ogg; the M3U names the sound relatively, so the expanded row's uri
     * and the cache keys must equal this string.
     */
    private String remote;
    private ScreenDriver<Audio378327> d;

    @Before
    public void setUp() throws Exception {
        // Marks external storage as mounted before the screen opens, so code that checks the
        // storage state finds it usable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // A one-entry M3U: the #EXTINF line gives a 2-second duration and the title "Remote
        // sound", and the relative "remote.ogg" resolves against the list's own URL.
        server = new LocalServer().serve("/more.m3u", "audio/x-mpegurl", "#EXTM3U\n#EXTINF:2,Remote sound\nremote.ogg\n".getBytes());
        server.serve("/remote.ogg", e -> {
            // held is read on each request, not when the handler is registered, so a test may set
            // it after setUp and before it starts a download.
            if (held) {
                server.hold(e, null);
            } else {
                // Answers 4096 zero bytes; the download test checks that the cached file has
                // exactly this length.
                LocalServer.answer(e, "audio/ogg", new byte[4096]);
            }
        });
        server.serve("/7.html", e -> {
            statusRequests.incrementAndGet();
            // A null statusPage makes the handler send a null body, which the field's comment says
            // is answered as 404; the failed-fetch test relies on this.
            LocalServer.answer(e, "text/html", statusPage != null ? statusPage.getBytes(StandardCharsets.UTF_8) : null);
        });
        remote = server.url("/remote.ogg");
        // The driver is built before the playlist, because the expander and the loader's save both
        // need its app context.
        d = new ScreenDriver<>(Audio378327.class);
        // The screen first loads its saved playlist, fresh within a day.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(d.app);
        expander.path = FOLDER;
        expander.ownerClassName = Audio378327.class.getName();
        // The four arrays are parallel, one entry per row: URI, title, description and type. The
        // M3U row's empty title is replaced by the list's #EXTINF title, but its description "From
        // a list" is kept, so the rows become three assets, the remote sound at 3 and the stream
        // at 4.
        expander.expand(new String[]{"sound1.ogg", "sound2.ogg", "sound3.ogg", server.url("/more.m3u"), server.url("/live")},
                new String[]{"Sound 1", "Sound 2", "Sound 3", "", "Live"},
                new String[]{"The first sound", "The second sound", "The third sound", "From a list", "On the air"},
                new String[]{"asset", "asset", "asset", "playlist", "stream"});
        // Saved under the file name the screen reads on open; this has to happen before d.open(),
        // or the screen would start from its resource playlist instead.
        new Playlist.PlaylistLoader(expander.build()).save(d.app, "Audio378327_playlist.json");
        d.open();
    }

    @After
    public void tearDown() throws Exception {
        // The driver closes first so the screen and services stop before the server they may still
        // be talking to goes away.
        d.close();
        server.stop();
    }

    private static void idle(int milliseconds) {
        // Advances the main looper's clock by the given time and runs every task that falls due,
        // which is how playback progress and periodic UI updates move forward in these tests.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
    }

    private static boolean shown(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    /**
     * Looks the view up in the current screen, so it must be called after d.open().
     */
    private boolean shown(int id) {
        return shown(d.screen.findViewById(id));
    }

    private AudioCacheService cache() {
        // Binds through the driver's host each time and returns the cache service, which records
        // download state per URL.
        return d.host.bind(AudioCacheService.class);
    }

    /**
     * Collects group ids in menu order, so a comparison checks both which actions are offered and
     * their order.
     */
    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /** The info dialog's text of this id, or null when its section is hidden. */
    private static String info(int id) {
        TextView text = ScreenDriver.dialog().findViewById(id);
        // Hidden sections are reported as null rather than their stale text, so assertNull means
        // that part of the dialog is not shown.
        return shown(text) ? text.getText().toString() : null;
    }

    @Test
    public void theListShowsThePlaylistWithItsM3uExpanded() {
        // The M3U row is replaced by the one entry it lists, so five rows appear and the title
        // comes from #EXTINF.
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3", "Remote sound", "Live"), d.rows());
        assertEquals("From a list", ((TextView) d.row(REMOTE).findViewById(R.id.description)).getText().toString());
        assertEquals(remote, d.service().getPlaylist().getItem(REMOTE).uri);
        // Before anything plays, the title view reads "No track".
        assertEquals("No track", d.text(R.id.track_title));
    }

    @Test
    public void tappingARowPlaysItsTrack() throws Exception {
        // Row 1 is the second asset; tapping it starts playback at once, without a play click.
        d.tapRow(1);
        assertTrue(d.service().isPlaying());
        assertEquals("Sound 2", d.service().getCurrentItem().title);
        assertEquals("Sound 2", d.text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
        // Only the playing row shows its indicator.
        assertTrue(shown(d.row(1).findViewById(R.id.indicator)));
        assertFalse(shown(d.row(0).findViewById(R.id.indicator)));
    }

    @Test
    public void playPausePreviousNextAndStopDriveTheService() throws Exception {
        // With no track chosen, play starts the first row.
        d.click(R.id.play);
        assertEquals("Sound 1", d.service().getNowPlayingText());
        d.click(R.id.pause);
        assertTrue(d.service().isPaused());
        assertTrue(shown(R.id.play));
        d.click(R.id.play);
        assertTrue(d.service().isPlaying());
        d.click(R.id.next);
        assertEquals("Sound 2", d.text(R.id.track_title));
        d.click(R.id.prev);
        assertEquals("Sound 1", d.text(R.id.track_title));
        // Stop comes from the options menu and leaves an empty title and a zero elapsed time.
        d.menu(R.id.stop);
        assertTrue(d.service().isStopped());
        assertEquals("", d.text(R.id.track_title));
        assertEquals("0:00", d.text(R.id.time_current));
    }

    @Test
    public void theSeekBarAndTheTimeLabelsFollowTheService() throws Exception {
        d.tapRow(0);
        SeekBar seekBar = d.screen.findViewById(R.id.seekbar);
        // After one second of looper time the 2000 ms track has advanced about halfway; the range
        // 1000 to 1099 allows for the update interval.
        idle(1000);
        // The seek bar's maximum is the track's length in milliseconds, 2000 for a two-second
        // sound, shown as "0:02".
        assertEquals(2000, seekBar.getMax());
        assertTrue(seekBar.getProgress() >= 1000 && seekBar.getProgress() < 1100);
        assertEquals("0:01 / 0:02", d.text(R.id.time_current) + " / " + d.text(R.id.time_total));
        // A drag seeks the track.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // Runs the work the seek posted, so the service position is updated before it is read.
        d.run();
        assertEquals(1500, d.service().getPosition());
        // While paused, the elapsed time blinks.
        d.click(R.id.pause);
        // Half a second of pause is enough for the blink to hide the elapsed time; play makes it
        // visible again.
        idle(500);
        assertFalse(shown(R.id.time_current));
        d.click(R.id.play);
        assertTrue(shown(R.id.time_current));
    }

    @Test
    public void shuffleTogglesByItsButtonAndIsSetInItsSubmenu() throws Exception {
        // The shuffle indicator toggles between SHUFFLE and SEQUENTIAL, with a toast for each
        // state.
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service().getShuffleMode());
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenDriver.toast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.service().getShuffleMode());
        // The options submenu sets the mode directly and checks its own item.
        d.menu(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service().getShuffleMode());
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesOffOneTrackAllTracksAndIsSetInItsSubmenu() throws Exception {
        String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off"};
        Playlist.RepeatMode[] modes = {Playlist.RepeatMode.ONE_TRACK, Playlist.RepeatMode.ALL_TRACKS, Playlist.RepeatMode.OFF};
        // Three clicks walk the full cycle from OFF: ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // with a matching toast each time.
        for (int i = 0; i < 3; i++) {
            d.click(R.id.indicator_repeat);
            assertEquals(toasts[i], ScreenDriver.toast());
            assertEquals(modes[i], d.service().getRepeatMode());
        }
        d.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service().getRepeatMode());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void aNewInstanceOfTheScreenKeepsShuffleAndRepeat() throws Exception {
        d.click(R.id.indicator_shuffle);
        d.click(R.id.indicator_repeat);
        // Leaves the screen with shuffle on and repeat set to one track after a single click.
        d.finish();
        // The service lets go of the list, as one does when its last screen has left.
        d.service().setPlaylist(null);
        // Because the service no longer has the list, the modes seen after reopening must come
        // from the screen's own saved state.
        d.open();
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service().getRepeatMode());
    }

    @Test
    public void theContextMenuOffersTheCacheActionsForARemoteFileOnly() {
        // Asset rows get info, the three sound targets and share, in that order.
        assertEquals(List.of(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE), groups(d.contextMenu(0)));
        // Only the remote row adds the cache actions; reset position is listed last though its
        // group id (18) is lower than delete's (19).
        assertEquals(List.of(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE, DOWNLOAD_AND_PLAY, DOWNLOAD, CANCEL_DOWNLOAD, DELETE,
                RESET_POSITION), groups(d.contextMenu(REMOTE)));
        // The live stream is remote but cannot be cached, so it gets the same five groups as an
        // asset.
        assertEquals(List.of(INFO, RINGTONE, NOTIFICATION, ALARM, SHARE), groups(d.contextMenu(LIVE)));
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetAndOfARemoteFile() throws Exception {
        // The shadow retriever knows a sound by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = d.app.getAssets().openFd(FOLDER + "/sound1.ogg");
        // Builds the same key the retriever will see for sound1, from the asset's descriptor,
        // offset and length.
        DataSource sound1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_BITRATE, "96000");
        // Remote sounds are keyed by their URL string; only a title is given, so no artist is
        // shown for this row.
        ShadowMediaMetadataRetriever.addMetadata(remote, MediaMetadataRetriever.METADATA_KEY_TITLE, "Far away");

        d.contextItem(INFO, 0);
        // The title section is the row title, a blank line, then "artist - title" from the tags:
        // "Sound 1", blank, "Bells - Ding".
        assertEquals("Sound 1" + NL + NL + "Bells - Ding", info(R.id.title_text));
        // The bitrate tag 96000 (bits per second) is shown divided by 1000 as "96 kbps".
        assertTrue(info(R.id.shoutcast_text).endsWith("Bitrate: 96 kbps"));
        assertEquals("The first sound", info(R.id.description_text));
        d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        d.forgetDialog(2);

        d.contextItem(INFO, REMOTE);
        // The remote row's dialog opens after its metadata is read from the URL.
        assertTrue(ScreenDriver.dialog().isShowing());
        assertEquals("Remote sound" + NL + NL + "Far away", info(R.id.title_text));
        // The remote has no artist tag, so the artist section is hidden.
        assertNull(info(R.id.artist_text));
    }

    @Test
    public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
        // Fields traced through the expected text: 12 listeners, 30 peak, 100 max, 20 unique, 128
        // kbps, and the last field is the song title.
        statusPage = "<html><body>12,1,30,100,20,128,Someone - A song</body></html>";
        d.contextItem(INFO, LIVE);
        assertEquals("Live" + NL + NL + "Someone - A song", info(R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (20 unique)", "Peak listeners: 30", "Max listeners: 100",
                "Bitrate: 128 kbps"), info(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamWhoseStatusPageFailedShowsTheBasicInfoWithoutFetchingAgain() throws Exception {
        // Two opens of the info dialog while statusPage is null, and therefore answered with an
        // error.
        for (int i = 0; i < 2; i++) {
            d.contextItem(INFO, LIVE);
            assertEquals("Live", info(R.id.title_text));
            assertNull(info(R.id.shoutcast_text));
            assertEquals("On the air", info(R.id.description_text));
            d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
            d.forgetDialog(2);
        }
        // Only the first open fetched the page; the failure is remembered and the second open
        // shows the basic info straight away.
        assertEquals(1, statusRequests.get());
    }

    @Test
    public void setAsRingtoneNotificationOrAlarmSoundMakesTheSoundTheSystemDefault() throws Exception {
        // Storage is granted up front, so only the sound itself is under test.
        shadowOf(d.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int group : new int[]{RINGTONE, NOTIFICATION, ALARM}) {
            // Each group is paired with row group - 1: ringtone with sound 1, notification with
            // sound 2, alarm with sound 3, matching types[i] below.
            d.contextItem(group, group - 1);
        }
        // Each default is the media store's copy of the row's sound.
        for (int i = 0; i < 3; i++) {
            Uri sound = RingtoneManager.getActualDefaultRingtoneUri(d.app, types[i]);
            // The display name and the bytes show the default is a media-store copy of the asset
            // and not a reference into the APK.
            try (Cursor row = d.app.getContentResolver().query(sound, new String[]{MediaStore.MediaColumns.DISPLAY_NAME}, null, null, null);
                 InputStream copy = d.app.getContentResolver().openInputStream(sound);
                 InputStream asset = d.app.getAssets().open(FOLDER + "/sound" + (i + 1) + ".ogg")) {
                assertTrue(row.moveToFirst());
                assertEquals("sound" + (i + 1) + ".ogg", row.getString(0));
                assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
            }
        }
    }

    @Test
    public void setAsSoundAsksForTheWriteSettingsGrantThenForStorage() throws Exception {
        AppOpsManager appOps = d.app.getSystemService(AppOpsManager.class);
        // An errored write-settings app-op makes the screen explain and ask before setting any
        // sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextItem(NOTIFICATION, 1);
        assertEquals("Setting the sound needs permission to change system settings.",
                ((TextView) ScreenDriver.dialog().findViewById(android.R.id.message)).getText().toString());
        d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult settings = shadowOf(d.screen).getNextStartedActivityForResult();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
        // The settings screen is opened for this app's package only.
        assertEquals("package:com.obmeren.twicebdz", settings.intent.getDataString());

        // The user allows it and comes back: the screen asks for storage next.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The result is delivered only after the op is allowed, so the screen moves on to the
        // storage permission request.
        shadowOf(d.screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        ShadowActivity.PermissionsRequest request = shadowOf(d.screen).getLastRequestedPermission();
        assertEquals("android.permission.WRITE_EXTERNAL_STORAGE", request.requestedPermissions[0]);
        d.run();
        // Until storage is granted, running pending work sets no notification sound.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(d.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // A grant result of 0 is PERMISSION_GRANTED, which completes the pending notification
        // sound.
        d.screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{0});
        d.run();
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void shareSendsTheTrackFromTheContextMenuAndFromTheOptionsMenu() throws Exception {
        // The share text is "Listening to", the title, then the track's URL.
        String text = "Listening to Remote sound " + remote;
        d.contextItem(SHARE, REMOTE);
        assertEquals(text, d.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        // Tapping the row makes it current, so the options menu share sends the same text as the
        // row's context item.
        d.tapRow(REMOTE);
        d.menu(R.id.share);
        Intent share = d.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadKeepsTheRemoteFileAndDeleteRemovesIt() throws Exception {
        // Collects DELETED broadcasts from the cache service for the delete step below.
        List<Intent> deleted = d.listen("com.example.twicebdz.AudioCache.broadcast.DELETED");
        d.contextItem(DOWNLOAD, REMOTE);
        assertTrue(cache().isInCache(remote));
        File file = new File(cache().getFilePath(remote));
        assertEquals(4096, file.length());
        // Delete removes the file, clears the cache entry and broadcasts the source URL as
        // FROM_URI.
        d.contextItem(DELETE, REMOTE);
        assertFalse(file.exists());
        assertFalse(cache().isInCache(remote));
        assertEquals(remote, deleted.get(0).getStringExtra("com.example.twicebdz.extra.FROM_URI"));
    }

    @Test
    public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
        d.contextItem(DOWNLOAD_AND_PLAY, REMOTE);
        assertTrue(cache().isInCache(remote));
        assertTrue(d.service().isPlaying());
        // Playback uses the downloaded file, not a network stream.
        assertFalse(d.service().isStreaming());
        assertEquals("Remote sound", d.text(R.id.track_title));
    }

    @Test
    public void cancelDownloadStopsARunningDownload() throws Exception {
        // Holds the response so the download is still running when the cancel arrives.
        held = true;
        // Calls the screen directly, not through contextItem, so nothing runs on until the service
        // is started and the server reports the request held.
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(DOWNLOAD, REMOTE));
        d.host.start();
        assertTrue(server.awaitHeld());
        // The cancel is sent while the request is still held, so it reaches a download in
        // progress.
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(CANCEL_DOWNLOAD, REMOTE));
        d.host.start();
        // Releasing after the cancel lets the blocked transfer end, then d.run() processes the
        // outcome, leaving CANCELLED with no file.
        server.release();
        d.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(remote).state);
        assertFalse(new File(cache().getFilePath(remote)).exists());
    }

    @Test
    public void resetPositionStartsADownloadedTrackOver() throws Exception {
        // The sound is downloaded first; only cached items keep a stored position.
        d.contextItem(DOWNLOAD, REMOTE);
        d.tapRow(REMOTE);
        idle(1000);
        // Pausing after one second writes the position into the cache entry, so it is at least
        // 1000 ms.
        d.click(R.id.pause);
        assertTrue(cache().getCacheItem(remote).position >= 1000);
        // Reset clears both the stored position and the playing position.
        d.contextItem(RESET_POSITION, REMOTE);
        assertEquals(0, cache().getCacheItem(remote).position);
        assertEquals(0, d.service().getPosition());
    }

    @Test
    public void refreshExpandsTheAppsPlaylistAgainWhileTheSpinnerTurns() throws Exception {
        d.screen.onOptionsItemSelected(d.optionsMenu().findItem(R.id.refresh));
        // The refresh item's action view stays expanded while the expansion runs, and collapses
        // once d.run() finishes it.
        assertTrue(d.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        d.run();
        assertFalse(d.optionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        // The app's own M3U entry can't be reached: its three sounds remain.
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3"), d.rows());
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() throws Exception {
        // With nothing playing, this item only shows a toast.
        d.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());
    }
}
