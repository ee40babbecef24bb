/*
 * Opens dialog 2 on Audio601013 for an AudioItem with no fetched tags. resetTrackInfo and
 * prepareTrackInfoDialog run first. Title and description then come from the item, the remaining
 * fields are blanked, and refreshTrackInfoView runs before the dialog is shown.
 */
package com.mivavan.app478937;

final class Audio601013ShowTrackInfoRunnable
    implements Runnable
{

    Audio601013ShowTrackInfoRunnable(Audio601013 audio, AudioItem item)
    {
        this.audio = audio;
        this.item = item;
    }

    @Override
    public final void run()
    {
        audio.removeDialog(3);
        audio.resetTrackInfo();
        audio.prepareTrackInfoDialog();
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        audio.refreshTrackInfoView();
        audio.showingTrackInfo = true;
        audio.showDialog(2);
    }

    final Audio601013 audio;
    final AudioItem item;
}
