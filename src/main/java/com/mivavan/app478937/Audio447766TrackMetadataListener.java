/*
 * Forwards stream metadata for one item to Audio447766.showTrackInfo and, on failure, keeps the
 * error text only for codes -3 and -1.
 */
package com.mivavan.app478937;

final class Audio447766TrackMetadataListener implements StreamInfoTask.Callback {
    Audio447766TrackMetadataListener(Audio447766 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }

    final Audio447766 audio;
    final AudioItem item;

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String html, int code) {
        // Other codes leave lastBadHtml unchanged.
        if (code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
