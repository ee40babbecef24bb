/*
 * Hands playlist metadata for one item to Audio521357.access$3300, and on an error with code -3 or
 * -1 keeps its text in errorMessage.
 */
package com.mivavan.app478937;

final class Audio521357TrackMetadataListener implements InfoLoader.PlaylistListener {

  Audio521357TrackMetadataListener(Audio521357 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackMetadata(TrackMetadata trackmetadata) {
    Audio521357.access$3300(owner, item, trackmetadata);
  }

  @Override
  public final void onError(String s, int i) {
    // only these codes replace the stored error message
    if (i == -3 || i == -1) {
      owner.errorMessage = s;
    }
  }

  final Audio521357 owner;
  final AudioItem item;
}
