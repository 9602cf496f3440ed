package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

/**
 * Audio378165 from its launcher entry: that each job runs on the screen's own manager, arrays,
 * playlist, asset folder and cache file (Audio378327Test covers the rules in depth), and its track
 * info through Audio378165$16 (a live stream's status page) and $18 (an asset that can't be opened).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378165Test {
    private static final String FOLDER = "Audio378165/playlist_844708_686881_378165";
    private static final String MANAGER = "com.obmeren.twicebdz.Audio378165.PlaylistManager.";
    private static final String EXTRA = "com.obmeren.twicebdz.PlaylistManager.extra.";
    private static final int NOTIFICATION = 2, INFO = 6, DOWNLOAD_AND_PLAY = 11, DELETE = 19;
    private static final String NL = System.lineSeparator();

    private LocalServer server;
    private String remote;
    private String live;
    private ScreenDriver<Audio378165> d;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server = new LocalServer().serve("/remote.ogg", null, new byte[4096]).serve("/7.html", null,
                "<html><body>12,1,30,100,20,128,Someone - A song</body></html>".getBytes(StandardCharsets.UTF_8));
        remote = server.url("/remote.ogg");
        live = server.url("/live");
        d = new ScreenDriver<>(Audio378165.class);
    }

    @After
    public void tearDown() throws Exception {
        d.close();
        server.stop();
        AudioCacheService.putCacheMap("Audio378165_cache.dat", null);
    }

    /** Saves the screen's playlist file (a sound, a remote file, a live stream, a sound not in the assets), then opens the screen. */
    private void openWithSavedPlaylist() throws Exception {
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(d.app);
        expander.path = FOLDER;
        expander.ownerClassName = Audio378165.class.getName();
        expander.expand(new String[]{"sound2.ogg", remote, live, "missing.ogg"}, new String[]{"Sound 2", "Remote", "Live", "Missing"},
                new String[]{"The second sound", "A remote file", "On the air", "Not packaged"},
                new String[]{"asset", "url", "stream", "asset"});
        new Playlist.PlaylistLoader(expander.build()).save(d.app, "Audio378165_playlist.json");
        d.open();
    }

    private AudioCacheService cache() {
        return d.host.bind(AudioCacheService.class);
    }

    /** The info dialog's text of this id, or null when its section is hidden. */
    private static String info(int id) {
        TextView text = ScreenDriver.dialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    @Test
    public void listControlsModesAndOptionsMenuRunOnItsOwnArraysAndManager() throws Exception {
        // No saved list: the manager finds none and the screen expands its arrays (the remote M3U is out of reach).
        d.open();
        assertEquals("Sounds E", d.screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3"), d.rows());
        assertEquals("No track", d.text(R.id.track_title));
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(d.app, "Audio378165_playlist.json");
        assertEquals(FOLDER, saved.read(d.app).folder);
        assertEquals(PlaylistStatus.SAVED, Audio378165_PlaylistManager.readStatus(d.app));

        d.tapRow(2);
        assertEquals(Audio378165.class.getName(), d.service().getPlaylist().id);
        assertEquals("sound3.ogg", d.service().getCurrentItem().uri);
        assertEquals("Sound 3", d.text(R.id.track_title));
        d.click(R.id.prev);
        assertEquals("Sound 2", d.text(R.id.track_title));
        d.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, d.service().getState());
        d.click(R.id.play);
        d.click(R.id.next);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals("Sound 3", d.text(R.id.track_title));
        d.menu(R.id.share);
        assertEquals("Listening to Sound 3", d.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        d.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, d.service().getState());

        // Refresh asks the screen's own manager to expand the screen's own arrays again.
        d.screen.onOptionsItemSelected(d.optionsMenu().findItem(R.id.refresh));
        Intent expand = shadowOf(d.app).peekNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertEquals(Audio378165_PlaylistManager.class.getName(), expand.getComponent().getClassName());
        assertEquals(R.array.Audio378165_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio378165_track_titles, expand.getIntExtra(EXTRA + "TITLES_RES_ID", 0));
        assertEquals("Audio378165_playlist.json", expand.getStringExtra(EXTRA + "FILENAME"));
        List<Intent> expanded = d.listen(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        d.run();
        assertEquals(1, expanded.size());
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3"), d.rows());

        // The modes set in the submenus are kept for a new instance.
        d.menu(R.id.shuffle_mode_on);
        d.menu(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service().getRepeatMode());
        d.finish();
        d.service().setPlaylist(null);
        d.open();
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_all).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, d.service().getRepeatMode());
    }

    @Test
    public void cacheJobsAndSetAsSoundUseItsOwnPlaylistCacheFileAndAssets() throws Exception {
        // An entry kept in the screen's own cache file is merged into the cache at launch, and the file deleted.
        String old = "http://127.0.0.1:9/old.ogg";
        File ownCacheFile = d.app.getFileStreamPath("Audio378165_cache.dat");
        Files.write(ownCacheFile.toPath(), ("[{\"key\":\"" + old + "\",\"path\":\"/nowhere/old.ogg\",\"state\":\"DOWNLOADED\","
                + "\"available\":true,\"position\":0}]").getBytes(StandardCharsets.UTF_8));
        openWithSavedPlaylist();
        assertEquals(List.of("Sound 2", "Remote", "Live", "Missing"), d.rows());
        assertTrue(cache().isInCache(old));
        assertFalse(ownCacheFile.exists());

        // Download and play while the service holds another list: the service gets this screen's
        // list back from its own manager and plays the downloaded file.
        Playlist other = Playlist.emptyPlaylist();
        other.id = "another screen";
        d.service().setPlaylist(other);
        d.contextItem(DOWNLOAD_AND_PLAY, 1);
        File file = new File(cache().getFilePath(remote));
        assertEquals(4096, file.length());
        assertEquals(Audio378165.class.getName(), d.service().getPlaylist().id);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals(remote, d.service().getCurrentItem().uri);
        assertFalse(d.service().isStreaming());
        d.menu(R.id.stop);
        d.contextItem(DELETE, 1);
        assertFalse(file.exists());
        assertFalse(cache().isInCache(remote));

        // The notification sound becomes a copy of the sound in the screen's asset folder.
        shadowOf(d.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        d.contextItem(NOTIFICATION, 0);
        try (InputStream copy = d.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_NOTIFICATION));
             InputStream asset = d.app.getAssets().open(FOLDER + "/sound2.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void trackInfoShowsALiveStreamsStatusPageThenTheBasicInfoOfAnAssetThatCannotBeOpened() throws Exception {
        openWithSavedPlaylist();
        d.contextItem(INFO, 2);
        assertEquals("Live" + NL + NL + "Someone - A song", info(R.id.title_text));
        assertEquals(String.join(NL, "Stream is online", "Listeners: 12 (20 unique)", "Peak listeners: 30", "Max listeners: 100",
                "Bitrate: 128 kbps"), info(R.id.shoutcast_text));
        assertEquals("On the air", info(R.id.description_text));
        d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        d.forgetDialog(2);

        // missing.ogg isn't in the screen's assets: the basic info, without the stream's status.
        d.contextItem(INFO, 3);
        assertTrue(ScreenDriver.dialog().isShowing());
        assertEquals("Missing", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertNull(info(R.id.artist_text));
        assertEquals("Not packaged", info(R.id.description_text));
        assertNull(shadowOf(d.screen).getDialogById(3));
    }
}
