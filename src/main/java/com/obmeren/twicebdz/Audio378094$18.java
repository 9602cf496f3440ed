/*
 * Fills Audio378094's track fields for one AudioItem without any track metadata. It removes dialog
 * 3, clears the current and pending work, keeps the item's uri and description, blanks the other
 * text, resets the scroll and then shows dialog 2.
 */
package com.obmeren.twicebdz;

final class Audio378094$18 implements Runnable {
    final Audio378094 audio;
    final AudioItem item;
    Audio378094$18(Audio378094 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    @Override
    public final void run() {
        this.audio.removeDialog(3);
        this.audio.currentTask = null;
        this.audio.pendingItem = null;
        this.audio.itemPath = this.item.uri;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackInfoShoutcast = "";
        this.audio.trackInfoDescription = this.item.description;
        this.audio.trackInfoScrollY = 0;
        this.audio.showingTrackInfo = true;
        this.audio.showDialog(2);
    }
}
