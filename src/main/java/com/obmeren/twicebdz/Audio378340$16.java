package com.obmeren.twicebdz;

final class Audio378340$16 implements MetadataListener {
	final Audio378340 outer;
	final AudioItem item;

	Audio378340$16(Audio378340 audio, AudioItem audioItem) {
		outer = audio;
		item = audioItem;
	}

    @Override
	public final void onShowMetadata(TrackMetadata tm) {
		outer.showTrackInfoDialog(item, tm);
	}

    @Override
	public final void onError(String source, int errorCode) {
		// Only error codes -3 and -1 keep the source in lastBadHtml. Other codes are
		// ignored.
		if ((errorCode == -3) || (errorCode == -1)) {
			outer.lastBadHtml = source;
		}
	}
}
