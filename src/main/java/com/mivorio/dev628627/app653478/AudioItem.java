package com.mivorio.dev628627.app653478;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The names are the entries of R.array.Radio185958_track_types.
     */
    public enum TrackType {
        ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        uri = in.readString();
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        String typeName = in.readString();
        type = (typeName != null ? TrackType.valueOf(typeName) : null);
    }

    /**
     * An empty item: no URI, no title, and a remote file type that is neither downloadable nor
     * shareable.
     */
    public static AudioItem none() {
        return new AudioItem("", "", "", TrackType.REMOTE_FILE);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * A remote file (not a live stream) with a URI to fetch.
     */
    public boolean isDownloadable() {
        return (type == TrackType.REMOTE_FILE) && (uri != null) && (uri.length() > 0);
    }

    /**
     * True for an http or https URI, which can be handed to others as a link.
     */
    public boolean isShareableLink() {
        if (uri == null) {
            return false;
        }
        String lower = uri.trim().toLowerCase(java.util.Locale.US);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * Trims the URI and drops trailing slashes, so "http://host/a/ " and "http://host/a" compare
     * alike (callers compare the results with equalsIgnoreCase). Null stays null.
     */
    public static String normalizeUri(String uri) {
        if (uri == null) {
            return null;
        }
        String s = uri.trim();
        while (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1);
        }
        return s;
    }

    /**
     * The same track: the same instance, or two items whose normalized URIs match ignoring case.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        if ((a == null) || (b == null) || (a.uri == null) || (b.uri == null)) {
            return false;
        }
        return normalizeUri(a.uri).equalsIgnoreCase(normalizeUri(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return ObjectUtils.areEqual(uri, other.uri)
                && ObjectUtils.areEqual(title, other.title)
                && ObjectUtils.areEqual(description, other.description)
                && ObjectUtils.areEqual(artist, other.artist)
                && ObjectUtils.areEqual(album, other.album)
                && ObjectUtils.areEqual(year, other.year)
                && (type == other.type);
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{uri, title, description, artist, album, year, type});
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
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(type != null ? type.name() : null);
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
