/*
 * Handles a track info result for one AudioItem: it removes dialog 3, clears the current and
 * pending work, and copies the item's uri and description and the info's text into Audio378094's
 * track fields before showing dialog 2.
 */
package com.obmeren.twicebdz;

final class Audio378094$17 implements TrackInfoCallback {
    final Audio378094 audio;
    final AudioItem item;
    Audio378094$17(Audio378094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.itemPath = this.item.uri;
        if (trackInfo != null) {
            this.audio.trackTitle = trackInfo.title;
            this.audio.trackArtist = trackInfo.artist;
            this.audio.trackAlbum = trackInfo.album;
        } else {
            this.audio.trackTitle = "";
            this.audio.trackArtist = "";
            this.audio.trackAlbum = "";
        }
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.pendingItem = null;
        this.audio.showDialog(2);
    }
}
