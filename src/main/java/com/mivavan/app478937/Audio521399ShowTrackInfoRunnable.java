package com.mivavan.app478937;

final class Audio521399ShowTrackInfoRunnable
  implements Runnable
{
  final Audio521399 this$0;
  final AudioItem val$a;
  
  Audio521399ShowTrackInfoRunnable(Audio521399 audio, AudioItem item)
  {
    this$0 = audio;
    val$a = item;
  }
  
  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    Audio521399.access$5300(this.this$0);
    Audio521399.access$5500(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoDescription = this.val$a.description;
    Audio521399.access$5100(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
