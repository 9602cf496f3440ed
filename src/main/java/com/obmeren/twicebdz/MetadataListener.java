package com.obmeren.twicebdz;

/**
 * Receives the outcome of a track-info lookup on the main thread: the metadata, or, when the
 * lookup failed, the source and an error code (-1 unreachable, -2 other failure, -3 no info)
 * and a message; then onDone.
 */
public interface MetadataListener {
    void onShowMetadata(TrackMetadata metadata);

    default void onError(String source, int code) {
    }

    default void onShowMessage(String message) {
    }

    default void onDone() {
    }
}
