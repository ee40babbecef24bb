package com.mivavan.app478937;

final class Audio521371$18 implements Runnable {
  final Audio521371 outer;
  final AudioItem item;

  Audio521371$18(Audio521371 activity, AudioItem audioItem) {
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
    Audio521371.resetTrackInfo(outer);
    // Prepared before the fields are filled in, unlike Audio521371$17, which prepares after
    // updating the views.
    Audio521371.prepareTrackInfoDialog(outer);
    outer.trackTitle = this.item.title;
    outer.trackArtist = "";
    outer.trackAlbum = "";
    outer.trackYear = "";
    outer.trackShoutcast = "";
    outer.trackDescription = this.item.description;
    Audio521371.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
