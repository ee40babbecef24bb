/*
 * Binds an Audio521399 and one AudioItem to InfoLoader.PlaylistListener. Metadata is passed on to
 * access$3300 with that item, and status messages are saved to errorMessage only for codes -3 and
 * -1.
 */
package com.mivavan.app478937;

final class Audio521399TrackMetadataListener
  implements InfoLoader.PlaylistListener
{
  final Audio521399 audio;
  final AudioItem item;
  
  Audio521399TrackMetadataListener(Audio521399 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onMetadata(TrackMetadata metadata)
  {
    Audio521399.access$3300(this.audio, this.item, metadata);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      this.audio.errorMessage = message;
    }
  }
}
