package com.obmeren.twicebdz;

/**
 * Shows dialog 2 with only the title and description. The artist, album, year and extra fields are
 * cleared.
 */
final class Audio378334$18 implements Runnable
{

    final Audio378334 this$0;
    final AudioItem val$a;

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        // This runs before the fields are filled, unlike in Audio378334$17.
        this$0.pendingInfoItem = null;
        this$0.trackInfoTitle = val$a.title;
        this$0.trackInfoArtist = "";
        this$0.trackInfoAlbum = "";
        this$0.trackInfoYear = "";
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Audio378334$18(Audio378334 audio378334, AudioItem audioitem)
    {
        this$0 = audio378334;
        val$a = audioitem;
    }
}
