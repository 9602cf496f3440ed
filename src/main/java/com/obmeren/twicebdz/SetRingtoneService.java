/*
 * Takes a track, its asset folder and a RingtoneManager type from intent extras, all under one
 * name prefix. The type picks the public folder and the media store flags. From Android Q the
 * media store creates the file and the copy is written through its content URI; before Q the file
 * is written first and then registered by path. copyTrack finds the track's bytes, and the
 * registered URI becomes the default sound for that type. Every handled intent ends in exactly one
 * local broadcast.
 */
package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;

/**
 * Makes a track the device's ringtone, notification sound or alarm sound: copies it where the
 * system keeps such sounds, registers it with the media store and sets it as the default of its
 * type, then broadcasts RINGTONE_SET, or ERROR with a message.
 */
public class SetRingtoneService extends IntentService {
    /**
     * Prefixes every extra and action name, both received and broadcast.
     */
    private static final String PREFIX = "com.obmeren.twicebdz.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // With no type extra the track becomes the ringtone.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            // TYPE_RINGTONE and TYPE_NOTIFICATION get their own folders; any other type value,
            // TYPE_ALARM included, goes to the alarms folder.
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS;
            // The copy keeps the track's own file name, e.g. "sounds/bell.mp3" gives "bell.mp3".
            String name = Uri.parse(item.uri).getLastPathSegment();
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.toString());
            // The MIME subtype is the file extension, e.g. "bell.mp3" gives "audio/mp3".
            values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/" + MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: the media store makes the file, the copy is written through it.
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                // Inserting first makes the media store create the file under RELATIVE_PATH; a
                // null URI means no row was made and nothing can be written.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IOException(name + " can't be registered");
                }
                copyTrack(item, folder, getContentResolver().openOutputStream(uri));
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                File file = new File(dir, name);
                // mkdirs is tried only when the folder is missing.
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException(dir + " can't be created");
                }
                // The file is written before its row is inserted, so the DATA path names a file
                // that already holds the track.
                copyTrack(item, folder, new FileOutputStream(file));
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
                if (uri == null) {
                    throw new IOException(file + " can't be registered");
                }
            }
            // Sets the default sound for the same type that chose the folder and flags.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        // Both outcomes carry the track, so a receiver can tell which request the result answers.
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "AUDIO_ITEM", item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track into out: an asset from the playlist's folder, a downloaded track from the
     * audio cache, any other track from its URL.
     */
    private void copyTrack(AudioItem item, String folder, OutputStream out) throws IOException {
        // Set only when the track is downloaded, so the outer finally deletes just that temporary
        // file.
        File download = null;
        try {
            InputStream in;
            // A missing cache map just skips the cache check and leads to a download.
            AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
            if (item.isAsset()) {
                in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
            } else if (cache != null && cache.isInCache(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
                in = new FileInputStream(cache.getFilePath(item.uri));
            } else {
                // A fixed name in the app's cache folder, so each download overwrites the last one
                // and nothing piles up.
                download = new File(getCacheDir(), "ringtone.download");
                DownloadHelper.downloadFileToFile(item.uri, download, "audio/*", Collections.singletonList("text/html"), WHOLE_FILE);
                in = new FileInputStream(download);
            }
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                in.close();
            }
        } finally {
            // out is closed here even when opening or reading the source throws, so the file or
            // media store entry is never left open.
            out.close();
            if (download != null) {
                download.delete();
            }
        }
    }

    /** A download that reports no progress and is never cancelled. */
    private static final DownloadHelper.Listener WHOLE_FILE = new DownloadHelper.Listener() {
        // Holds no state, so this single static instance serves every download.
        @Override
        public int getChunkSize() {
            return Integer.MAX_VALUE;
        }

        @Override
        public void setTotalBytes(long bytes) {
        }

        @Override
        public boolean onProgress(long bytesDownloaded) {
            return false;
        }
    };
}
