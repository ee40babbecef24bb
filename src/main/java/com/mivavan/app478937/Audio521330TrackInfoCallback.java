/*
 * Receives a track info lookup result for one item, copies it into Audio521330's fields, and opens
 * dialog 2 after closing dialog 3.
 */
package com.mivavan.app478937;

final class Audio521330TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio521330 audio;
  final AudioItem item;

  Audio521330TrackInfoCallback(Audio521330 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    this.audio.trackInfoTitle = this.item.title;
    // A null trackInfo blanks artist, album and year, so no tag values from an earlier track
    // remain.
    if (trackInfo != null)
    {
      this.audio.trackInfoArtist = trackInfo.artist;
      this.audio.trackInfoAlbum = trackInfo.album;
      this.audio.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.audio.trackInfoArtist = "";
      this.audio.trackInfoAlbum = "";
      this.audio.trackInfoYear = "";
    }
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // Runs after all fields, including the description, are assigned.
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.updateTrackInfoState();
    this.audio.showDialog(2);
  }
}
