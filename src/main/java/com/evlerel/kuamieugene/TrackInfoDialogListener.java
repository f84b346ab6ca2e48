/*
 * Receives one item's tags and fills the screen's track-info fields from them and from the item.
 * It then opens dialog 2, after closing dialog 3 and clearing the running metadata task and the
 * pending item.
 */
package com.evlerel.kuamieugene;

final class TrackInfoDialogListener implements TrackInfoListener {
	final Audio449591 outer;
	
	final AudioItem item;

	TrackInfoDialogListener(Audio449591 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.trackInfoTitle = this.item.title;
		// A null trackInfo still opens dialog 2, with artist, album and year blanked so values
		// from an earlier item do not remain.
		if (trackInfo != null) {
			this.outer.trackInfoArtist = trackInfo.artist;
			this.outer.trackInfoAlbum = trackInfo.album;
			this.outer.trackInfoYear = trackInfo.year;
		} else {
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoYear = "";
		}
		// A tagged track has no stream line, so any text left from a stream is cleared.
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		// The new text is shown from the top rather than at an earlier item's scroll position.
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.pendingTrackItem = null;
		// Every field is set before the dialog is asked for.
		this.outer.showDialog(2);
	}
}
