package com.mivorio.dev601399.app666070;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist: where it is played from, its kind, and the text shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * The kind of a track, as named (in any case) in a screen's track-types array.
     */
    public enum Type {
        /** A file packaged in the app's assets, under the playlist's folder. */
        ASSET,
        /** An audio file at a local path or a remote URL. */
        FILE,
        /** A live radio stream, which has no end and can't be downloaded. */
        LIVE_STREAM,
        /** A podcast feed, replaced by its episodes when the playlist is expanded. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        /**
         * Returns the type named by a track-types array entry; an unknown or missing name is FILE.
         */
        static Type parse(String name) {
            if (name != null) {
                String upper = name.trim().toUpperCase(Locale.US);
                for (Type type : values()) {
                    if (type.name().equals(upper)) {
                        return type;
                    }
                }
            }
            return FILE;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, Type.FILE);

    public String title;
    public String uri;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String title, String uri, String description, Type type) {
        this.title = title;
        this.uri = uri;
        this.description = description;
        this.type = type != null ? type : Type.FILE;
    }

    /**
     * The shared item that stands for "no track"; it is the same track as no other item.
     */
    public static AudioItem none() {
        return NONE;
    }

    /**
     * Whether two items, either of which may be null, are the same track.
     */
    public static boolean same(AudioItem first, AudioItem second) {
        return first == second || (first != null && first.isSameTrack(second));
    }

    /**
     * Same track: the same uri (an item without one matches nothing) and the same title.
     */
    public boolean isSameTrack(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri) && TextUtils.equals(title, other.title);
    }

    /**
     * Whether the uri is a web address, which is worth sharing with the track.
     */
    public boolean isUrl() {
        if (uri == null || isAsset()) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Whether the track is a remote file that can be downloaded into the cache.
     */
    public boolean isDownloadable() {
        return type == Type.FILE && isUrl();
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    //region Parcelable
    protected AudioItem(Parcel in) {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type.name());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
    //endregion
}
