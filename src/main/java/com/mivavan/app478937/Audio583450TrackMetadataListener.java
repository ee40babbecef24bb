package com.mivavan.app478937;

/**
 * Callback for a stream-info request made for one audio item; it keeps the activity and that item.
 */
final class Audio583450TrackMetadataListener implements StreamInfoTask.Callback {
	final Audio583450 this$0;

	final AudioItem valFinalAudioItem;

	Audio583450TrackMetadataListener(Audio583450 callerActivity, AudioItem theItem) {
	      this.this$0 = callerActivity;
	      this.valFinalAudioItem = theItem;
	   }

	@Override
	public final void onTrackError(String cause, int code) {
		// Only codes -3 and -1 record the cause; other error codes are ignored.
		if (code == -3) {
			this.this$0.lastBadHtml = cause;
		} else if (code == -1) {
			this.this$0.lastBadHtml = cause;
		}
	}

	@Override
	public final void onTrackLoaded(StreamMetadata metadata) {
	      this.this$0.showTrackInfo(this.valFinalAudioItem, metadata);
	   }
}
