package com.bravenix.religiopick.mp3;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: a bundled asset under the playlist's folder, an audio file on the web, or a
 * live stream.
 */
public class AudioItem implements Parcelable {

    /** The track types, spelled in the data as their lower-case names. */
    public enum Type {
        /**
         * These names are parcelled and matched to data words, so renaming one breaks both.
         */
        FILE, URL, STREAM;

        /** The type of a track type word of the data; unknown words are web files. */
        static Type of(String word) {
            // equalsIgnoreCase(null) is false, so a null word gives URL.
            for (Type type : values()) {
                if (type.name().equalsIgnoreCase(word)) return type;
            }
            return URL;
        }

        boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * Every none() call gets this one instance, so its artist, album and year fields are shared.
     */
    private static final AudioItem NONE = new AudioItem("", "", "", Type.URL);

    public final String url;
    public final String title;
    public final String description;
    public final Type type;
    public String artist = "";
    public String album = "";
    public String year = "";

    public AudioItem(String url, String title, String description, Type type) {
        // A null field is stored as "", so isSame and hasShareableUrl call equals and length
        // without checks.
        this.url = url == null ? "" : url;
        this.title = title == null ? "" : title;
        this.description = description == null ? "" : description;
        this.type = type;
    }

    /** The item that stands for no track. */
    public static AudioItem none() {
        return NONE;
    }

    public boolean isAsset() {
        return type == Type.FILE;
    }

    public boolean isCacheable() {
        return type == Type.URL;
    }

    public boolean hasShareableUrl() {
        return !isAsset() && url.length() > 0;
    }

    /** Same track: same address and type. */
    public boolean isSame(AudioItem other) {
        // Title and tags are not compared, so a retitled track counts as the same one.
        return other != null && url.equals(other.url) && type == other.type;
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same; a null and an item do not.
        return a == null ? b == null : a.isSame(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel.
        out.writeString(url);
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
            // Java evaluates arguments left to right, so the three reads go to url, title and
            // description in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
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
