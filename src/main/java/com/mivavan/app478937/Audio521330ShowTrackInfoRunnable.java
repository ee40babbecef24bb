/*
 * Shows dialog 2 on Audio521330 for an item without tag data: closes dialog 3, calls
 * resetTrackInfo and updateTrackInfoState, sets title and description from the item and blanks the
 * artist, album, year and Shoutcast fields.
 */
package com.mivavan.app478937;

final class Audio521330ShowTrackInfoRunnable
  implements Runnable
{
  final Audio521330 audio;
  final AudioItem item;

  Audio521330ShowTrackInfoRunnable(Audio521330 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    this.audio.resetTrackInfo();
    // Here the state update runs before showingTrackInfo is set to true, unlike in Audio521330TrackInfoCallback.
    this.audio.updateTrackInfoState();
    this.audio.trackInfoTitle = this.item.title;
    this.audio.trackInfoArtist = "";
    this.audio.trackInfoAlbum = "";
    this.audio.trackInfoYear = "";
    this.audio.trackInfoShoutcast = "";
    this.audio.trackInfoDescription = this.item.description;
    // updateTrackInfoFields runs after every field is assigned, so it sees this item's values.
    this.audio.updateTrackInfoFields();
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
