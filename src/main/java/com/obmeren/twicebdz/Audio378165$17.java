/*
 * Callback that turns a track info lookup into the owner's track info dialog (id 2). It removes
 * dialog 3, clears the current task and the pending item, and fills title, artist, album, year and
 * description before showing the dialog.
 */
package com.obmeren.twicebdz;

final class Audio378165$17
	implements TrackInfoCallback
{
	final Audio378165 owner;
	final AudioItem item;

	Audio378165$17(Audio378165 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left empty.
		if (info != null)
		{
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.trackInfoScrollY = 0;
		owner.showingTrackInfo = true;
		owner.pendingItem = null;
		owner.showDialog(2);
	}
}
