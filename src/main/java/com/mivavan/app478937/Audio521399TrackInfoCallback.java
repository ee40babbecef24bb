/*
 * Handles a TrackInfo result for one item on Audio521399. It removes dialog 3 and calls
 * access$5300, then fills title, tags and description and calls access$5100. It marks
 * showingTrackInfo, and runs access$5500 only then, just before showing dialog 2.
 */
package com.mivavan.app478937;

final class Audio521399TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio521399 audio;
  final AudioItem item;
  
  Audio521399TrackInfoCallback(Audio521399 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    this.audio.removeDialog(3);
    Audio521399.access$5300(this.audio);
    this.audio.infoTitle = this.item.title;
    // With no TrackInfo the three tag fields become empty strings, so nothing from an earlier
    // track remains in them.
    if (info != null)
    {
      this.audio.infoArtist = info.artist;
      this.audio.infoAlbum = info.album;
      this.audio.infoGenre = info.genre;
    }
    else
    {
      this.audio.infoArtist = "";
      this.audio.infoAlbum = "";
      this.audio.infoGenre = "";
    }
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio521399.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    Audio521399.access$5500(this.audio);
    this.audio.showDialog(2);
  }
}
