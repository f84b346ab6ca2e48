/*
 * Value object for one playlist entry, holding its tags and source kind. It passes between
 * components as a Parcelable and compares on every field. isAsset and isDownloadable decide how
 * the player and the cache treat it, and normalizeUrl lets callers compare URLs that differ only
 * in blanks, fragment or trailing slashes.
 */
package com.evlerel.kuamieugene;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset in the playlist folder, a file at a URL, a live stream, or a
 * remote playlist (.m3u or .pls) that expanding replaces by the streams it lists.
 */
public class AudioItem implements Parcelable {
    enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        /**
         * Only STREAM counts; URL and PLAYLIST entries return false.
         */
        boolean isStream() {
            return this == STREAM;
        }
    }

    /**
     * Every call to empty() returns this one instance, so identity checks against empty() hold.
     */
    private static final AudioItem EMPTY = new AudioItem();

    String title;
    String url;
    String artist;
    String album;
    String year;
    String description;
    /**
     * The ASSET default applies to items built with the no-argument constructor.
     */
    Type type = Type.ASSET;

    AudioItem() {
    }

    AudioItem(String title, String url, String description, Type type) {
        this.title = title;
        this.url = url;
        this.description = description;
        this.type = type;
    }

    boolean isWebLink() {
        return url != null && (url.regionMatches(true, 0, "http://", 0, 7) || url.regionMatches(true, 0, "https://", 0, 8));
    }

    boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * A file at a web address, which the audio cache can keep.
     */
    boolean isDownloadable() {
        return type == Type.URL && isWebLink();
    }

    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * The same track; false when either is missing.
     */
    static boolean isSame(AudioItem a, AudioItem b) {
        // Beyond identity, equals compares all seven fields, so two items with the same URL but
        // different titles are not the same.
        return a != null && b != null && (a == b || a.equals(b));
    }

    /**
     * The URL without surrounding blanks, fragment or trailing slashes: " http://a/b/#x" gives
     * "http://a/b".
     */
    static String normalizeUrl(String url) {
        String result = url.trim();
        int fragment = result.indexOf('#');
        if (fragment >= 0) {
            result = result.substring(0, fragment);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.equal(title, other.title) && ObjectUtils.equal(url, other.url)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year) && ObjectUtils.equal(description, other.description)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the URL alone agrees with equals, because equal items have equal URLs; items
        // that differ only in their tags share a bucket.
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
        // The type goes as its name, and createFromParcel rebuilds it with valueOf, so renaming a
        // constant breaks parcels already written.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            // Java evaluates arguments left to right, so the first two reads are the title and
            // then the url; the null type is replaced below.
            AudioItem item = new AudioItem(source.readString(), source.readString(), null, null);
            item.artist = source.readString();
            item.album = source.readString();
            item.year = source.readString();
            item.description = source.readString();
            item.type = Type.valueOf(source.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
