/*
 * TrackMetadataReader.PlaylistListener for one Audio601013 and one AudioItem. Metadata is passed
 * to showTrackInfo with that item, and onError keeps the message in lastBadHtml only when the code
 * is -3 or -1.
 */
package com.mivavan.app478937;

final class Audio601013TrackMetadataListener implements TrackMetadataReader.PlaylistListener
{
    final Audio601013 audio;
    final AudioItem item;

    Audio601013TrackMetadataListener(Audio601013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onMetadata(TrackMetadata metadata)
    {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
            audio.lastBadHtml = s;
    }
}
