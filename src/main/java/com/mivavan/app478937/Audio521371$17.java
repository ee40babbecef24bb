package com.mivavan.app478937;

final class Audio521371$17 implements TrackInfoCallback {
  final Audio521371 outer;
  final AudioItem item;

  Audio521371$17(Audio521371 activity, AudioItem audioItem) {
    outer = activity;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    // Dialog 3 is dismissed before dialog 2 is shown with the track details.
    outer.removeDialog(3);
    Audio521371.resetTrackInfo(outer);
    outer.trackTitle = this.item.title;
    // Without track info the fields are blanked so values from the previous track are not shown.
    if (trackInfo != null)
    {
      outer.trackArtist = trackInfo.artist;
      outer.trackAlbum = trackInfo.album;
      outer.trackYear = trackInfo.year;
    }
    else
    {
      outer.trackArtist = "";
      outer.trackAlbum = "";
      outer.trackYear = "";
    }
    // Always cleared here, whether or not track info was found.
    outer.trackShoutcast = "";
    outer.trackDescription = this.item.description;
    Audio521371.updateTrackInfoViews(outer);
    outer.showingTrackInfo = true;
    Audio521371.prepareTrackInfoDialog(outer);
    outer.showDialog(2);
  }
}
