/*
 * Passes playlist metadata for one item to Audio521338.access$3300; on failure it records the url
 * in lastErrorUrl only for codes -3 and -1.
 */
package com.mivavan.app478937;

final class Audio521338TrackMetadataListener implements MetadataReader.PlaylistListener {
  final Audio521338 owner;
  final AudioItem item;

  Audio521338TrackMetadataListener(Audio521338 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onMetadata(TrackMetadata metadata) {
    Audio521338.access$3300(owner, item, metadata);
  }

  @Override
  public final void onError(String url, int error) {
    if ((error == -3) || (error == -1)) {
      owner.lastErrorUrl = url;
    }
  }
}
