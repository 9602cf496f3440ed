package com.obmeren.twicebdz;

/**
 * Closes dialog 3, fills the trackInfo fields for this item, then shows dialog 2.
 */
final class Audio378334$17 implements TrackInfoCallback
{

    final Audio378334 this$0;
    final AudioItem val$a;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        this$0.removeDialog(3);
        this$0.infoTask = null;
        this$0.trackInfoTitle = val$a.title;
        // A null trackinfo leaves artist, album and year as empty strings rather than null.
        if(trackinfo != null)
        {
            this$0.trackInfoArtist = trackinfo.artist;
            this$0.trackInfoAlbum = trackinfo.album;
            this$0.trackInfoYear = trackinfo.year;
        } else
        {
            this$0.trackInfoArtist = "";
            this$0.trackInfoAlbum = "";
            this$0.trackInfoYear = "";
        }
        this$0.trackInfoShoutcast = "";
        this$0.trackInfoDescription = val$a.description;
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        // Here pendingInfoItem is cleared after the fields are set. In Audio378334$18 it is cleared before them.
        this$0.pendingInfoItem = null;
        // showingTrackInfo is set before the dialog is shown.
        this$0.showDialog(2);
    }

    Audio378334$17(Audio378334 audio378334, AudioItem audioitem)
    {
        this$0 = audio378334;
        val$a = audioitem;
    }
}
