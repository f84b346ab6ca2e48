package com.evlerel.kuamieugene;

import android.widget.Toast;

final class Audio449591$19 implements Runnable {
	final Audio449591 outer;

	Audio449591$19(Audio449591 outer) {
		this.outer = outer;
	}
	
	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// Dialog 3 is removed first. Duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
