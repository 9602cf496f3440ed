/*
 * Runnable that opens the owner's track info dialog (id 2) for one item with no looked-up details.
 * It removes dialog 3, clears the task and pending item, and fills only title and description.
 */
package com.obmeren.twicebdz;

final class Audio378327$18
	implements Runnable
{
	final Audio378327 owner;
	final AudioItem item;

	Audio378327$18(Audio378327 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.currentTask = null;
		owner.pendingItem = null;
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
}
