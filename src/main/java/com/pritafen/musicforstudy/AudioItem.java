/*
 * A parcelable track record: public fields for the tags and text, a uri and a TrackType. The type
 * decides how the track is handled (isAsset, isCacheable, isRemote), and isSameItem compares by
 * type and uri only, so two items with different titles can still be the same track. The shared
 * EMPTY sentinel never matches anything.
 */
package com.pritafen.musicforstudy;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a live stream, an asset file of the playlist's folder, or a remote file.
 */
public class AudioItem implements Parcelable {

    /** What a track is. The words are the values of a screen's track-types array. */
    public enum TrackType {
        /**
         * REMOTE_PLAYLIST counts as neither cacheable nor remote for the checks below.
         */
        LIVE_STREAM("live"), ASSET("asset"), REMOTE_FILE("remote"), REMOTE_PLAYLIST("playlist");

        final String word;

        TrackType(String word) {
            this.word = word;
        }

        /** The type a track-types array names; IllegalArgumentException for any other word. */
        static TrackType fromWord(String word) {
            // An exact, case-sensitive match on the word; a null word also ends in the exception,
            // since equals(null) is false.
            for (TrackType type : values()) {
                if (type.word.equals(word)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + word);
        }

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Its null uri and the identity checks in isSameItem keep it from matching any item.
     */
    private static final AudioItem EMPTY = new AudioItem(null, "", "", TrackType.ASSET);

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    /** The asset's file name within the playlist's folder, or the URL of a stream or remote file. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** A sentinel that is the same item as nothing, itself included. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /** Only a remote file can be downloaded into the cache; a live stream never ends. */
    public boolean isCacheable() {
        return type == TrackType.REMOTE_FILE;
    }

    /** A live stream or a remote file: its URL is worth sharing. */
    public boolean isRemote() {
        return type == TrackType.LIVE_STREAM || type == TrackType.REMOTE_FILE;
    }

    /** The same track: the same kind of source at the same URI. */
    public boolean isSameItem(AudioItem other) {
        // Two REMOTE_FILE items with the same URL are the same; an ASSET and a REMOTE_FILE with
        // the same string are not; an item with a null uri matches nothing, not even itself.
        return other != null && this != EMPTY && other != EMPTY && type == other.type
            && uri != null && uri.equals(other.uri);
    }

    /**
     * A null first item gives false; a null second one is handled by isSameItem.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameItem(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in CREATOR; the type goes by name, so type
        // must not be null.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so uri, title, description and type are read
            // in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
