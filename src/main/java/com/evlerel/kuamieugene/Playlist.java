/*
 * Models a playlist as a list of AudioItems plus a current index, with play order worked out on
 * each move. next and previous map the current index to its place in play order (the index itself,
 * or its place in shuffleOrder), step that place and map it back, handling the repeat modes at the
 * ends. Builder makes the playlist from resource arrays, Expander does the same while replacing
 * remote playlist entries by the streams they list, and Loader reads or writes it as JSON in an
 * app-private file, adding a timestamp.
 */
package com.evlerel.kuamieugene;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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
    /**
     * A permutation of item indexes; it is redrawn whenever its size no longer matches items.
     */
    List<Integer> shuffleOrder;
    /**
     * toJson leaves this out, so a loaded playlist starts from Stopped.
     */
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

    /**
     * The playlist that the loader read.
     */
    Playlist(Loader loader, Context context) {
        // Takes the loader's playlist field by field, sharing its items, shuffleOrder and extras
        // lists rather than copying them; playerState keeps its default.
        Playlist loaded = loader.playlist;
        this.id = loaded.id;
        this.name = loaded.name;
        this.title = loaded.title;
        this.source = loaded.source;
        this.folder = loaded.folder;
        this.playlistMode = loaded.playlistMode;
        this.sortMode = loaded.sortMode;
        this.repeatMode = loaded.repeatMode;
        this.version = loaded.version;
        this.items = loaded.items;
        this.shuffleOrder = loaded.shuffleOrder;
        this.metadata = loaded.metadata;
        this.description = loaded.description;
        this.coverImage = loaded.coverImage;
        this.extras = loaded.extras;
        this.currentIndex = loaded.currentIndex;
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
        // currentIndex may be stale after items change: 5 with three items reads as -1 here, while
        // the raw value is kept.
        return isValidIndex(currentIndex) ? currentIndex : -1;
    }

    void setCurrentIndex(int index) {
        this.currentIndex = index;
    }

    boolean isCurrentIndex(int index) {
        // -1 is excluded first, so isCurrentIndex(-1) is false even when no track is current.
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
        // Two playlists match by id alone, including when both ids are null.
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
        // Each call draws a new random order; no items give an empty order.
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
        // Applies only when a track is current; with none, ONE_TRACK moves on like OFF.
        if (advanceType == AdvanceType.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK && getCurrentIndex() != -1) {
            return true;
        }
        // With no current track playPosition gives -1, so position 0 is chosen: in SHUFFLE that is
        // shuffleOrder.get(0), not item 0.
        int position = playPosition(getCurrentIndex()) + 1;
        // E.g. three items at position 2: position 3 wraps to 0 with ALL_TRACKS, otherwise the
        // call fails and the index stays.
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
        // With no current track this gives -1 - 1 = -2, below 0, so previous fails unless
        // ALL_TRACKS sends it to the last position.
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
        // Redrawing here means the first move after items grow or shrink, or after switching to
        // SHUFFLE with no order, starts a fresh permutation.
        if (shuffleOrder == null || shuffleOrder.size() != items.size()) {
            shuffle();
        }
        // indexOf is a linear search; an index not in the order, such as -1, yields -1.
        return shuffleOrder.indexOf(index);
    }

    private int trackAt(int position) {
        // Valid only for positions 0 to size-1, which next and previous ensure after wrapping; in
        // SHUFFLE it relies on playPosition having sized shuffleOrder.
        return playlistMode == PlaylistMode.SHUFFLE ? shuffleOrder.get(position) : position;
    }

    /**
     * True when the screen's track types hold a remote playlist, which expanding replaces by the
     * streams it lists.
     */
    static boolean isExpandable(Context context) {
        // Any entry of the type array naming playlist counts, wherever it stands; an unknown name
        // throws from parseType.
        for (String type : context.getResources().getStringArray(R.array.Audio449591_track_types)) {
            if (parseType(type) == AudioItem.Type.PLAYLIST) {
                return true;
            }
        }
        return false;
    }

    /**
     * Nothing to do: a playlist is read whole when it is loaded.
     */
    static void ensureLoaded() {
    }

    /**
     * A track type name of the resource arrays ("asset", "url", "stream", "playlist").
     */
    static AudioItem.Type parseType(String name) {
        // Trims and upper-cases in a fixed locale, so " Stream " maps to STREAM whatever the
        // device language; a name with no matching constant throws IllegalArgumentException.
        return AudioItem.Type.valueOf(name.trim().toUpperCase(Locale.US));
    }

    /**
     * The items of the four resource arrays, one per file, as they stand.
     */
    private static List<AudioItem> createItems(String[] files, String[] titles, String[] descriptions, String[] types) {
        List<AudioItem> result = new ArrayList<>();
        // All four arrays are indexed by the files array, so the other three must be at least as
        // long.
        for (int i = 0; i < files.length; i++) {
            result.add(new AudioItem(titles[i], files[i], descriptions[i], parseType(types[i])));
        }
        return result;
    }

    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("title", title).put("folder", folder);
        // Enums are stored by name and read back with valueOf, so renaming a constant makes saved
        // files fail to load.
        json.put("source", source == null ? null : source.name());
        json.put("playlistMode", playlistMode.name()).put("sortMode", sortMode.name()).put("repeatMode", repeatMode.name());
        // The raw currentIndex is stored, even when it points past the items.
        json.put("version", version).put("currentIndex", currentIndex);
        json.put("metadata", metadata).put("description", description).put("coverImage", coverImage);
        // Null extras or shuffleOrder leave their keys out, and the opt reads in fromJson then
        // keep those fields null.
        json.put("extras", extras == null ? null : new JSONObject(extras));
        json.put("shuffleOrder", shuffleOrder == null ? null : new JSONArray(shuffleOrder));
        JSONArray tracks = new JSONArray();
        for (AudioItem item : items) {
            tracks.put(new JSONObject().put("title", item.title).put("url", item.url).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year).put("description", item.description)
                    .put("type", item.type.name()));
        }
        return json.put("items", tracks);
    }

    private static Playlist fromJson(JSONObject json) throws JSONException {
        Playlist playlist = new Playlist();
        playlist.id = string(json, "id");
        playlist.name = string(json, "name");
        playlist.title = string(json, "title");
        playlist.folder = string(json, "folder");
        String source = string(json, "source");
        playlist.source = source == null ? null : Builder.Source.valueOf(source);
        // These keys are required: getString and getInt throw JSONException when absent, and
        // valueOf throws IllegalArgumentException for an unknown name; Loader.load turns both into
        // IOException.
        playlist.playlistMode = PlaylistMode.valueOf(json.getString("playlistMode"));
        playlist.sortMode = SortMode.valueOf(json.getString("sortMode"));
        playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
        playlist.version = json.getInt("version");
        playlist.currentIndex = json.getInt("currentIndex");
        playlist.metadata = string(json, "metadata");
        playlist.description = string(json, "description");
        playlist.coverImage = string(json, "coverImage");
        JSONObject extras = json.optJSONObject("extras");
        if (extras != null) {
            playlist.extras = new HashMap<>();
            for (Iterator<String> keys = extras.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are read as strings, so a number stored here comes back in its string
                // form.
                playlist.extras.put(key, string(extras, key));
            }
        }
        JSONArray order = json.optJSONArray("shuffleOrder");
        if (order != null) {
            playlist.shuffleOrder = new ArrayList<>();
            for (int i = 0; i < order.length(); i++) {
                // The order is taken as stored; if its size no longer matches the items,
                // playPosition redraws it.
                playlist.shuffleOrder.add(order.getInt(i));
            }
        }
        JSONArray tracks = json.getJSONArray("items");
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.getJSONObject(i);
            AudioItem item = new AudioItem(string(track, "title"), string(track, "url"), string(track, "description"),
                    AudioItem.Type.valueOf(track.getString("type")));
            // artist, album and year are set after construction because the constructor takes only
            // title, url, description and type.
            item.artist = string(track, "artist");
            item.album = string(track, "album");
            item.year = string(track, "year");
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * The string under key, null when absent (JSONObject drops keys put with null).
     */
    private static String string(JSONObject json, String key) throws JSONException {
        return json.isNull(key) ? null : json.getString(key);
    }

    /**
     * Builds the screen's playlist from the resource arrays, its assets under path. The id is
     * the asset folder, which stays the same for this playlist however it is rebuilt.
     */
    static class Builder {
        enum Source {ARRAY_RESOURCES}

        String path;
        Source source;
        UpdateMode updateMode;
        PlaylistMode playlistMode;
        RepeatMode repeatMode;
        String ownerClassName;
        private List<AudioItem> items = new ArrayList<>();

        Builder(Context context) {
        }

        void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            this.items = createItems(files, titles, descriptions, types);
        }

        Playlist build() {
            Playlist playlist = new Playlist();
            // The name comes from ownerClassName; modes left null keep the Playlist defaults
            // SEQUENTIAL and OFF.
            playlist.id = path;
            playlist.name = ownerClassName;
            playlist.folder = path;
            playlist.source = source;
            if (playlistMode != null) {
                playlist.playlistMode = playlistMode;
            }
            if (repeatMode != null) {
                playlist.repeatMode = repeatMode;
            }
            // Items go into the new playlist's own list, so a later setTracks does not change a
            // built playlist.
            playlist.items.addAll(items);
            return playlist;
        }
    }

    /**
     * Reads a playlist from the app's private file, or writes the given one, as JSON. The
     * manager sets state from other threads to cancel.
     */
    static class Loader {
        enum State {LOADING, SAVING, DONE, FAILED, CANCELLED}

        /**
         * volatile so a cancel written by another thread is seen by the loop in load between
         * reads.
         */
        volatile State state;
        /**
         * When the playlist was saved (milliseconds since the epoch).
         */
        long timestamp;
        private Playlist playlist;

        Loader() {
        }

        Loader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the app's private file: FileNotFoundException when there is none, IOException
         * when it holds no playlist.
         */
        void load(Context context, String filename) throws IOException {
            // State goes LOADING, then DONE or FAILED, unless CANCELLED is set meanwhile; the
            // final check keeps DONE from overwriting a cancel.
            this.state = State.LOADING;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = context.openFileInput(filename)) {
                byte[] buffer = new byte[8192];
                // The cancel check runs before each write, so a cancel stops reading within one 8
                // KB buffer.
                for (int n; (n = in.read(buffer)) != -1 && !isCancelled(); ) {
                    bytes.write(buffer, 0, n);
                }
            }
            // A cancelled load returns quietly, leaving playlist and timestamp as they were.
            if (isCancelled()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                this.playlist = fromJson(json);
                this.timestamp = json.getLong("timestamp");
            } catch (JSONException | IllegalArgumentException e) {
                this.state = State.FAILED;
                // The parse error is wrapped with the file name and state becomes FAILED; a
                // missing file instead throws from openFileInput with state still LOADING.
                throw new IOException(filename + ": " + e.getMessage(), e);
            }
            if (!isCancelled()) {
                this.state = State.DONE;
            }
        }

        /**
         * Writes the playlist with the time of writing as its timestamp.
         */
        void write(DataOutputStream stream) throws IOException {
            try {
                // The field is updated before the write, so it changes even when the write then
                // fails.
                this.timestamp = System.currentTimeMillis();
                // Writes the whole JSON text as UTF-8 bytes, the encoding load decodes with; the
                // stream is neither flushed nor closed here.
                stream.write(playlist.toJson().put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                throw new IOException(e);
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * Rebuilds a playlist, keeping its id and name, from the resource arrays. Each remote
     * playlist entry is fetched and replaced by the streams it lists; an entry whose list can't
     * be fetched stays as it is.
     */
    static class Expander {
        enum State {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        private static final int TIMEOUT_MILLIS = 5000;
        /**
         * Matches .pls keys such as File1=a.mp3 or title12=Name case-insensitively; group 1 is the
         * key kind, group 2 the entry number, group 3 the value.
         */
        private static final Pattern PLS_ENTRY = Pattern.compile("(?i)(File|Title)(\\d{1,9})=(.*)");

        volatile State state = State.PENDING;
        String metadata;
        String description;
        String coverImage;
        Map<String, String> extras;
        private final String id;
        private final String name;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * volatile so cancel, called from another thread, sees the connection of a fetch under way
         * and can disconnect it.
         */
        private volatile HttpURLConnection connection;

        Expander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Stops the expansion, breaking off a fetch under way.
         */
        void cancel() {
            // The state is set before disconnecting, so addTracks treats the failed read that
            // follows as a cancel rather than as an unreadable list.
            state = State.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        Expander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // A cancelled expander stays cancelled: later calls add nothing.
            if (isCancelled()) {
                return this;
            }
            state = State.RUNNING;
            for (AudioItem item : createItems(files, titles, descriptions, types)) {
                List<AudioItem> streams = item.type == AudioItem.Type.PLAYLIST ? fetchStreams(item) : null;
                // Checked after each fetch, so a cancel during one drops that entry and all after
                // it; items keeps what was added so far.
                if (isCancelled()) {
                    return this;
                }
                // An empty list, such as one holding only comments, leaves the playlist entry in
                // place, as a failed fetch does.
                if (streams == null || streams.isEmpty()) {
                    items.add(item);
                } else {
                    items.addAll(streams);
                }
            }
            state = State.DONE;
            return this;
        }

        /**
         * The expanded playlist; its folder is its id, as the Builder sets it.
         */
        Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.folder = id;
            playlist.source = Builder.Source.ARRAY_RESOURCES;
            playlist.metadata = metadata;
            playlist.description = description;
            playlist.coverImage = coverImage;
            playlist.extras = extras;
            playlist.items.addAll(items);
            return playlist;
        }

        /**
         * The streams of the .m3u (lines not starting with '#') or .pls (FileN=, TitleN=) list at
         * the entry's URL; null when it can't be fetched.
         */
        private List<AudioItem> fetchStreams(AudioItem entry) {
            List<String> lines = new ArrayList<>();
            URL url;
            try {
                url = new URL(entry.url);
                HttpURLConnection current = (HttpURLConnection) url.openConnection();
                current.setConnectTimeout(TIMEOUT_MILLIS);
                current.setReadTimeout(TIMEOUT_MILLIS);
                this.connection = current;
                // Lines are read as UTF-8 and trimmed, so keys with leading spaces still match
                // below.
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(current.getInputStream(), "UTF-8"))) {
                    for (String line; (line = reader.readLine()) != null; ) {
                        lines.add(line.trim());
                    }
                } finally {
                    // Cleared before disconnecting, so a later cancel does not disconnect a
                    // finished connection.
                    this.connection = null;
                    current.disconnect();
                }
            } catch (IOException e) {
                return null;
            }
            List<AudioItem> streams = new ArrayList<>();
            Map<Integer, String> files = new TreeMap<>();
            Map<Integer, String> plsTitles = new HashMap<>();
            for (String line : lines) {
                Matcher matcher = PLS_ENTRY.matcher(line);
                // A line matching the pattern is a .pls key; any other non-blank line not starting
                // with # is taken as an .m3u stream address.
                if (matcher.matches() && "file".equalsIgnoreCase(matcher.group(1))) {
                    // The TreeMap keeps files sorted by entry number, so File2 comes before File10
                    // whatever the line order; a repeated number keeps the last value.
                    files.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                } else if (matcher.matches()) {
                    plsTitles.put(Integer.valueOf(matcher.group(2)), matcher.group(3).trim());
                } else if (!line.isEmpty() && !line.startsWith("#")) {
                    streams.add(stream(url, line, null, entry));
                }
            }
            if (!files.isEmpty()) {
                // A .pls list: its other lines ([playlist], NumberOfEntries=, ...) are no streams.
                streams.clear();
                for (Map.Entry<Integer, String> file : files.entrySet()) {
                    streams.add(stream(url, file.getValue(), plsTitles.get(file.getKey()), entry));
                }
            }
            return streams;
        }

        private static AudioItem stream(URL list, String address, String title, AudioItem entry) {
            String resolved;
            try {
                // Relative addresses resolve against the list's URL: a.mp3 in a list at
                // /radio/list.pls becomes /radio/a.mp3 on the same host; absolute ones stay as
                // they are.
                resolved = new URL(list, address).toString();
            } catch (MalformedURLException e) {
                // An address that can't be made a URL is kept verbatim.
                resolved = address;
            }
            // A stream takes its .pls title when present, otherwise the entry's title, and always
            // the entry's description.
            return new AudioItem(title == null || title.isEmpty() ? entry.title : title, resolved, entry.description,
                    AudioItem.Type.STREAM);
        }
    }
}
