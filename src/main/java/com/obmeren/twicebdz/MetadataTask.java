package com.obmeren.twicebdz;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * A track-info lookup in the background. The outcome goes to a MetadataListener (as TrackMetadata)
 * or to a TrackInfoCallback (as the file's tags) on the main thread; a cancelled lookup reports
 * nothing.
 */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, Object> {
    private final MetadataListener listener;
    private final TrackInfoCallback callback;
    private Runnable onFailure;
    private String source;
    private int errorCode;

    MetadataTask(MetadataListener listener) {
        this.listener = listener;
        this.callback = null;
    }

    MetadataTask(TrackInfoCallback callback) {
        this.listener = null;
        this.callback = callback;
    }

    /**
     * The lookup itself: returns a TrackMetadata or TrackInfo. It throws an IOException when the
     * source can't be reached or read, a NoInfoException when it answers without the info.
     */
    abstract Object lookUp(Params source) throws Exception;

    /** The source answered, but not with track info (an HTTP error, no status line). */
    static class NoInfoException extends Exception {
        NoInfoException(String message) {
            super(message);
        }
    }

    /**
     * Runs after a failed lookup has been reported, e.g. to close a progress dialog.
     */
    public MetadataTask<Params> setOnFailure(Runnable onFailure) {
        this.onFailure = onFailure;
        return this;
    }

    @Override
    @SafeVarargs
    protected final Object doInBackground(Params... sources) {
        this.source = String.valueOf(sources[0]);
        try {
            return lookUp(sources[0]);
        } catch (Exception e) {
            // -1: the source couldn't be reached or read; -3: it had no info; -2: another failure.
            this.errorCode = e instanceof java.io.IOException ? -1 : e instanceof NoInfoException ? -3 : -2;
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    @Override
    protected final void onPostExecute(Object result) {
        if (this.callback != null) {
            this.callback.onTrackInfo(result instanceof TrackInfo ? (TrackInfo) result : null);
        } else if (result instanceof TrackMetadata) {
            this.listener.onShowMetadata((TrackMetadata) result);
            this.listener.onDone();
        } else {
            this.listener.onError(this.source, this.errorCode);
            this.listener.onShowMessage((String) result);
            this.listener.onDone();
        }
        if (!(result instanceof TrackMetadata || result instanceof TrackInfo) && this.onFailure != null) {
            this.onFailure.run();
        }
    }

    /**
     * The tags a retriever read, as the callback's TrackInfo or the listener's TrackMetadata (the
     * song title as "artist - title", status 1, the bitrate in kbit/s).
     */
    final Object tagsOf(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
        if (this.callback != null) {
            return info;
        }
        TrackMetadata metadata = new TrackMetadata(info.artist.length() > 0 && info.title.length() > 0
                ? info.artist + " - " + info.title : info.artist + info.title);
        metadata.status = 1;
        String bitrate = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE);
        metadata.bitrate = bitrate != null ? Integer.parseInt(bitrate) / 1000 : 0;
        return metadata;
    }
}
