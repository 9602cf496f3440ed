/*
 * Drives the Audio378340 screen through a ScreenDriver under Robolectric, covering the same jobs
 * as the other screen tests plus what this screen does its own way. Tests that need remote rows
 * call openWithRemoteTracks, which builds, tags and saves a playlist before opening; the rest open
 * on the resource list of three asset sounds. The LocalServer serves a 3000-byte song, a held slow
 * file and a fixed status page. Broadcasts from SetRingtoneService and from this screen's playlist
 * manager are collected with d.listen, and their counts and extras show which requests reached the
 * services.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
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
import java.io.InputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Audio378340 as the app joins it, worked through the screen: its list and controls, its modes and
 * options menu, its context menu on asset, remote and live tracks, and what its own code does
 * otherwise than Audio378327 (its playlist manager's names, the share text's order, a stop that
 * clears the title).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378340Test {
    /**
     * Prefix of SetRingtoneService's broadcast actions and extra names.
     */
    private static final String RINGTONE = "com.obmeren.twicebdz.SetRingtoneService.";
    /**
     * Prefix of the broadcasts sent by this screen's own playlist manager, such as
     * PLAYLIST_EXPANDED and PLAYLIST_SAVED.
     */
    private static final String MANAGER = "com.obmeren.twicebdz.Audio378340.PlaylistManager.broadcast.";
    private ScreenDriver<Audio378340> d;
    private LocalServer server;
    /**
     * URL of the served song; row 0 and the cache entries are keyed by this exact string.
     */
    private String song;

    @Before
    public void setUp() throws IOException {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The slow handler holds every request, which lets the cancel test catch a download
        // mid-way.
        server = new LocalServer().serve("/song.ogg", null, new byte[3000]).serve("/slow.ogg", e -> server.hold(e, null))
                .serve("/7.html", null, "<html><body>12,1,30,100,9,128,Band - Hit</body></html>".getBytes());
        song = server.url("/song.ogg");
        d = new ScreenDriver<>(Audio378340.class);
    }

    @After
    public void tearDown() throws Exception {
        d.close();
        server.stop();
    }

    /** The screen's saved playlist as its manager loads it at launch: a tagged file, a live stream, more files. */
    private void openWithRemoteTracks() throws Exception {
        // Rows in order: the song, the live stream, the held file and a second URL to the song
        // with an empty title, which the share test uses for the no-title case.
        Playlist playlist = new Playlist.PlaylistExpander(Audio378340.class.getName(), "Audio378340/playlist_844708_686881_378340")
                .expand(new String[]{song, server.url("/live"), server.url("/slow.ogg"), server.url("/song.ogg?untitled")},
                        new String[]{"Song", "Radio", "Slow", ""}, new String[]{"A song", "", "", ""},
                        new String[]{"url", "stream", "url", "url"}).build();
        // The tags are set on the built item before saving, so the saved list carries the album,
        // artist, year and genre the share text reads.
        AudioItem tagged = playlist.getItem(0);
        tagged.album = "Live";
        tagged.artist = "Band";
        tagged.year = "1999";
        tagged.genre = "Rock";
        new Playlist.PlaylistLoader(playlist).save(d.app, "Audio378340_playlist.json");
        // Opens after saving, so the manager loads this list at launch.
        d.open();
    }

    private static List<Integer> groups(Menu menu) {
        List<Integer> groups = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            groups.add(menu.getItem(i).getGroupId());
        }
        return groups;
    }

    private String sharedText() {
        // Also checks the started activity is a send intent before returning its text.
        Intent share = d.startedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        return share.getStringExtra(Intent.EXTRA_TEXT);
    }

    private static String infoText(int id) {
        return ((TextView) ScreenDriver.dialog().findViewById(id)).getText().toString();
    }

    /** Picks a context menu item without running the app on, so a download can be caught mid-way. */
    private void select(int group, int position) {
        // Unlike d.contextItem, this does not run the app on, so the test can start the service
        // and wait on the server in between.
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(group, position));
    }

    /** The system default of this type is a media-store copy of the sound's bytes. */
    private void assertCopied(int type, String sound) throws IOException {
        // Resolves the current system default of this type, then compares its bytes with the asset
        // file.
        Uri copy = RingtoneManager.getActualDefaultRingtoneUri(d.app, type);
        try (InputStream in = d.app.getContentResolver().openInputStream(copy);
             InputStream asset = d.app.getAssets().open("Audio378340/playlist_844708_686881_378340/" + sound)) {
            assertArrayEquals(asset.readAllBytes(), in.readAllBytes());
        }
    }

    private AudioCacheService cache() {
        return d.host.bind(AudioCacheService.class);
    }

    @Test
    public void listsTheSoundsAndPlaysThemWithTheControls() throws Exception {
        d.open();
        // The action bar shows the screen's title "Sounds B".
        assertEquals("Sounds B", d.screen.getSupportActionBar().getTitle().toString());
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());
        assertEquals("No track", d.text(R.id.track_title));

        d.tapRow(1);
        AudioService service = d.service();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("sound2.ogg", service.getCurrentItem().uri);
        assertEquals("Sound 2", d.text(R.id.track_title));
        // While playing, the play button is gone, leaving pause.
        assertEquals(View.GONE, d.screen.findViewById(R.id.play).getVisibility());
        // One second of looper time: elapsed "0:01" of the two-second track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", d.text(R.id.time_current));
        assertEquals("0:02", d.text(R.id.time_total));
        SeekBar seekBar = d.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        d.run();
        assertEquals(1500, service.getPosition());

        d.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertEquals(View.VISIBLE, d.screen.findViewById(R.id.play).getVisibility());
        d.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // From row 1, next gives Sound 3 and prev comes back to Sound 2.
        d.click(R.id.next);
        assertEquals("Sound 3", d.text(R.id.track_title));
        d.click(R.id.prev);
        assertEquals("Sound 2", d.text(R.id.track_title));
        d.menu(R.id.share);
        assertEquals("Listening to Sound 2", sharedText());

        // This screen's stop clears the title (it reads "No track" only before anything played).
        d.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("", d.text(R.id.track_title));
    }

    @Test
    public void modesAndOptionsMenuWhileTheServicePlaysAnotherList() throws Exception {
        d.open();
        // With no current track the share tells the app's name.
        d.menu(R.id.share);
        // Before any track is current, the share text names the app instead of a track.
        assertEquals("Listening to Soundboard", sharedText());
        Playlist other = Playlist.emptyPlaylist();
        other.id = "another screen";
        // The service now holds a list from another screen, so this screen's buttons act while
        // that list is loaded.
        d.service().setPlaylist(other);
        d.click(R.id.next);
        d.click(R.id.next);
        d.click(R.id.next);
        d.click(R.id.prev);
        // After three nexts and a prev, the service is still stopped, yet the share names Sound 2
        // from this screen's own list.
        assertEquals(AudioService.PlaybackState.Stopped, d.service().getState());
        d.menu(R.id.share);
        assertEquals("Listening to Sound 2", sharedText());
        d.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());

        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        // The mode is written onto the playlist the service holds, here the other screen's list.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, other.shuffleMode);
        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ScreenDriver.toast());
        d.menu(R.id.shuffle_mode_on);
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());

        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ScreenDriver.toast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, other.repeatMode);
        d.click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ScreenDriver.toast());
        // The submenu item sets ONE_TRACK directly after the cycle has returned to OFF.
        d.menu(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, other.repeatMode);

        // Refresh rebuilds the list through the screen's own manager; the arrays' remote list is out of reach.
        List<Intent> expanded = d.listen(MANAGER + "PLAYLIST_EXPANDED");
        d.menu(R.id.refresh);
        // Exactly one expansion broadcast per refresh, and the rows go back to the three resource
        // sounds.
        assertEquals(1, expanded.size());
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());

        // The modes are kept for the next start.
        d.finish();
        d.open();
        // The reopened screen restores ONE_TRACK and shuffle from its own saved state.
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void assetMenuShowsInfoAndSetsTheSounds() throws Exception {
        d.open();
        // Asset rows offer info (6), ringtone (1), notification (2), alarm (3) and share (4), in
        // that order.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(d.contextMenu(0)));
        d.contextItem(6, 0);
        assertEquals("Sound 1", infoText(R.id.title_text));
        assertEquals("The first sound", infoText(R.id.description_text));
        ScreenDriver.dialog().dismiss();

        // The notification sound asks for the settings permission first, then for storage.
        List<Intent> results = d.listen(RINGTONE + "RINGTONE_SET", RINGTONE + "ERROR");
        AppOpsManager appOps = d.app.getSystemService(AppOpsManager.class);
        // With write-settings errored, the notification request (group 2) first shows an
        // explanation dialog.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ERRORED);
        d.contextItem(2, 0);
        ((AlertDialog) ScreenDriver.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the click's work so the settings activity has started before it is read.
        d.run();
        Intent settings = d.startedActivity();
        assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
        assertEquals("package:com.obmeren.twicebdz", settings.getDataString());
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), d.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        // The settings result is delivered after the op is allowed; the screen then asks for
        // storage with request code 2.
        shadowOf(d.screen).receiveResult(settings, 0, null);
        d.run();
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(d.screen).getLastRequestedPermission().requestedPermissions[0]);
        assertEquals(2, shadowOf(d.screen).getLastRequestedPermission().requestCode);
        // A grant result of 0 is PERMISSION_GRANTED, which resumes the pending notification sound.
        d.screen.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{0});
        d.run();
        // The service got the track and its asset folder: the sound is copied where notification sounds go.
        assertEquals(1, results.size());
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, results.get(0).getIntExtra(RINGTONE + "RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION));
        assertEquals("sound1.ogg", ((AudioItem) results.get(0).getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        // The service copied sound1.ogg's asset bytes to the new notification default.
        assertCopied(RingtoneManager.TYPE_NOTIFICATION, "sound1.ogg");

        // With storage granted up front, the alarm request for row 2 goes straight to the service
        // with no prompt.
        shadowOf((Application) d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        d.contextItem(3, 2);
        assertEquals(2, results.size());
        assertEquals("sound3.ogg", ((AudioItem) results.get(1).getParcelableExtra(RINGTONE + "AUDIO_ITEM")).uri);
        assertCopied(RingtoneManager.TYPE_ALARM, "sound3.ogg");

        // A device without a phone offers no ringtone and refuses one.
        shadowOf(d.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With no phone, the ringtone group is left out of the menu.
        assertEquals(Arrays.asList(6, 2, 3, 4), groups(d.contextMenu(1)));
        // Picking the ringtone group anyway is refused with a toast, and no broadcast follows, so
        // results stays at 2.
        d.contextItem(1, 1);
        assertEquals("This device has no phone to set a ringtone for", ScreenDriver.toast());
        assertEquals(2, results.size());
    }

    @Test
    public void remoteTrackIsDownloadedCancelledResetDeletedAndPlayed() throws Exception {
        openWithRemoteTracks();
        // Only the first three rows are compared, since row 3 has an empty title.
        assertEquals(Arrays.asList("Song", "Radio", "Slow"), d.rows().subList(0, 3));
        assertEquals(Arrays.asList(6, 1, 2, 3, 4, 11, 12, 13, 19, 18), groups(d.contextMenu(0)));
        // The live stream at row 1 gets only the five basic groups.
        assertEquals(Arrays.asList(6, 1, 2, 3, 4), groups(d.contextMenu(1)));

        d.contextItem(12, 0);
        CacheItem item = cache().getCacheItem(song);
        assertTrue(item.available);
        assertTrue(new File(item.filePath).exists());
        // Sets a stored position of 700 ms so the reset below has a non-zero value to clear.
        cache().resetPosition(song, 700);
        d.contextItem(18, 0);
        assertEquals(0, cache().getCacheItem(song).position);
        // Delete (19) marks the entry unavailable and removes the file recorded before.
        d.contextItem(19, 0);
        assertFalse(cache().getCacheItem(song).available);
        assertFalse(new File(item.filePath).exists());

        // The held slow file is started without running on, so cancel (13) reaches it while the
        // request is still held.
        select(12, 2);
        d.host.start();
        assertTrue(server.awaitHeld());
        select(13, 2);
        d.host.start();
        server.release();
        d.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache().getCacheItem(server.url("/slow.ogg")).state);

        // Download and play while the service holds another screen's list: the play request carries
        // this screen's manager prefix and load intent, the manager loads the saved list, and it plays.
        Playlist other = Playlist.emptyPlaylist();
        other.id = "another screen";
        d.service().setPlaylist(other);
        d.contextItem(11, 0);
        assertTrue(cache().getCacheItem(song).available);
        // Download and play switches the service back to this screen's list, whose id is the
        // screen's class name, and plays the song.
        assertEquals(Audio378340.class.getName(), d.service().getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals(song, d.service().getCurrentItem().uri);

        // A live stream is never set as a sound.
        shadowOf((Application) d.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Group 3 on the live stream row refuses with a toast even though storage is granted.
        d.contextItem(3, 1);
        assertEquals("A live stream cannot be set as alarm sound", ScreenDriver.toast());
    }

    @Test
    public void ownShareOrderStreamInfoAndSavedPlaylist() throws Exception {
        openWithRemoteTracks();
        // Album, artist and year follow the title (Audio378327 tells album, artist and genre).
        d.contextItem(4, 0);
        // Traced from the tags set in openWithRemoteTracks: title "Song", then album, artist and
        // year in parentheses ("Live, Band, 1999"), then the URL; the genre "Rock" is left out.
        assertEquals("Listening to Song (Live, Band, 1999) " + song, sharedText());
        d.contextItem(4, 3);
        // With an empty title, the share text falls back to the URL alone.
        assertEquals("Listening to " + server.url("/song.ogg?untitled"), sharedText());

        d.contextItem(6, 1);
        String lines = System.getProperty("line.separator");
        // Fields traced through the page: 12 listeners and 9 unique, 30 peak, 100 max, 128 kbps,
        // and "Band - Hit" as the title line.
        assertEquals("Radio" + lines + lines + "Band - Hit", infoText(R.id.title_text));
        assertEquals(String.join(lines, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 30",
                "Max listeners: 100", "Bitrate: 128 kbps"), infoText(R.id.shoutcast_text));
        // A live stream has no artist tag, so the artist section is gone.
        assertEquals(View.GONE, ScreenDriver.dialog().findViewById(R.id.artist_text).getVisibility());
        ScreenDriver.dialog().dismiss();

        // Leaving the screen saves the list with its current track through the screen's own manager;
        // the next start loads it from there.
        d.tapRow(3);
        d.menu(R.id.stop);
        List<Intent> saved = d.listen(MANAGER + "PLAYLIST_SAVED");
        // Finishing the screen makes its manager save once, as the single PLAYLIST_SAVED broadcast
        // shows.
        d.finish();
        assertEquals(1, saved.size());
        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(d.app, "Audio378340_playlist.json");
        // Reads the saved file back to confirm the stored current index and the manager's status.
        assertEquals(3, loader.read(d.app).getCurrentIndex());
        assertEquals(PlaylistStatus.SAVED, Audio378340_PlaylistManager.readStatus((Application) d.app));
        d.open();
        // The reopened screen restores row 3 as current without playing it, so share names its
        // URL.
        assertFalse(d.service().isPlaying());
        d.menu(R.id.share);
        assertEquals("Listening to " + server.url("/song.ogg?untitled"), sharedText());
    }
}
