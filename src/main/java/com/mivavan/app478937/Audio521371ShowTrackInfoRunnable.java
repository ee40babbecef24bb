package com.mivavan.app478937;

final class Audio521371ShowTrackInfoRunnable implements Runnable {
  final Audio521371 outer;
  final AudioItem item;

  Audio521371ShowTrackInfoRunnable(Audio521371 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  /**
   * Shows the item's title and description with all other fields blank, without waiting for track
   * info.
   */
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    // The task reference is cleared on this path too, before dialog 2 is shown.
    outer.infoTask = null;
    // The pending item is cleared before the fields are filled in, unlike Audio521371TrackInfoCallback, which
    // clears it after them.
    outer.pendingInfoItem = null;
    outer.trackInfoTitle = this.item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = this.item.description;
    // Resetting the scroll to 0 means dialog 2 starts at the top for the new item.
    outer.trackInfoScrollY = 0;
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
