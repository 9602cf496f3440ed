/*
 * Shows dialog 2 with only the item's title and description after removing dialog 3, leaving the
 * artist, album, year and shoutcast fields empty.
 */
package com.obmeren.twicebdz;

final class Audio378340$18 implements Runnable {
	final Audio378340 outer;
	final AudioItem item;

	Audio378340$18(Audio378340 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

    @Override
	public final void run() {
		outer.removeDialog(3);
		// Clearing metadataTask and pendingTrackInfoItem here matches what the track-info callback
		// does.
		outer.metadataTask = null;
		outer.pendingTrackInfoItem = null;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
