/*
 * Copies a track info lookup for one item into Audio521357's track fields and opens dialog 2 after
 * closing dialog 3.
 */
package com.mivavan.app478937;

final class Audio521357TrackInfoCallback implements TrackInfoCallback {

  Audio521357TrackInfoCallback(Audio521357 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo) {
    owner.removeDialog(3);
    Audio521357.access$5300(owner);
    owner.trackTitle = item.title;
    // A null trackinfo blanks artist, album and year; title and description come from the item
    // either way.
    if(trackinfo != null) {
      owner.trackArtist = trackinfo.artist;
      owner.trackAlbum = trackinfo.album;
      owner.trackYear = trackinfo.year;
    } else {
      owner.trackArtist = "";
      owner.trackAlbum = "";
      owner.trackYear = "";
    }
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio521357.access$5100(owner);
    owner.showingTrackInfo = true;
    Audio521357.access$5500(owner);
    owner.showDialog(2);
  }

  final Audio521357 owner;
  final AudioItem item;
}
