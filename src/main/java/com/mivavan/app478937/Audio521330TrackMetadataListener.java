/*
 * Hands stream metadata for one item to Audio521330.showTrackInfo; failures with code -3 or -1
 * store their text in lastBadHtml, and any other code is ignored.
 */
package com.mivavan.app478937;

final class Audio521330TrackMetadataListener
  implements StreamInfoTask.Callback
{
  final Audio521330 audio;
  final AudioItem item;

  Audio521330TrackMetadataListener(Audio521330 audio, AudioItem item)
  {
    this.audio = audio;
    this.item = item;
  }
  
  @Override
  public final void onStreamMetadata(StreamMetadata metadata)
  {
    this.audio.showTrackInfo(this.item, metadata);
  }
  
  @Override
  public final void onFailure(String html, int code)
  {
    if ((code == -3) || (code == -1))
      this.audio.lastBadHtml = html;
  }
}
