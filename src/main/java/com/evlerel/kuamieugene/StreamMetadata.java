/*
 * Each call to parse builds a new instance, and the numeric fields stay package-visible for the
 * screen to read. The song title sits behind a getter and starts as an empty string.
 */
package com.evlerel.kuamieugene;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * What a stream server's statistics page (7.html) tells of the stream: status (1 online, 0
 * offline), listener counts, bitrate and the song now playing.
 */
final class StreamMetadata {
    /**
     * All counts are zero and the title is empty, which is what a stream without statistics shows.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();
    /**
     * DOTALL lets the body span lines. The greedy group takes everything from the first body tag
     * to the last closing body tag.
     */
    private static final Pattern BODY = Pattern.compile("<body[^>]*>(.*)</body>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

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

    /**
     * The shared instance for a stream without statistics; the screen tells it apart by identity.
     */
    static StreamMetadata empty() {
        return EMPTY;
    }

    /**
     * Reads the 7.html page, whose body is "current listeners,status,peak,max,unique
     * listeners,bitrate,song title" (the title may hold commas). Null when the body is missing,
     * has fewer than seven entries or a count that is not a number.
     */
    static StreamMetadata parse(String page) {
        Matcher body = BODY.matcher(page);
        if (!body.find()) {
            return null;
        }
        // The limit of 7 keeps commas after the sixth inside the title. "5,1,9,100,4,128,A, B"
        // splits into six numbers and the title "A, B".
        String[] fields = body.group(1).trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        try {
            // Every field is trimmed, so spaces around the commas are accepted. Any field that
            // fails to parse rejects the whole page.
            metadata.currentListeners = Integer.parseInt(fields[0].trim());
            metadata.status = Integer.parseInt(fields[1].trim());
            metadata.peakListeners = Integer.parseInt(fields[2].trim());
            metadata.maxListeners = Integer.parseInt(fields[3].trim());
            metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
            metadata.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        // The title is set only after all six numbers have parsed, so a rejected page never yields
        // a partly filled instance.
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
