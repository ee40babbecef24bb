/*
 * Applies a TrackInfo for one item to Audio601015. It removes dialog 3, calls access$5300, fills
 * the fields and calls access$5100, then sets trackInfoShown. Only then does it run access$5500
 * and show dialog 2, an order that differs from Audio601015ShowTrackInfoRunnable.
 */
package com.mivavan.app478937;

final class Audio601015TrackInfoCallback
implements TrackInfoCallback
{
    final AudioItem item;
    final Audio601015 audio;

    Audio601015TrackInfoCallback(Audio601015 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        audio.removeDialog(3);
        Audio601015.access$5300(audio);
        audio.trackTitle = item.title;
        // Without a TrackInfo, artist, album and genre are set to empty strings so the dialog
        // shows no stale tags.
        if (trackinfo != null)
        {
            audio.trackArtist = trackinfo.artist;
            audio.trackAlbum = trackinfo.album;
            audio.trackGenre = trackinfo.genre;
        } else
        {
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackGenre = "";
        }
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio601015.access$5100(audio);
        audio.trackInfoShown = true;
        Audio601015.access$5500(audio);
        audio.showDialog(2);
    }
}
