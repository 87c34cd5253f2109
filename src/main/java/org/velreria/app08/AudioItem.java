package org.velreria.app08;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist. Immutable: changes are made by building a copy with {@link Builder}.
 * Two items are equal when all their values are equal.
 */
public class AudioItem implements Parcelable {

    /**
     * Kind of a track, as written (in any case) in the AudioNNNNN_track_types arrays:
     * asset, external, uri, shoutcast, playlist.
     */
    public enum TrackType {
        ASSET,      // asset name under the playlist folder
        EXTERNAL,   // file path on the device
        URI,        // remote URL, streamed
        SHOUTCAST,  // Shoutcast stream URL, streamed
        PLAYLIST;   // remote playlist (m3u, pls) URL, expanded into its entries

        public boolean isShoutcast() {
            return this == SHOUTCAST;
        }

        public boolean isStreaming() {
            return this == URI || this == SHOUTCAST || this == PLAYLIST;
        }

        public boolean isExpandable() {
            return this == PLAYLIST;
        }

        /** The type named by a track types array entry; ASSET for null or an unknown word. */
        public static TrackType fromString(String name) {
            if (name != null) {
                for (TrackType type : values()) {
                    if (type.name().equalsIgnoreCase(name.trim())) {
                        return type;
                    }
                }
            }
            return ASSET;
        }
    }

    private static final AudioItem EMPTY_ITEM = new Builder().build();

    private final String mFile;
    private final String mTitle;
    private final String mDescription;
    private final String mArtist;
    private final String mAlbum;
    private final String mDate;
    private final TrackType mTrackType;

    private AudioItem(Builder builder) {
        mFile = builder.mFile;
        mTitle = builder.mTitle;
        mDescription = builder.mDescription;
        mArtist = builder.mArtist;
        mAlbum = builder.mAlbum;
        mDate = builder.mDate;
        mTrackType = builder.mTrackType;
    }

    public static AudioItem emptyItem() {
        return EMPTY_ITEM;
    }

    public String getFile() {
        return mFile;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getDescription() {
        return mDescription;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getDate() {
        return mDate;
    }

    public TrackType getTrackType() {
        return mTrackType;
    }

    public boolean isAsset() {
        return mTrackType == TrackType.ASSET;
    }

    public boolean isExternal() {
        return mTrackType == TrackType.EXTERNAL;
    }

    public boolean isStreaming() {
        return mTrackType.isStreaming();
    }

    public boolean isShoutcast() {
        return mTrackType.isShoutcast();
    }

    /** True if both items name the same file, ignoring a trailing slash. False for a null file. */
    public boolean hasSameFileAs(AudioItem other) {
        return other != null && mFile != null && other.mFile != null
                && trimTrailingSlash(mFile).equals(trimTrailingSlash(other.mFile));
    }

    public static boolean haveSameFile(AudioItem a, AudioItem b) {
        return a != null && a.hasSameFileAs(b);
    }

    /** The string without one trailing "/"; null stays null. */
    public static String trimTrailingSlash(String s) {
        if (s != null && s.endsWith("/")) {
            return s.substring(0, s.length() - 1);
        }
        return s;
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
        return same(mFile, other.mFile) && same(mTitle, other.mTitle)
                && same(mDescription, other.mDescription) && same(mArtist, other.mArtist)
                && same(mAlbum, other.mAlbum) && same(mDate, other.mDate)
                && mTrackType == other.mTrackType;
    }

    @Override
    public int hashCode() {
        return java.util.Arrays.hashCode(new Object[]{mFile, mTitle, mDescription, mArtist, mAlbum, mDate, mTrackType});
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "AudioItem[%s %s \"%s\"]", mTrackType, mFile, mTitle);
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mFile);
        dest.writeString(mTitle);
        dest.writeString(mDescription);
        dest.writeString(mArtist);
        dest.writeString(mAlbum);
        dest.writeString(mDate);
        dest.writeString(mTrackType.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new Builder().setFile(in.readString()).setTitle(in.readString())
                    .setDescription(in.readString()).setArtist(in.readString())
                    .setAlbum(in.readString()).setDate(in.readString())
                    .setTrackType(TrackType.valueOf(in.readString())).build();
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public static class Builder {
        private String mFile;
        private String mTitle;
        private String mDescription;
        private String mArtist;
        private String mAlbum;
        private String mDate;
        private TrackType mTrackType = TrackType.ASSET;

        public Builder() {
        }

        /** Starts from a copy of the item's values; a null item gives an empty builder. */
        public Builder(AudioItem item) {
            if (item != null) {
                mFile = item.mFile;
                mTitle = item.mTitle;
                mDescription = item.mDescription;
                mArtist = item.mArtist;
                mAlbum = item.mAlbum;
                mDate = item.mDate;
                mTrackType = item.mTrackType;
            }
        }

        public Builder setFile(String file) {
            mFile = file;
            return this;
        }

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setArtist(String artist) {
            mArtist = artist;
            return this;
        }

        public Builder setAlbum(String album) {
            mAlbum = album;
            return this;
        }

        public Builder setDate(String date) {
            mDate = date;
            return this;
        }

        /** A null type leaves the type unchanged (ASSET by default). */
        public Builder setTrackType(TrackType trackType) {
            if (trackType != null) {
                mTrackType = trackType;
            }
            return this;
        }

        public AudioItem build() {
            return new AudioItem(this);
        }
    }
}
