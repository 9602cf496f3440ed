package com.obmeren.twicebdz;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the tags of a sound in the app's assets.
 */
public class AssetInfoTask extends MetadataTask<AssetFileDescriptor> {

    public AssetInfoTask(MetadataListener listener) {
        super(listener);
    }

    public AssetInfoTask(TrackInfoCallback callback) {
        super(callback);
    }

    @Override
    Object lookUp(AssetFileDescriptor descriptor) throws Exception {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
            return tagsOf(retriever);
        } finally {
            retriever.release();
            descriptor.close();
        }
    }
}
