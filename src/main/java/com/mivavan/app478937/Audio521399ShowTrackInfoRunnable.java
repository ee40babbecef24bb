/*
 * Opens dialog 2 on Audio521399 using only what the AudioItem carries. Title and description are
 * copied, and artist, album, genre and comment are blanked. access$5300 and access$5500 run before
 * the fields are set, and access$5100 runs after them, ahead of setting showingTrackInfo.
 */
package com.mivavan.app478937;

final class Audio521399ShowTrackInfoRunnable
  implements Runnable
{
  final Audio521399 audio;
  final AudioItem item;
  
  Audio521399ShowTrackInfoRunnable(Audio521399 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    this.audio.removeDialog(3);
    Audio521399.access$5300(this.audio);
    Audio521399.access$5500(this.audio);
    this.audio.infoTitle = this.item.title;
    this.audio.infoArtist = "";
    this.audio.infoAlbum = "";
    this.audio.infoGenre = "";
    this.audio.infoComment = "";
    this.audio.infoDescription = this.item.description;
    Audio521399.access$5100(this.audio);
    this.audio.showingTrackInfo = true;
    this.audio.showDialog(2);
  }
}
