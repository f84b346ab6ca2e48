package com.evlerel.kuamieugene;

import android.os.Parcel;
import android.os.Parcelable;

// SKELETON: to be written (issue 3).
public class AudioItem implements Parcelable {
    enum Type {
        ASSET, URL, STREAM, PLAYLIST;

        boolean isStream() {
            return this == STREAM;
        }
    }

    String title;
    String url;
    String artist;
    String album;
    String year;
    String description;
    Type type = Type.ASSET;

    boolean isWebLink() {
        return false;
    }

    boolean isAsset() {
        return false;
    }

    boolean isDownloadable() {
        return false;
    }

    static AudioItem empty() {
        return new AudioItem();
    }

    static boolean isSame(AudioItem a, AudioItem b) {
        return false;
    }

    static String normalizeUrl(String url) {
        return url;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel source) {
            return new AudioItem();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
