package com.obmeren.twicebdz;

/**
 * Each instance is bound to one AudioItem, which is passed along with the metadata.
 */
final class Audio378334$16 implements MetadataListener
{

    final Audio378334 owner;
    final AudioItem item;

    @Override
    public final void onShowMetadata(TrackMetadata trackmetadata)
    {
        owner.showTrackInfo(item, trackmetadata);
    }

    @Override
    public final void onError(String source, int code)
    {
        // Only codes -3 and -1 keep the source in lastBadHtml. Codes -4 and -2, and any other
        // code, are ignored.
        switch(code)
        {
            case -3:
            case -1:
                owner.lastBadHtml = source;
                break;

            case -4:
            case -2:
            default:
                return;
        }
    }

    Audio378334$16(Audio378334 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }
}
