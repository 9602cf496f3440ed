/*
 * Runnable that fills the owner's track info for one item without any fetched data: artist, album,
 * year and shoutcast are blank, while title and description come from the item. It then swaps
 * dialog 3 for dialog 2.
 */
package com.obmeren.twicebdz;

final class Audio378334$18 implements Runnable
{

    final Audio378334 owner;
    final AudioItem item;

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.infoTask = null;
        owner.pendingInfoItem = null;
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.trackInfoScrollY = 0;
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }

    Audio378334$18(Audio378334 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
