/*
 * Opens dialog 2 for an item that has no tags. It takes the same steps as TrackInfoDialogListener,
 * but blanks artist, album, year and the stream line and takes the title and description from the
 * item.
 */
package com.evlerel.kuamieugene;

final class UntaggedTrackInfoRunnable implements Runnable {
	final Audio449591 outer;
	
	final AudioItem item;

	UntaggedTrackInfoRunnable(Audio449591 outer, AudioItem item) {
		this.outer = outer;
		this.item = item;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		this.outer.metadataTask = null;
		this.outer.pendingTrackItem = null;
		this.outer.trackInfoTitle = this.item.title;
		this.outer.trackInfoArtist = "";
		this.outer.trackInfoAlbum = "";
		this.outer.trackInfoYear = "";
		this.outer.trackInfoShoutcast = "";
		this.outer.trackInfoDescription = this.item.description;
		this.outer.trackInfoScrollY = 0;
		this.outer.showingTrackInfo = true;
		this.outer.showDialog(2);
	}
}
