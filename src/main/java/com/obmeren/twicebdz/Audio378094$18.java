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
        Audio378094.access$5300(this.audio);
        Audio378094.access$5500(this.audio);
        this.audio.itemPath = this.item.path;
        this.audio.trackTitle = "";
        this.audio.trackArtist = "";
        this.audio.trackAlbum = "";
        this.audio.trackComment = "";
        this.audio.itemExtra = this.item.extra;
        Audio378094.access$5100(this.audio);
        this.audio.trackInfoLoaded = true;
        this.audio.showDialog(2);
    }
}
