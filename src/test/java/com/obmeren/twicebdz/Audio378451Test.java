/*
 * Drives the Audio378451 screen end to end under Robolectric, using a ScreenDriver for the
 * activity and its bound services and a LocalServer for remote files and stream status pages. Each
 * test starts from the screen's built-in sounds, or from a five-track playlist saved to the
 * screen's JSON file before launch. It then works the list rows, player buttons, seek bar, options
 * menu and per-row context menu groups, and checks their effect on AudioService, the audio cache
 * and the broadcasts, intents, toasts and dialogs they produce. Background work such as downloads
 * is stepped through ScreenDriver and its host so a test can stop a download part way.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio378451 as the app joins it, worked through the screen: its list and player controls, its
 * modes, its context and options menus on asset, remote and live tracks, and what its own code
 * does otherwise than Audio378327 (share text order, info of a failed lookup).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378451Test {
    /**
     * Driver for the screen under test; rebuilt for each test in setUp and closed in tearDown.
     */
    private ScreenDriver<Audio378451> d;
    private LocalServer server;
    private String song;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The /slow.ogg handler holds each request until server.release(), so a download of it
        // stays under way until the test lets it go. /7.html carries the numbers that the stream
        // info dialog shows for Radio.
        server = new LocalServer().serve("/song.ogg", null, new byte[4000]).serve("/slow.ogg", e -> server.hold(e, null))
                .serve("/7.html", null, "<html><body>5,1,9,50,4,128,Live Song</body></html>".getBytes());
        // Remote URL of the 4000-byte song; the tests use it both as a track URI and as the cache
        // key.
        song = server.url("/song.ogg");
        d = new ScreenDriver<>(Audio378451.class);
    }

    @After
    public void tearDown() throws Exception {
        d.close();
        server.stop();
    }

    /** The screen's saved playlist as the launch reads it: an asset, a tagged remote file, live streams. */
    private void openWithRemoteTracks() throws Exception {
        // The four arrays run in parallel, one slot per track: URI, title, description and kind.
        // Rows are 0 asset, 1 song, 2 live stream on the test server, 3 a stream on port 1 whose
        // status can't be read, and 4 the held slow file.
        Playlist playlist = new Playlist.PlaylistExpander(Audio378451.class.getName(), "Audio378451/playlist_844708_686881_378451")
                .expand(new String[]{"sound1.ogg", song, server.url("/live"), "http://127.0.0.1:1/live", server.url("/slow.ogg")},
                        new String[]{"Sound 1", "Song", "Radio", "Gone", "Slow"}, new String[]{"", "A song", "", "", ""},
                        new String[]{"asset", "url", "stream", "stream", "url"}).build();
        // Only track 1 gets tags, so only its share text carries artist, album and year.
        AudioItem tagged = playlist.getItem(1);
        tagged.artist = "Artist";
        tagged.album = "Album";
        tagged.year = "1999";
        tagged.genre = "Genre";
        // Saved under the screen's playlist file name before open() so the launch reads this list
        // instead of the built-in sounds.
        new Playlist.PlaylistLoader(playlist).save(d.app, "Audio378451_playlist.json");
        d.open();
    }

    /**
     * Returns each item's group id in menu order, which identifies which actions a row's context
     * menu offers.
     */
    private List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    /**
     * Checks that the last started activity is a send intent and returns its text.
     */
    private String sharedText() {
        Intent share = d.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private String infoText(int id) {
        return ((TextView) ScreenDriver.dialog().findViewById(id)).getText().toString();
    }

    /** Picks a context menu item without running the app on, so a download can be caught mid-way. */
    private void select(int group, int position) {
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(group, position));
    }

    /**
     * Binds through the driver's host, so each call reaches the same AudioCacheService the screen
     * uses.
     */
    private AudioCacheService cache() {
        return d.host.bind(AudioCacheService.class);
    }

    @Test
    public void listsTheSoundsAndPlaysThemWithTheControls() throws Exception {
        d.open();
        assertEquals("Sounds C", d.screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());
        assertEquals("No track", d.text(R.id.track_title));
        // The player and the audio cache are bound while the screen is started.
        assertEquals(2, shadowOf((Application) d.app).getBoundServiceConnections().size());

        d.tapRow(1);
        AudioService service = d.service();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("sound2.ogg", service.getCurrentItem().uri);
        assertEquals("Sound 2", d.text(R.id.track_title));
        assertEquals(View.GONE, d.screen.findViewById(R.id.play).getVisibility());
        // Advancing the main looper by a second lets the screen's progress updates run, which
        // moves the elapsed time to 0:01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", d.text(R.id.time_current));
        assertEquals("0:02", d.text(R.id.time_total));

        SeekBar seekBar = d.screen.findViewById(R.id.seekbar);
        // fromUser is true, so the screen treats this as a user seek; d.run() then lets the
        // service apply 1500 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        d.run();
        assertEquals(1500, service.getPosition());

        d.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, d.screen.findViewById(R.id.play).getVisibility());
        d.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        d.click(R.id.next);
        assertEquals("Sound 3", d.text(R.id.track_title));
        d.click(R.id.prev);
        assertEquals("Sound 2", d.text(R.id.track_title));

        // The options menu's share tells the service's now-playing text; stop ends playback.
        d.menu(R.id.share);
        assertEquals("Listening to Sound 2", sharedText());
        d.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        // After stop the title is left blank, unlike the "No track" shown before anything played.
        assertEquals("", d.text(R.id.track_title));
        d.finish();
        // Finishing the screen releases both service connections bound at start.
        assertEquals(0, shadowOf((Application) d.app).getBoundServiceConnections().size());
    }

    @Test
    public void stepsShufflesAndRepeatsWhileTheServicePlaysAnotherList() throws Exception {
        d.open();
        Playlist other = Playlist.emptyPlaylist();
        other.id = "another screen";
        // The service now holds a playlist that is not the screen's, so the controls below act on
        // the screen alone.
        d.service().setPlaylist(other);
        // prev and next then move only the screen's own current track, which share tells.
        d.click(R.id.next);
        d.click(R.id.next);
        d.click(R.id.next);
        d.click(R.id.prev);
        // Three nexts and one prev land on Sound 2, yet the service stays stopped because the
        // tracks it plays are not the screen's.
        assertEquals(AudioService.PlaybackState.Stopped, d.service().getState());
        d.menu(R.id.share);
        assertEquals("Listening to Sound 2", sharedText());
        d.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());

        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        // The shuffle indicator sets the mode on the playlist the service holds, and the options
        // menu follows it.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        d.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, other.shuffleMode);

        // Each tap on the repeat indicator moves one step through the cycle off, one track, all
        // tracks, off.
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service().getRepeatMode());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        d.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        d.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service().getRepeatMode());

        // The modes are kept for the next start.
        d.finish();
        // The fresh screen reads the kept modes; single repeat set from the menu and shuffle
        // turned back off both survive.
        d.open();
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_off).isChecked());
    }

    @Test
    public void assetMenuSharesShowsInfoAndSetsTheSound() throws Exception {
        d.open();
        // An asset row offers info (6), share (4) and the three set-as-sound groups (1, 2, 3), but
        // no cache actions.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(d.contextMenu(0)));
        d.contextItem(4, 0);
        assertEquals("Listening to Sound 1", sharedText());
        d.contextItem(6, 0);
        assertEquals("Sound 1", infoText(R.id.title_text));
        assertEquals("The first sound", infoText(R.id.description_text));
        ScreenDriver.dialog().dismiss();

        // Setting the notification sound asks for the settings permission, then for storage.
        List<Intent> results = d.listen("com.obmeren.twicebdz.SetRingtoneService.RINGTONE_SET", "com.obmeren.twicebdz.SetRingtoneService.ERROR");
        AppOpsManager appOps = d.app.getSystemService(AppOpsManager.class);
        // With the write-settings op refused, group 2 first shows a dialog whose positive button
        // opens the app's system settings page.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextItem(2, 0);
        ((AlertDialog) ScreenDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        d.run();
        Intent settings = d.startedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.obmeren.twicebdz", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // Returning from settings with the op now allowed moves on to the storage permission
        // request.
        shadowOf(d.screen).receiveResult(settings, 0, null);
        d.run();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(d.screen).getLastRequestedPermission().requestedPermissions[0]);
        // Request code 2 with result 0, which is PackageManager.PERMISSION_GRANTED, lets the sound
        // be set.
        d.screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        d.run();
        assertEquals(1, results.size());
        assertEquals("sound1.ogg", ((AudioItem) results.get(0).getParcelableExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM")).uri);
        // With storage already granted and write settings still allowed, group 3 on row 2 sets
        // sound3.ogg with no dialog.
        shadowOf((Application) d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.contextItem(3, 2);
        assertEquals(2, results.size());
        assertEquals("sound3.ogg", ((AudioItem) results.get(1).getParcelableExtra("com.obmeren.twicebdz.SetRingtoneService.AUDIO_ITEM")).uri);
    }

    @Test
    public void remoteTrackIsDownloadedCancelledResetAndDeleted() throws Exception {
        openWithRemoteTracks();
        assertEquals(Arrays.asList("Sound 1", "Song", "Radio"), d.rows().subList(0, 3));
        // The remote file adds cache groups 11, 12, 13, 19 and 18, while the live stream in row 2
        // gets only the asset set.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 19, 18), groups(d.contextMenu(1)));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(d.contextMenu(2)));

        // contextItem lets the download run to completion, so the file is on disk before the
        // checks.
        d.contextItem(12, 1);
        CacheItem item = cache().getCacheItem(song);
        assertTrue(item.available);
        assertTrue(new File(item.filePath).exists());
        // Stores a saved position of 700 ms so group 18 can be seen resetting it to 0.
        cache().resetPosition(song, 700);
        d.contextItem(18, 1);
        assertEquals(0, cache().getCacheItem(song).position);
        d.contextItem(19, 1);
        assertFalse(cache().getCacheItem(song).available);
        assertFalse(new File(item.filePath).exists());

        // host.start() begins the held download without waiting for it; awaitHeld confirms the
        // request reached the server.
        select(12, 4);
        d.host.start();
        assertTrue(server.awaitHeld());
        // The cancel is handled while the response is still held, so release() then finishes a
        // download that is already cancelled.
        select(13, 4);
        d.host.start();
        server.release();
        d.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(server.url("/slow.ogg")).state);

        // Download and play: the cache plays the track once it is in.
        d.contextItem(11, 1);
        assertTrue(cache().getCacheItem(song).available);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals(song, d.service().getCurrentItem().uri);

        // A live stream is never set as a sound.
        shadowOf((Application) d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 1 on the live stream row is refused with a toast instead of the permission steps.
        d.contextItem(1, 2);
        assertEquals("A live stream cannot be set as ringtone", ScreenDriver.toast());
    }

    @Test
    public void ownShareOrderAndStreamInfo() throws Exception {
        openWithRemoteTracks();
        // Artist, album and year follow the title (Audio378327 tells album, artist and genre).
        d.contextItem(4, 1);
        // The tags go in parentheses after the title, and the track URI ends the text.
        assertEquals("Listening to Song (Artist, Album, 1999) " + song, sharedText());

        // Radio's info adds a blank line and the song title taken from the status page.
        d.contextItem(6, 2);
        String lines = System.getProperty("line.separator");
        assertEquals("Radio" + lines + lines + "Live Song", infoText(R.id.title_text));
        // Each number on the served status page appears in one labelled line here.
        assertEquals(String.join(lines, "Stream is online", "Listeners: 5 (4 unique)", "Peak listeners: 9",
                "Max listeners: 50", "Bitrate: 128 kbps"), infoText(R.id.shoutcast_text));
        // Robolectric prepares a managed dialog only when it creates it.
        d.screen.removeDialog(2);
        // A stream whose status can't be read gets the info without it.
        d.contextItem(6, 3);
        assertEquals("Gone", infoText(R.id.title_text));
        assertEquals(View.GONE, ScreenDriver.dialog().findViewById(R.id.shoutcast_text).getVisibility());

        // Refresh builds the list again from the screen's arrays; the remote list there is out of reach.
        d.menu(R.id.refresh);
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());
    }
}
