/*
 * Relays a metadata lookup for one AudioItem back to its Audio378094 owner. A result goes to
 * showTrackInfo together with the item, and an error either records the failed URL or is ignored.
 */
package com.obmeren.twicebdz;

final class Audio378094$16 implements MetadataListener {
    final Audio378094 audio;
    final AudioItem item;
    Audio378094$16(Audio378094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onShowMetadata(TrackMetadata result) {
        this.audio.showTrackInfo(this.item, result);
    }
    @Override
    public final void onError(String failedUrl, int code) {
        // Only codes -3 and -1 keep the URL in lastFailedUrl. All other codes are dropped.
        switch (code) {
            case -3:
            case -1:
                this.audio.lastFailedUrl = failedUrl;
                return;
            default:
                return;
        }
    }
}
