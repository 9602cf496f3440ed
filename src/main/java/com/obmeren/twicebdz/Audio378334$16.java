package com.obmeren.twicebdz;

/**
 * Each instance is bound to one AudioItem, which is passed along with the metadata.
 */
final class Audio378334$16 implements MetadataListener
{

    final Audio378334 this$0;
    final AudioItem val$a;

    @Override
    public final void onShowMetadata(TrackMetadata trackmetadata)
    {
        this$0.showTrackInfo(val$a, trackmetadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        // Only codes -3 and -1 keep the string in lastBadHtml. Codes -4 and -2, and any other
        // code, are ignored.
        switch(i)
        {
            case -3:
            case -1:
                this$0.lastBadHtml = s;
                break;

            case -4:
            case -2:
            default:
                return;
        }
    }

    Audio378334$16(Audio378334 audio378334, AudioItem audioitem)
    {
        this$0 = audio378334;
        val$a = audioitem;
    }
}
