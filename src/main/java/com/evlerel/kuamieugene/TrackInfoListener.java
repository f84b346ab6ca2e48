/*
 * Callback for a track's tags; TrackInfoDialogListener accepts null.
 */
package com.evlerel.kuamieugene;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
