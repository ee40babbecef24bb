/*
 * Shows dialog 2 on Audio601015 for an AudioItem without fetched tags. access$5300 and access$5500
 * run after dialog 3 is removed. Title and description are copied from the item and genre, artist,
 * album and comment are blanked. access$5100 then runs before trackInfoShown is set.
 */
package com.mivavan.app478937;

final class Audio601015ShowTrackInfoRunnable
implements Runnable
{
    final AudioItem item;
    final Audio601015 audio;

    Audio601015ShowTrackInfoRunnable(Audio601015 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        Audio601015.access$5300(audio);
        Audio601015.access$5500(audio);
        audio.trackTitle = item.title;
        audio.trackArtist = "";
        audio.trackAlbum = "";
        audio.trackGenre = "";
        audio.trackComment = "";
        audio.trackDescription = item.description;
        Audio601015.access$5100(audio);
        audio.trackInfoShown = true;
        audio.showDialog(2);
    }
}
