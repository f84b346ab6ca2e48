/*
 * A track's artist, album and year; unset fields stay null.
 */
package com.evlerel.kuamieugene;

final class TrackInfo {
    String artist;
    String album;
    String year;
}
