/*
 * Passes stream metadata for one item on to Audio475482.showTrackInfo; on an error it stores the
 * text in lastBadHtml only for codes -3 and -1, leaving it unchanged otherwise.
 */
package com.mivavan.app478937;

final class Audio475482TrackMetadataListener implements StreamInfoTask.Callback {
    final Audio475482 activity;
    final AudioItem item;

    Audio475482TrackMetadataListener(Audio475482 audio475482, AudioItem audioitem) {
        activity = audio475482;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata streammetadata) {
        activity.showTrackInfo(item, streammetadata);
    }

    @Override
    public final void onTrackError(String s, int i) {
        if (i == -3 || i == -1) {
            activity.lastBadHtml = s;
        }
    }
}
