/*
 * Receives a TrackInfo result for one AudioItem and fills the Audio521371 activity's track-info
 * fields from it and from the item. Before that it removes dialog 3 and clears infoTask. It then
 * resets scrolling to 0, marks showingTrackInfo and shows dialog 2.
 */
package com.mivavan.app478937;

final class Audio521371TrackInfoCallback implements TrackInfoCallback {
  final Audio521371 outer;
  final AudioItem item;

  Audio521371TrackInfoCallback(Audio521371 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onInfoLoaded(TrackInfo trackInfo)
  {
    outer.removeDialog(3);
    outer.infoTask = null;
    outer.trackInfoTitle = this.item.title;
    // A null result still opens the dialog. Artist, album and year become empty strings, so no
    // values from an earlier track are left behind.
    if (trackInfo != null)
    {
      outer.trackInfoArtist = trackInfo.artist;
      outer.trackInfoAlbum = trackInfo.album;
      outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.pendingInfoItem = null;
    outer.showDialog(2);
  }
}
