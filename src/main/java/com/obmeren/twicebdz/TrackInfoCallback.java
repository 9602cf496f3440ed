package com.obmeren.twicebdz;

/**
 * Receives a sound file's tags on the main thread; null when they could not be read.
 */
public interface TrackInfoCallback {
    void onTrackInfo(TrackInfo info);
}
