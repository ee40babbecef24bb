package com.mivavan.app478937;

final class Audio521399TrackInfoCallback
  implements TrackInfoCallback
{
  final Audio521399 this$0;
  final AudioItem val$a;
  
  Audio521399TrackInfoCallback(Audio521399 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    // Dialog 3 is dismissed before dialog 2 opens with the track details.
    this.this$0.removeDialog(3);
    Audio521399.access$5300(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    // Without track info, artist, album and genre are blanked so values from an earlier track are
    // not shown.
    if (info != null)
    {
      this.this$0.infoArtist = info.artist;
      this.this$0.infoAlbum = info.album;
      this.this$0.infoGenre = info.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, since track info gives no comment.
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$a.description;
    Audio521399.access$5100(this.this$0);
    // The flag is set before the dialog is shown.
    this.this$0.showingTrackInfo = true;
    Audio521399.access$5500(this.this$0);
    this.this$0.showDialog(2);
  }
}
