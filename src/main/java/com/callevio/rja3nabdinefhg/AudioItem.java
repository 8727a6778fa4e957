/*
 * A plain data holder for one track: the public string fields default to empty, and source says
 * how the uri is to be treated. The predicates combine source and uri, so isDownloadable needs
 * both a URL source and an http or https uri. Track identity is uri plus title, checked with
 * TextUtils.equals so null fields compare equal. Parcelling writes the six strings and the
 * source's ordinal in a fixed order that the Parcel constructor reads back.
 */
package com.callevio.rja3nabdinefhg;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}. Parcelable so it can travel in Bundles and Intent extras.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from, as named by the strings of R.array.*_track_types.
     */
    public enum Source {
        /** a file in the APK's assets, under the playlist's folder */
        ASSET,
        /** a remote audio file */
        URL,
        /** a live internet radio stream */
        STREAM,
        /** an RSS feed that the PlaylistManager expands into its episodes */
        PODCAST;

        public boolean isLive() {
            return this == STREAM;
        }

        /**
         * @param type a track-type string ("asset", "url", "stream", "podcast"), any case
         * @return the matching Source, ASSET for null or an unknown string
         */
        public static Source parse(String type) {
            if (type != null) {
                try {
                    // Surrounding spaces are trimmed and case is folded with Locale.US, so "
                    // Stream " gives STREAM whatever the device language.
                    return valueOf(type.trim().toUpperCase(Locale.US));
                } catch (IllegalArgumentException ignored) {
                    // falls through to the default
                }
            }
            return ASSET;
        }
    }

    public String title = "";
    public String album = "";
    public String artist = "";
    public String year = "";
    public String description = "";
    public String uri = "";
    /**
     * A new item defaults to URL, while Source.parse defaults to ASSET for unknown text.
     */
    public Source source = Source.URL;

    /** An item with empty strings; fill in the fields. */
    public AudioItem() {
    }

    public AudioItem(String title, String description, String uri, Source source) {
        // Fields not passed here (album, artist, year) stay as empty strings.
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.source = source;
    }

    protected AudioItem(Parcel in) {
        title = in.readString();
        album = in.readString();
        artist = in.readString();
        year = in.readString();
        description = in.readString();
        uri = in.readString();
        // The ordinal indexes values(), so it only round-trips while the enum keeps the same
        // constant order; the read order must match writeToParcel.
        source = Source.values()[in.readInt()];
    }

    /**
     * @return a placeholder item with empty strings, which matches no real track
     */
    public static AudioItem empty() {
        return new AudioItem();
    }

    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * @return true if the uri is an http:// or https:// address
     */
    public boolean isRemote() {
        return uri != null
                && (uri.regionMatches(true, 0, "http://", 0, 7)
                    || uri.regionMatches(true, 0, "https://", 0, 8));
    }

    /**
     * @return true for a remote audio file, which can be downloaded to the cache (not a live
     * stream, not an asset)
     */
    public boolean isDownloadable() {
        return source == Source.URL && isRemote();
    }

    /**
     * @return true if other is the same track: the same uri and title
     */
    public boolean isSameTrack(AudioItem other) {
        // Description, album, artist, year and source are not compared.
        return other != null
                && TextUtils.equals(uri, other.uri)
                && TextUtils.equals(title, other.title);
    }

    /**
     * Null-safe form of {@link #isSameTrack(AudioItem)}; false if either item is null.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        // a.isSameTrack(b) already rejects a null b, so only a needs checking here.
        return a != null && a.isSameTrack(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(album);
        dest.writeString(artist);
        dest.writeString(year);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeInt(source.ordinal());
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
}
