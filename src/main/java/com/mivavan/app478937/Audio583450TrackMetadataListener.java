/*
 * StreamInfoTask.Callback for one Audio583450 and one AudioItem. onTrackLoaded forwards the
 * metadata to showTrackInfo with the stored item, while onTrackError may keep the cause in
 * lastBadHtml.
 */
package com.mivavan.app478937;

final class Audio583450TrackMetadataListener implements StreamInfoTask.Callback {
	final Audio583450 audio;

	final AudioItem valFinalAudioItem;

	Audio583450TrackMetadataListener(Audio583450 callerActivity, AudioItem theItem) {
	      this.audio = callerActivity;
	      this.valFinalAudioItem = theItem;
	   }

	@Override
	public final void onTrackError(String cause, int code) {
		// Codes -3 and -1 both store the cause in the same field; any other code is ignored.
		if (code == -3) {
			this.audio.lastBadHtml = cause;
		} else if (code == -1) {
			this.audio.lastBadHtml = cause;
		}
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
	      this.audio.showTrackInfo(this.valFinalAudioItem, metadata);
	   }
}
