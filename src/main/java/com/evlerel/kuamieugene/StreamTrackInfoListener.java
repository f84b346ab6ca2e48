/*
 * Connects a stream metadata reader to the screen for one item. Metadata is passed to
 * outer.showTrackInfo along with the item bound at construction. Some errors record the failing
 * URL in outer.lastBadUrl.
 */
package com.evlerel.kuamieugene;

/**
 * Receives metadata and errors for one AudioItem.
 */
final class StreamTrackInfoListener implements StreamMetadataReader.Listener {
	final Audio449591 outer;
	
	final AudioItem item;

	StreamTrackInfoListener(Audio449591 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onMetadata(StreamMetadata streamMetadata) {
		this.outer.showTrackInfo(this.item, streamMetadata);
	}

	@Override
	public final void onError(String audioUrl, int mpErrorCode) {
		// Only error codes -1 and -3 record the URL; any other code leaves lastBadUrl unchanged.
		switch (mpErrorCode) {
		case -1:
		case -3:
			// Remember the URL that failed with one of these errors.
			this.outer.lastBadUrl = audioUrl;
			break;
		}
	}
}
