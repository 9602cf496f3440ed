/*
 * Listener tied to one owner and one item that passes shown metadata to the owner's track info
 * display and, for some error codes, stores the failed URI on the owner.
 */
package com.obmeren.twicebdz;

final class Audio378165$16
	implements MetadataListener
{
	final Audio378165 owner;
	final AudioItem item;

	Audio378165$16(Audio378165 owner, AudioItem item)
	{
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onShowMetadata(TrackMetadata metadata)
	{
		owner.showTrackInfo(item, metadata);
	}

	// only codes -1 and -3 remember the failed URI
	@Override
	public final void onError(String failedUri, int errorCode)
	{
		switch (errorCode)
		{
			case -3:
			case -1:
				break;

			case -2:
			default:
				return;
		}
		// Only a fall-through from the break above reaches this line, so the field always holds
		// the latest -1 or -3 failure.
		owner.lastFailedUri = failedUri;
	}
}
