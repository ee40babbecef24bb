/*
 * Applies a TrackInfo for one item to Audio601013 and shows dialog 2. Unlike the runnable path,
 * prepareTrackInfoDialog is called only after the fields are set, refreshTrackInfoView has run and
 * showingTrackInfo is true.
 */
package com.mivavan.app478937;

final class Audio601013TrackInfoCallback implements TrackInfoCallback
{
    final Audio601013 audio;
    final AudioItem item;

    Audio601013TrackInfoCallback(Audio601013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.trackInfoTitle = item.title;
        // Artist, album and year come from the TrackInfo when present and are emptied otherwise,
        // so a failed lookup still shows the item's title and description.
        if (trackInfo != null)
        {
            audio.trackInfoArtist = trackInfo.artist;
            audio.trackInfoAlbum = trackInfo.album;
            audio.trackInfoYear = trackInfo.year;
        } else
        {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.prepareTrackInfoDialog();
        audio.showDialog(2);
    }
}
