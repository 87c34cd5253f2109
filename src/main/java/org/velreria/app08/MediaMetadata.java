package org.velreria.app08;

/**
 * Tags read from a media file: title, artist, album and year. Missing tags are "".
 */
public class MediaMetadata {

    private static final MediaMetadata EMPTY_ITEM = new MediaMetadata("", "", "", "");

    private final String mTitle;

    private final String mArtist;

    private final String mAlbum;

    private final String mYear;

    public MediaMetadata(String title, String artist, String album, String year) {
        mTitle = (null != title) ? title : "";
        mArtist = (null != artist) ? artist : "";
        mAlbum = (null != album) ? album : "";
        mYear = (null != year) ? year : "";
    }

    /**
     * The shared empty result ("no data"); callers compare with it by reference.
     */
    public static MediaMetadata emptyItem() {
        return EMPTY_ITEM;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getArtist() {
        return mArtist;
    }

    public String getAlbum() {
        return mAlbum;
    }

    public String getYear() {
        return mYear;
    }
}
