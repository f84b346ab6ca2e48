package com.evlerel.kuamieugene;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The screen's tracks with the playback order: the current track, the repeat mode and, in
 * SHUFFLE mode, the shuffle order that next and previous follow.
 */
public class Playlist {
    enum PlaylistMode {SEQUENTIAL, SHUFFLE}

    enum RepeatMode {OFF, ONE_TRACK, ALL_TRACKS}

    enum UpdateMode {AUTOMATIC}

    enum AdvanceType {MANUAL, AUTOMATIC}

    enum SortMode {NONE}

    String id;
    String name;
    String title;
    Builder.Source source;
    String folder;
    PlaylistMode playlistMode = PlaylistMode.SEQUENTIAL;
    SortMode sortMode = SortMode.NONE;
    RepeatMode repeatMode = RepeatMode.OFF;
    int version;
    List<AudioItem> items = new ArrayList<>();
    List<Integer> shuffleOrder;
    AudioService.State playerState = AudioService.State.Stopped;
    String metadata;
    String description;
    String coverImage;
    Map<String, String> extras;
    /**
     * Index into items; getCurrentIndex reports -1 while it points at no item.
     */
    private int currentIndex;

    Playlist() {
    }

    Playlist(Loader loader, Context context) {
    }

    int size() {
        return items.size();
    }

    AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    int getCurrentIndex() {
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        return index != -1 && index == getCurrentIndex();
    }

    AudioItem getCurrentItem() {
        return getItem(getCurrentIndex());
    }

    String getTrackUrl(int index) {
        AudioItem item = getItem(index);
        return item == null ? null : item.url;
    }

    boolean matches(Playlist other) {
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Draws a new shuffle order: a random permutation of the item indexes.
     */
    void shuffle() {
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }
        Collections.shuffle(order);
        this.shuffleOrder = order;
    }

    /**
     * Moves to the following track in play order. A track's natural end (AUTOMATIC) with
     * ONE_TRACK keeps the track; ALL_TRACKS wraps from the last track to the first. False when
     * there is no following track, the current index then stays.
     */
    boolean next(AdvanceType advanceType) {
        if (items.isEmpty()) {
            return false;
        }
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        int position = playPosition(getCurrentIndex()) + 1;
        if (position >= items.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        this.currentIndex = trackAt(position);
        return true;
    }

    /**
     * Moves to the track before in play order, from the first to the last only with ALL_TRACKS.
     */
    boolean previous() {
        if (items.isEmpty()) {
            return false;
        }
        int position = playPosition(getCurrentIndex()) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = items.size() - 1;
        }
        this.currentIndex = trackAt(position);
        return true;
    }

    /**
     * The place of an item index in play order (-1 for none). In SHUFFLE mode that is its place in
     * the shuffle order, which is drawn first when it does not fit the items.
     */
    private int playPosition(int index) {
        if (playlistMode != PlaylistMode.SHUFFLE) {
            return index;
        }
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        return shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    static boolean isExpandable(Context context) {
        return false;
    }

    static void ensureLoaded() {
    }

    static class Builder {
        enum Source {ARRAY_RESOURCES}

        String path;
        Source source;
        UpdateMode updateMode;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        String ownerClassName;

        Builder(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
        }

        Playlist build() {
            return new Playlist();
        }
    }

    static class Loader {
        enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        volatile State state;
        long timestamp;

        Loader() {
        }

        Loader(Playlist playlist) {
        }

        void load(Context context, String filename) throws IOException {
            throw new java.io.FileNotFoundException(filename);
        }

        void write(DataOutputStream stream) throws IOException {
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    static class Expander {
        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        volatile State state = State.PENDING;
        String metadata;
        String description;
        String coverImage;
        Map<String, String> extras;

        Expander(String id, String name) {
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            return this;
        }

        Playlist build() {
            return new Playlist();
        }
    }
}
