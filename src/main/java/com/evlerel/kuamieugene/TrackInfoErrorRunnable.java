/*
 * Runs when a track's info cannot be read: closes dialog 3 and shows a long toast.
 */
package com.evlerel.kuamieugene;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	final Audio449591 outer;

	TrackInfoErrorRunnable(Audio449591 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
