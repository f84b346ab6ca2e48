package com.evlerel.kuamieugene;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

// SKELETON: to be written (issue 3).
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
        return -1;
    }

    void setCurrentIndex(int index) {
    }

    boolean isCurrentIndex(int index) {
        return false;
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

    void shuffle() {
    }

    boolean next(AdvanceType advanceType) {
        return false;
    }

    boolean previous() {
        return false;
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
