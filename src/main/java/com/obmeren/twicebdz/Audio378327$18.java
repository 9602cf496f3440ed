package com.obmeren.twicebdz;

final class Audio378327$18
	implements Runnable
{
	final Audio378327 owner;
	final AudioItem item;

	Audio378327$18(Audio378327 owner1, AudioItem item1)
	{
		super();
		owner = owner1;
		item = item1;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Audio378327.access$5300(owner);
		Audio378327.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio378327.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
