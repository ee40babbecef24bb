/*
 * Copies a finished track info lookup for one item into Audio521338's info fields and opens dialog
 * 2 once dialog 3 is closed.
 */
package com.mivavan.app478937;

final class Audio521338TrackInfoCallback implements TrackInfoCallback {
  final Audio521338 owner;
  final AudioItem item;

  Audio521338TrackInfoCallback(Audio521338 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    owner.removeDialog(3);
    Audio521338.access$5300(owner);

    // get info
    owner.infoTitle = item.title;
    // Artist, album and genre come from the tags; infoTitle and infoDescription come from the item
    // on both branches.
    if (trackInfo != null) {
      owner.infoArtist = trackInfo.artist;
      owner.infoAlbum = trackInfo.album;
      owner.infoGenre = trackInfo.genre;
    } else {
      // no track info available
      owner.infoArtist = "";
      owner.infoAlbum = "";
      owner.infoGenre = "";
    }
    // infoComment is emptied whether or not tags were found.
    owner.infoComment = "";
    owner.infoDescription = item.description;

    Audio521338.access$5100(owner);
    // Set after access$5100 and before access$5500, the reverse of Audio521338ShowTrackInfoRunnable.
    owner.showingTrackInfo = true;
    Audio521338.access$5500(owner);
    owner.showDialog(2);
  }
}
