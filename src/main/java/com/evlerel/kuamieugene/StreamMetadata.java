package com.evlerel.kuamieugene;

// SKELETON: to be written (issue 5).
final class StreamMetadata {
    private static final StreamMetadata EMPTY = new StreamMetadata();

    int status;
    int currentListeners;
    int uniqueListeners;
    int peakListeners;
    int maxListeners;
    int bitrate;
    private String songTitle = "";

    String getSongTitle() {
        return songTitle;
    }

    static StreamMetadata empty() {
        return EMPTY;
    }
}
