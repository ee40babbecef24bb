/*
 * StreamInfoTask.Callback tied to one Audio521371 and one AudioItem. Loaded metadata goes to
 * showTrackInfo with that item, and error HTML is kept in lastBadHtml only for codes -3 and -1.
 */
package com.mivavan.app478937;

final class Audio521371TrackMetadataListener implements StreamInfoTask.Callback {
  final Audio521371 outer;
  final AudioItem item;

  Audio521371TrackMetadataListener(Audio521371 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }
  
  @Override
  public final void onTrackError(String html, int errorCode)
  {
    if (errorCode == -3 || errorCode == -1)
      outer.lastBadHtml = html;
  }

  @Override
  public final void onTrackLoaded(StreamMetadata metadata)
  {
    outer.showTrackInfo(item, metadata);
  }
}
