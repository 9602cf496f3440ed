/*
 * Handles a track-info result by copying the item's title and description, plus the artist, album
 * and year, into the outer fields, then replacing dialog 3 with dialog 2.
 */
package com.obmeren.twicebdz;

final class Audio378340$17 implements TrackInfoCallback {
	final Audio378340 outer;
	final AudioItem item;

	Audio378340$17(Audio378340 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

    @Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);
		outer.metadataTask = null;
		outer.trackInfoTitle = item.title;
		// A null result still shows dialog 2, with artist, album and year set to empty strings so
		// values from an earlier item are not kept.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
		}
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;
		outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.pendingTrackInfoItem = null;
        outer.showDialog(2);
	}
}
