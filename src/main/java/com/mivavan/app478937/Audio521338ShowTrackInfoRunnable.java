/*
 * Closes dialog 3 on Audio521338, calls access$5300 and access$5500, sets infoTitle and
 * infoDescription from the item with artist, album, genre and comment empty, then calls
 * access$5100 and opens dialog 2.
 */
package com.mivavan.app478937;

final class Audio521338ShowTrackInfoRunnable implements Runnable {
  final Audio521338 owner;
  final AudioItem item;

  Audio521338ShowTrackInfoRunnable(Audio521338 owner, AudioItem item) {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio521338.access$5300(owner);
    Audio521338.access$5500(owner);

    // display info
    owner.infoTitle = item.title;
    owner.infoArtist = "";
    owner.infoAlbum = "";
    owner.infoGenre = "";
    owner.infoComment = "";
    owner.infoDescription = item.description;

    Audio521338.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }
}
