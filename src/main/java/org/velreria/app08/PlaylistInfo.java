package org.velreria.app08;

/**
 * What a {@link PlaylistParser} reads about a playlist itself, apart from its entries.
 */
public class PlaylistInfo {

    private final String mTitle;

    public PlaylistInfo(String title) {
        mTitle = title;
    }

    /** The playlist's own title, or the fallback title given to the parser. */
    public String getTitle() {
        return mTitle;
    }
}
