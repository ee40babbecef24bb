/*
 * Closes dialog 3 on Audio521357, calls access$5300 and access$5500, fills trackTitle and
 * trackDescription from the item with the other track fields empty, then calls access$5100 and
 * opens dialog 2.
 */
package com.mivavan.app478937;

final class Audio521357ShowTrackInfoRunnable implements Runnable {

  Audio521357ShowTrackInfoRunnable(Audio521357 audio, AudioItem audioitem) {
    owner = audio;
    item = audioitem;
  }

  @Override
  public final void run() {
    owner.removeDialog(3);
    Audio521357.access$5300(owner);
    Audio521357.access$5500(owner);
    owner.trackTitle = item.title;
    owner.trackArtist = "";
    owner.trackAlbum = "";
    owner.trackYear = "";
    owner.trackShoutcast = "";
    owner.trackDescription = item.description;
    Audio521357.access$5100(owner);
    owner.showingTrackInfo = true;
    owner.showDialog(2);
  }

  final Audio521357 owner;
  final AudioItem item;
}
