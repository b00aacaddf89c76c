/*
 * Holds one playlist track and passes it between components as a Parcelable. Its Source decides
 * where the player finds the track and what may be done with it: cache it, share its uri, seek in
 * it. Two items count as the same track only when both uris are non-null and equal, which is why
 * empty() matches nothing. writeToParcel writes the six strings in field order and then the
 * source's name, and CREATOR reads them back in exactly that order.
 */
package com.norberex.dev.alldj.slowremix.Song;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a playlist. The uri is a file name under the playlist's asset folder for an ASSET,
 * and an http address for the other kinds.
 */
public class AudioItem implements Parcelable {
    /**
     * The kinds of track. The resource arrays name them in lower case: "asset", "file", "live",
     * "rss". An RSS track is a remote list that the playlist manager expands into FILE tracks.
     */
    public enum Source {
        ASSET, FILE, LIVE, RSS;

        public boolean isLive() {
            return this == LIVE;
        }

        static Source fromType(String type) {
            // Trimming and upper-casing with Locale.US make " rss " give RSS whatever the device's
            // language. A name outside the four throws IllegalArgumentException from valueOf.
            return valueOf(type.trim().toUpperCase(Locale.US));
        }
    }

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** An item that is the same track as no other. */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Source.ASSET);
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote file that can be cached; streams and lists cannot. */
    public boolean isDownloadable() {
        return source == Source.FILE;
    }

    /** An asset's uri names a file inside the app, which means nothing to anyone else. */
    public boolean isUriShareable() {
        return source != Source.ASSET;
    }

    public boolean isSameTrack(AudioItem other) {
        // A null uri never matches, not even another item whose uri is null.
        return other != null && uri != null && TextUtils.equals(uri, other.uri);
    }

    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // This static form also accepts a null first item, which never matches.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        // Written last, as a name. source must be set here, because name() is called on it.
        dest.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates the arguments left to right, so the first three reads are uri, title
            // and description, in write order. The source is filled in after the other three
            // strings.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            // Reads back the exact name that writeToParcel wrote, so valueOf needs no trimming.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
