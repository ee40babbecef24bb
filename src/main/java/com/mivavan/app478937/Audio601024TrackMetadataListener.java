/*
 * StreamInfoTask.Callback for one Audio601024 and one AudioItem. onTrackLoaded forwards the
 * metadata to showTrackInfo with that item, and onTrackError records the string in lastBad7Html.
 */
package com.mivavan.app478937;

final class Audio601024TrackMetadataListener
    implements StreamInfoTask.Callback
{

    Audio601024TrackMetadataListener(Audio601024 paramAudio601024, AudioItem paramAudioItem)
    {
        owner = paramAudio601024;
        item = paramAudioItem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata paramStreamMetadata)
    {
        owner.showTrackInfo(item, paramStreamMetadata);
    }

    @Override
    public final void onTrackError(String paramString, int paramInt)
    {
        // Any code other than -3 or -1 returns early, leaving lastBad7Html unchanged.
        if (paramInt != -3 && paramInt != -1)
            return;
        owner.lastBad7Html = paramString;
    }

    private final Audio601024 owner;
    private final AudioItem item;
}
