package com.obmeren.twicebdz;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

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
    private static final String PREFIX = "com.obmeren.twicebdz.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        Intent result;
        try {
            File dir = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE
                    ? Environment.DIRECTORY_RINGTONES : type == RingtoneManager.TYPE_NOTIFICATION
                    ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            if (!dir.isDirectory() && !dir.mkdirs()) {
                throw new IOException(dir + " can't be created");
            }
            File file = new File(dir, URLUtil.guessFileName(item.uri, null, null));
            copyTrack(item, folder, file);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.toString());
            values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.Media.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri == null) {
                throw new IOException(file + " can't be registered");
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(PREFIX + "RINGTONE_SET").putExtra(PREFIX + "RINGTONE_TYPE", type);
        } catch (IOException | RuntimeException e) {
            result = new Intent(PREFIX + "ERROR").putExtra(PREFIX + "ERROR_MESSAGE", e.getMessage());
        }
        result.addCategory(Intent.CATEGORY_DEFAULT).putExtra(PREFIX + "AUDIO_ITEM", item);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * An asset is copied from the playlist's folder, a downloaded track from the audio cache, any
     * other track is downloaded.
     */
    private void copyTrack(AudioItem item, String folder, File file) throws IOException {
        InputStream in;
        AudioCacheMap cache = AudioCacheService.getCacheMap("audio_cache.dat");
        if (item.isAsset()) {
            in = getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (cache != null && cache.isInCache(item.uri) && new File(cache.getFilePath(item.uri)).exists()) {
            in = new FileInputStream(cache.getFilePath(item.uri));
        } else {
            DownloadHelper.downloadFileToFile(item.uri, file, "audio/*", Collections.singletonList("text/html"), WHOLE_FILE);
            return;
        }
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }

    /** A download that reports no progress and is never cancelled. */
    private static final DownloadHelper.Listener WHOLE_FILE = new DownloadHelper.Listener() {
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
