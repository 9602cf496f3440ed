/*
 * Receives the result of a track-info request for one item and fills the owner's track-info fields
 * from it, using empty strings for artist, album and year when the result is null. It removes
 * dialog 3, clears infoTask, resets the scroll position to zero and then shows dialog 2.
 */
package com.obmeren.twicebdz;

final class Audio378334$17 implements TrackInfoCallback
{

    final Audio378334 owner;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.trackInfoTitle = item.title;
        if(trackinfo != null)
        {
            owner.trackInfoArtist = trackinfo.artist;
            owner.trackInfoAlbum = trackinfo.album;
            owner.trackInfoYear = trackinfo.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // Shoutcast is always blanked, and the description always comes from the item, whatever
        // the result holds.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        // Here pendingInfoItem is cleared after the fields are set. In Audio378334$18 it is cleared before them.
        owner.pendingInfoItem = null;
        owner.showDialog(2);
    }

    Audio378334$17(Audio378334 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
