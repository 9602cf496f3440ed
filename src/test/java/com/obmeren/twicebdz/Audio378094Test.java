/*
 * Drives the Audio378094 screen under Robolectric through ScreenDriver, against a LocalServer that
 * serves a 4096-byte remote file and a status page whose requests are counted. Each test opens the
 * screen either with no saved list, so the screen expands its own arrays, or after
 * openWithSavedPlaylist has written a three-row playlist file. The tests then check the rows, the
 * service's state, started intents, cache files and the views of the dialogs. tearDown closes the
 * driver, stops the server and passes null to putCacheMap for the screen's cache file name.
 */
package com.obmeren.twicebdz;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Audio378094 from its launcher entry: that each job runs on the screen's own manager, arrays,
 * playlist, asset folder and cache file (Audio378327Test covers the rules in depth), and its track
 * info through Audio378094$17 (tags read or not) and $16/$19 (a failed status page).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio378094Test {
    private static final String FOLDER = "Audio378094/playlist_844708_686881_378094";
    private static final String MANAGER = "com.obmeren.twicebdz.Audio378094.PlaylistManager.";
    private static final String EXTRA = "com.obmeren.twicebdz.PlaylistManager.extra.";
    /**
     * Context-menu item ids passed to d.contextItem; each must equal the id the screen gives that
     * entry.
     */
    private static final int ALARM = 3, INFO = 6, DOWNLOAD = 12, DELETE = 19;

    /**
     * Counts hits on /7.html, so the failed-status test can prove that the second info request
     * makes no new fetch.
     */
    private final AtomicInteger statusRequests = new AtomicInteger();
    private LocalServer server;
    private String remote;
    private String live;
    private ScreenDriver<Audio378094> d;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The body is 4096 zero bytes, the length the cache test expects of the downloaded file.
        server = new LocalServer().serve("/remote.ogg", null, new byte[4096]);
        // The live stream's status page fails.
        server.serve("/7.html", e -> {
            // Counted before answering, so every request registers whatever the answer turns out
            // to be.
            statusRequests.incrementAndGet();
            LocalServer.answer(e, null, null);
        });
        remote = server.url("/remote.ogg");
        // Nothing is served at /live; the info lookup for this stream reaches /7.html on the same
        // server, as statusRequests shows.
        live = server.url("/live");
        d = new ScreenDriver<>(Audio378094.class);
    }

    @After
    public void tearDown() throws Exception {
        d.close();
        server.stop();
        AudioCacheService.putCacheMap("Audio378094_cache.dat", null);
    }

    /** Saves the screen's playlist file (a sound, a remote file, a live stream), then opens the screen. */
    private void openWithSavedPlaylist() throws Exception {
        // The four arrays are parallel (uri, title, description, type), so rows 0, 1 and 2 are the
        // asset, the remote file and the live stream, the positions the contextItem calls use.
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(d.app);
        expander.path = FOLDER;
        expander.ownerClassName = Audio378094.class.getName();
        expander.expand(new String[]{"sound1.ogg", remote, live}, new String[]{"Sound 1", "Remote", "Live"},
                new String[]{"The first sound", "A remote file", "On the air"}, new String[]{"asset", "url", "stream"});
        // Saved before d.open, so the screen loads this list rather than expanding its own arrays
        // as it does in the first test.
        new Playlist.PlaylistLoader(expander.build()).save(d.app, "Audio378094_playlist.json");
        d.open();
    }

    private AudioCacheService cache() {
        return d.host.bind(AudioCacheService.class);
    }

    /** The info dialog's text of this id, or null when its section is hidden. */
    private static String info(int id) {
        // Looks the view up in the dialog the driver reports as current, which is the info dialog
        // only while one is showing.
        TextView text = ScreenDriver.dialog().findViewById(id);
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private void closeInfo() throws Exception {
        // Presses the positive button and then calls forgetDialog(2), so the next INFO request in
        // the same test shows a dialog for the new row.
        d.clickDialogButton(DialogInterface.BUTTON_POSITIVE);
        d.forgetDialog(2);
    }

    @Test
    public void listControlsModesAndOptionsMenuRunOnItsOwnArraysAndManager() throws Exception {
        // No saved list: the manager finds none and the screen expands its arrays (the remote M3U is out of reach).
        d.open();
        assertEquals("Sounds D", d.screen.getSupportActionBar().getTitle().toString());
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3"), d.rows());
        assertEquals(Audio378094.class.getName(), d.service().getPlaylist().id);
        // The expansion wrote Audio378094_playlist.json, so loading it back gives the folder the
        // list was built with.
        Playlist.PlaylistLoader saved = new Playlist.PlaylistLoader();
        saved.load(d.app, "Audio378094_playlist.json");
        assertEquals(FOLDER, saved.read(d.app).folder);
        assertEquals(PlaylistStatus.SAVED, Audio378094_PlaylistManager.readStatus(d.app));

        // Row 1 is the second row, Sound 2; next then moves to sound3.ogg and prev comes back to
        // Sound 2.
        d.tapRow(1);
        assertEquals(AudioService.PlaybackState.Playing, d.service().getState());
        assertEquals("Sound 2", d.text(R.id.track_title));
        d.click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, d.service().getState());
        d.click(R.id.play);
        d.click(R.id.next);
        assertEquals("sound3.ogg", d.service().getCurrentItem().uri);
        d.click(R.id.prev);
        assertEquals("Sound 2", d.text(R.id.track_title));
        d.menu(R.id.share);
        assertEquals("Listening to Sound 2", d.startedActivity().getStringExtra(Intent.EXTRA_TEXT));
        d.menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, d.service().getState());
        // After stop the title view is left empty.
        assertEquals("", d.text(R.id.track_title));

        // Refresh asks the screen's own manager to expand the screen's own arrays again.
        d.screen.onOptionsItemSelected(d.optionsMenu().findItem(R.id.refresh));
        // Only peeks at the started intent; the manager's job runs later, in d.run().
        Intent expand = shadowOf(d.app).peekNextStartedService();
        assertEquals(MANAGER + "action.EXPAND", expand.getAction());
        assertEquals(Audio378094_PlaylistManager.class.getName(), expand.getComponent().getClassName());
        assertEquals(R.array.Audio378094_track_files, expand.getIntExtra(EXTRA + "FILES_RES_ID", 0));
        assertEquals(R.array.Audio378094_track_types, expand.getIntExtra(EXTRA + "TRACK_TYPES_RES_ID", 0));
        assertEquals("Audio378094_playlist.json", expand.getStringExtra(EXTRA + "FILENAME"));
        // The listener is registered before d.run(), otherwise the single PLAYLIST_EXPANDED
        // broadcast would be missed.
        List<Intent> expanded = d.listen(MANAGER + "broadcast.PLAYLIST_EXPANDED");
        d.run();
        assertEquals(1, expanded.size());
        assertEquals(List.of("Sound 1", "Sound 2", "Sound 3"), d.rows());

        d.click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ScreenDriver.toast());
        d.click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ScreenDriver.toast());
        d.finish();
        // With the service's playlist cleared, the checked menu items and the service's modes
        // after reopening must come from what the screen kept, not from the list still held.
        d.service().setPlaylist(null);
        d.open();
        assertTrue(d.optionsMenu().findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(d.optionsMenu().findItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, d.service().getShuffleMode());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, d.service().getRepeatMode());
    }

    @Test
    public void cacheJobsAndSetAsSoundUseItsOwnPlaylistCacheFileAndAssets() throws Exception {
        // An entry kept in the screen's own cache file is merged into the cache at launch, and the file deleted.
        String old = "http://127.0.0.1:9/old.ogg";
        File ownCacheFile = d.app.getFileStreamPath("Audio378094_cache.dat");
        // One JSON entry in the shape the cache file uses: key, path, state, availability and
        // position.
        Files.write(ownCacheFile.toPath(), ("[{\"key\":\"" + old + "\",\"path\":\"/nowhere/old.ogg\",\"state\":\"DOWNLOADED\","
                + "\"available\":true,\"position\":0}]").getBytes(StandardCharsets.UTF_8));
        openWithSavedPlaylist();
        assertEquals(List.of("Sound 1", "Remote", "Live"), d.rows());
        assertTrue(cache().isInCache(old));
        assertFalse(ownCacheFile.exists());

        // Row 1 is the remote file; a length of 4096 shows the whole body reached the file at the
        // cache's path.
        d.contextItem(DOWNLOAD, 1);
        File file = new File(cache().getFilePath(remote));
        assertEquals(4096, file.length());
        assertTrue(cache().isInCache(remote));
        // Deleting removes both the file on disk and the cache entry.
        d.contextItem(DELETE, 1);
        assertFalse(file.exists());
        assertFalse(cache().isInCache(remote));

        // The alarm sound becomes a copy of the sound in the screen's asset folder.
        shadowOf(d.app).grantPermissions("android.permission.WRITE_EXTERNAL_STORAGE");
        d.contextItem(ALARM, 0);
        // Reads the new default alarm through its content URI and compares it byte for byte with
        // the packaged asset.
        try (InputStream copy = d.app.getContentResolver().openInputStream(
                RingtoneManager.getActualDefaultRingtoneUri(d.app, RingtoneManager.TYPE_ALARM));
             InputStream asset = d.app.getAssets().open(FOLDER + "/sound1.ogg")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void trackInfoShowsTheTagsOfAnAssetThenBlanksThemForARemoteFileWhoseTagsCannotBeRead() throws Exception {
        // The shadow retriever knows the screen's sound by its offset in the app's package.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        AssetFileDescriptor asset = d.app.getAssets().openFd(FOLDER + "/sound1.ogg");
        DataSource sound1 = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_TITLE, "Ding");
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Bells");
        ShadowMediaMetadataRetriever.addMetadata(sound1, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Chimes");
        // Reading the remote file's tags throws, which is the case where no tags are found.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(remote), new IllegalArgumentException("no tags"));
        openWithSavedPlaylist();

        d.contextItem(INFO, 0);
        assertEquals("Ding", info(R.id.title_text));
        assertEquals("Bells", info(R.id.artist_text));
        assertEquals("Chimes", info(R.id.album_text));
        // The SHOUTcast section stays hidden for an asset.
        assertNull(info(R.id.shoutcast_text));
        assertEquals("The first sound", info(R.id.description_text));
        closeInfo();

        // No tags: the title falls back to the item's path, and the asset's artist and album are gone.
        d.contextItem(INFO, 1);
        // The dialog still opens although reading the tags failed.
        assertTrue(ScreenDriver.dialog().isShowing());
        assertEquals(remote, info(R.id.title_text));
        assertNull(info(R.id.artist_text));
        assertNull(info(R.id.album_text));
        assertEquals("A remote file", info(R.id.description_text));
    }

    @Test
    public void aFailedStatusPageGivesAToastThenTheBasicInfoWithoutAnotherFetch() throws Exception {
        openWithSavedPlaylist();
        // Row 2 is the live stream, whose status page fails.
        d.contextItem(INFO, 2);
        assertEquals("Unable to get track info", ScreenDriver.toast());
        // The progress dialog is let go (Robolectric's removeDialog doesn't dismiss it) and no info dialog opened.
        assertNull(shadowOf(d.screen).getDialogById(3));
        assertNull(ScreenDriver.dialog().findViewById(R.id.title_text));
        assertEquals(1, statusRequests.get());

        // Asking again shows the stored title and description with no SHOUTcast section, and
        // statusRequests staying at 1 shows no new fetch was made.
        d.contextItem(INFO, 2);
        assertEquals("Live", info(R.id.title_text));
        assertNull(info(R.id.shoutcast_text));
        assertEquals("On the air", info(R.id.description_text));
        assertEquals(1, statusRequests.get());
    }
}
