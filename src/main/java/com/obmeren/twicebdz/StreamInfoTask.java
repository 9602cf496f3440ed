/*
 * Reads a sound file's tags from a URL: lookUp points a MediaMetadataRetriever at the URL with an
 * empty header map and passes it to tagsOf.
 */
package com.obmeren.twicebdz;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of a sound file at a URL.
 */
public class StreamInfoTask extends MetadataTask<String> {

    public StreamInfoTask(MetadataListener listener) {
        super(listener);
    }

    public StreamInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    Object lookUp(String url) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return tagsOf(retriever);
        } finally {
            // In the finally block, so the retriever is released when reading succeeds and when it
            // throws.
            retriever.release();
        }
    }
}
