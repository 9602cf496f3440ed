/*
 * Exercises the Audio378334 screen through a ScreenDriver under Robolectric. setUp does not open
 * the screen, so each test first sets metadata, permissions or a saved playlist and then calls
 * d.open(); without savePlaylist the screen shows its resource list of three asset sounds. The
 * LocalServer answers /a.ogg with 4096 bytes, holds every /slow.ogg request until released, and
 * serves a fixed status page at /7.html. Context menu actions are picked by raw group ids, whose
 * meaning the assertions show: 6 info, 1 to 3 the sound targets, 4 share, 11 download and play, 12
 * download, 13 cancel, 18 reset position and 19 delete.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The jobs of the screen Audio378334, worked through the screen as the app opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio378334Test {
    /**
     * Prefix of SetRingtoneService's broadcast actions and extra names, such as RINGTONE_SET,
     * ERROR, RINGTONE_TYPE and AUDIO_ITEM.
     */
    private static final String PREFIX = "com.obmeren.twicebdz.SetRingtoneService.";
    private ScreenDriver<Audio378334> d;
    private LocalServer server;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        d = new ScreenDriver<>(Audio378334.class);
        // The /slow.ogg lambda reads the server field when a request comes in, after this
        // assignment has completed, and it holds every request.
        server = new LocalServer().serve("/a.ogg", "audio/ogg", new byte[4096])
                .serve("/slow.ogg", exchange -> server.hold(exchange, "audio/ogg"))
                .serve("/7.html", "text/html", "<html><body>7,1,12,50,5,128,Band - Song</body></html>".getBytes());
    }

    @After
    public void tearDown() throws Exception {
        d.close();
        server.stop();
    }

    /** Writes the screen's saved playlist (loaded instead of the resources): a sound, two files, a live stream. */
    private void savePlaylist() throws IOException {
        // The saved list gives rows 0 to 3: an asset, the remote file, the held file and the live
        // stream, which the download and stream-info tests index by position.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(d.app);
        expander.path = "Audio378334/playlist_844708_686881_378334";
        expander.ownerClassName = Audio378334.class.getName();
        expander.expand(new String[] {"sound1.ogg", server.url("/a.ogg"), server.url("/slow.ogg"), server.url("/live")},
                new String[] {"Sound 1", "Remote", "Slow", "Live"}, new String[] {"", "A remote file", "", "On air"},
                new String[] {"asset", "url", "url", "stream"});
        // Must run before d.open(), since the screen reads this file when it opens.
        new Playlist.PlaylistLoader(expander.build()).save(d.app, "Audio378334_playlist.json");
    }

    private String dialogText(int id) {
        // Unlike an info helper that returns null for hidden sections, this returns the text
        // whether or not it is shown.
        return ((TextView) ScreenDriver.dialog().findViewById(id)).getText().toString();
    }

    /**
     * Titles are compared in menu order, so both the offered actions and their order are checked.
     */
    private List<String> titles(Menu menu) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            titles.add(menu.getItem(i).getTitle().toString());
        }
        return titles;
    }

    @Test
    public void playsATappedTrackWithSeekBarTimesPauseAndStop() throws Exception {
        d.open();
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());
        assertEquals("No track", d.text(R.id.track_title));

        // Row 1 is sound2.ogg; tapping starts it, and the title shows the service's now-playing
        // text.
        d.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals("sound2.ogg", d.service().getCurrentItem().uri);
        assertEquals(d.service().getNowPlayingText(), d.text(R.id.track_title));
        assertEquals("0:02", d.text(R.id.time_total));
        // One second of looper time moves the elapsed label to "0:01" on the two-second track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals("0:01", d.text(R.id.time_current));
        SeekBar seekBar = d.screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        // Runs the seek that the user drag posted before the position is read.
        d.run();
        assertEquals(1500, d.service().getPosition());

        d.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, d.service().getState());
        d.click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        d.menu(R.id.share);
        // The share text is the listening_to string filled with the now-playing text.
        assertEquals(d.screen.getString(R.string.listening_to, d.service().getNowPlayingText()),
                d.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        d.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, d.service().getState());
        assertEquals("", d.text(R.id.track_title));
        // After stop, nothing counts as playing, so this item only shows a toast.
        d.menu(R.id.goto_current_track);
        assertEquals("No track is playing", ScreenDriver.toast());
    }

    @Test
    public void prevNextShuffleAndRepeat() throws Exception {
        d.open();
        d.tapRow(0);
        // From row 0, next moves to sound2.ogg and prev returns to sound1.ogg.
        d.click(R.id.next);
        assertEquals("sound2.ogg", d.service().getCurrentItem().uri);
        d.click(R.id.prev);
        assertEquals("sound1.ogg", d.service().getCurrentItem().uri);

        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        // The submenu's off item restores SEQUENTIAL after the indicator turned shuffle on.
        d.menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, d.service().getShuffleMode());
        // Repeat cycles from OFF: the first click sets ONE_TRACK, the second ALL_TRACKS, which
        // also checks the submenu item.
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service().getRepeatMode());
        d.click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service().getRepeatMode());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        d.menu(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, d.service().getRepeatMode());
    }

    /** Unlike Audio378327, this screen shows a sound file's own tags in its track info. */
    @Test
    public void trackInfoShowsTheFileTagsAndShareSendsTheTrack() throws Exception {
        // Every descriptor maps to the key "tagged", so each asset reads the same tags; row 2 is
        // picked only to check the description lookup.
        DataSource.setFileDescriptorTransform((fd, offset) -> "tagged");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged Title");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Some Artist");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Some Album");
        ShadowMediaMetadataRetriever.addMetadata("tagged", MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        d.open();
        // Asset rows get exactly five items: info, the three sound targets and share.
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share"), titles(d.contextMenu(2)));

        // Each tag fills its own view, while the description still comes from the playlist row
        // ("The third sound").
        d.contextItem(6, 2);
        assertEquals("Tagged Title", dialogText(R.id.title_text));
        assertEquals("Some Artist", dialogText(R.id.artist_text));
        assertEquals("Some Album", dialogText(R.id.album_text));
        assertEquals("1999", dialogText(R.id.year_text));
        assertEquals("The third sound", dialogText(R.id.description_text));

        // An asset's share text is the title alone, with no URL.
        d.contextItem(4, 0);
        assertEquals("Listening to Sound 1", d.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    private void writeSettings(int mode) {
        // Sets this app's write-settings app-op to the given mode, which decides whether the
        // screen must send the user to system settings.
        shadowOf(d.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), d.app.getPackageName(), mode);
    }

    @Test
    public void setsSoundsAfterAskingForTheSettingsPermission() throws Exception {
        // Storage is granted first, so only the settings prompt stands between the request and the
        // broadcast.
        shadowOf(d.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        // Collects both success and error broadcasts, so an error would change the count asserted
        // below.
        List<Intent> results = d.listen(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");
        d.open();
        writeSettings(AppOpsManager.MODE_ERRORED);
        d.contextItem(1, 0);
        d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        Intent settings = shadowOf(d.screen).getNextStartedActivityForResult().intent;
        assertEquals("package:com.obmeren.twicebdz", settings.getDataString());
        writeSettings(AppOpsManager.MODE_ALLOWED);
        // The result code 0 is RESULT_CANCELED, yet the three broadcasts asserted below show the
        // first sound is still set once the op is allowed.
        shadowOf(d.screen).receiveResult(settings, 0, null);
        d.run();
        d.contextItem(2, 1);
        d.contextItem(3, 2);

        // The broadcasts arrive in request order: ringtone for row 0, notification for row 1,
        // alarm for row 2, so index i lines up with types[i] and sound i+1.
        assertEquals(3, results.size());
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < 3; i++) {
            assertEquals(PREFIX + "RINGTONE_SET", results.get(i).getAction());
            assertEquals(types[i], results.get(i).getIntExtra(PREFIX + "RINGTONE_TYPE", 0));
            assertEquals("sound" + (i + 1) + ".ogg", results.get(i).<AudioItem>getParcelableExtra(PREFIX + "AUDIO_ITEM").uri);
            assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(d.app, types[i]));
        }
    }

    @Test
    public void downloadsPlaysCancelsAndDeletesARemoteTrack() throws Exception {
        savePlaylist();
        d.open();
        // The saved list replaces the resource one, so the remote, held and live rows appear.
        assertEquals(Arrays.asList("Sound 1", "Remote", "Slow", "Live"), d.rows());
        assertEquals(Arrays.asList("Track info", "Set as ringtone", "Set as notification sound", "Set as alarm sound",
                "Share", "Download and play", "Download", "Cancel download", "Delete downloaded file", "Reset position"),
                titles(d.contextMenu(1)));
        // The live row at 3 gets only the five basic items, without the cache actions.
        assertEquals(5, d.contextMenu(3).size());

        String remote = server.url("/a.ogg");
        AudioCacheService cache = d.host.bind(AudioCacheService.class);
        // Group 12 downloads the remote file; the cache then reports it available with a file on
        // disk.
        d.contextItem(12, 1);
        assertTrue(cache.getCacheItem(remote).available);
        File file = new File(cache.getFilePath(remote));
        assertTrue(file.exists());
        d.contextItem(19, 1);
        assertFalse(file.exists());

        // Group 11 downloads it again and plays it, so the file is back and the service plays the
        // remote URL.
        d.contextItem(11, 1);
        assertTrue(file.exists());
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals(remote, d.service().getCurrentItem().uri);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertTrue(d.service().getPosition() >= 1000);
        // Reset position (18) restarts the track; under 100 ms allows for a tick after the reset.
        d.contextItem(18, 1);
        assertTrue(d.service().getPosition() < 100);

        // Started on the held row directly so the cancel (13) arrives while the transfer is
        // blocked; release then lets the run record CANCELLED.
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(12, 2));
        d.host.start();
        assertTrue(server.awaitHeld());
        d.screen.onContextItemSelected(ScreenDriver.contextMenuItem(13, 2));
        d.host.start();
        server.release();
        d.run();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getCacheItem(server.url("/slow.ogg")).state);

        // Refresh rebuilds from the resources, dropping the saved list's remote and live rows.
        d.menu(R.id.refresh);
        assertEquals(Arrays.asList("Sound 1", "Sound 2", "Sound 3"), d.rows());
    }

    @Test
    public void liveStreamInfoShowsTheServerStatusOrAfterAFailureTheBasicInfo() throws Exception {
        savePlaylist();
        d.open();
        d.contextItem(6, 3);
        // Fields traced through the page: 7 listeners and 5 unique, with "Band - Song" as the
        // title line under the row title.
        assertEquals("Live\n\nBand - Song", dialogText(R.id.title_text));
        assertTrue(dialogText(R.id.shoutcast_text).startsWith("Stream is online\nListeners: 7 (5 unique)"));

        // A failed fetch is reported with a toast and remembered: the next request shows the basic info.
        server.http.removeContext("/7.html");
        d.forgetDialog(2);
        d.contextItem(6, 3);
        // The first request after the failure shows a toast instead of the dialog.
        assertEquals("Unable to get track info", ScreenDriver.toast());
        // The failure is remembered, so this request shows the row title and description without
        // the stream section.
        d.contextItem(6, 3);
        assertEquals("Live", dialogText(R.id.title_text));
        assertEquals("On air", dialogText(R.id.description_text));
    }
}
