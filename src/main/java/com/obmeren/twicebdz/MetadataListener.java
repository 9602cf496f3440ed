package com.obmeren.twicebdz;

/**
 * Receives the outcome of a track-info lookup on the main thread: the metadata, or a message when
 * the lookup failed, and then onDone. onRetry is called before a lookup is tried again.
 */
public interface MetadataListener {
    void onShowMetadata(TrackMetadata metadata);

    default void onShowMessage(String message) {
    }

    default void onRetry() {
    }

    default void onDone() {
    }
}
