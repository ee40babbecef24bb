/*
 * Passes a StreamInfoTask result for one audio item to its owner: metadata goes to showTrackInfo,
 * while error codes -3 and -1 record the URL in lastBadHtml.
 */
package com.mivavan.app478937;

/**
 * Receives metadata, or an error, for an audio item.
 */
final class TrackInfoListener implements StreamInfoTask.Callback {

    final Audio521345 owner;

    // set at initialization
    final AudioItem item;

    TrackInfoListener(Audio521345 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(StreamMetadata metadata) {
        owner.showTrackInfo(item, metadata);
    }

    @Override
    public final void onTrackError(String url, int errorCode) {

        switch (errorCode) {

            case -3 :
                owner.lastBadHtml = url;
                break;

            case -1 :
                owner.lastBadHtml = url;
                break;

            // Other codes are ignored and leave lastBadHtml unchanged.
            default:
        }
    }

}
