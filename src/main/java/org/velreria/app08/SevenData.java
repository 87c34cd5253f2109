package org.velreria.app08;

/**
 * The data of a SHOUTcast v1 "7.html" page: a comma-separated line of current listeners,
 * stream status, peak listeners, maximum listeners, unique listeners, bitrate and song title.
 */
public class SevenData {

    private static final SevenData EMPTY_ITEM = new SevenData(0, 0, 0, 0, 0, 0, "");

    private final int mCurrentListeners;

    private final int mStreamStatus;

    private final int mPeakListeners;

    private final int mMaxListeners;

    private final int mUniqueListeners;

    private final int mBitrate;

    private final String mSongTitle;

    public SevenData(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                     int uniqueListeners, int bitrate, String songTitle) {
        mCurrentListeners = currentListeners;
        mStreamStatus = streamStatus;
        mPeakListeners = peakListeners;
        mMaxListeners = maxListeners;
        mUniqueListeners = uniqueListeners;
        mBitrate = bitrate;
        mSongTitle = (null != songTitle) ? songTitle : "";
    }

    /**
     * The shared empty result ("no data"); callers compare with it by reference.
     */
    public static SevenData emptyItem() {
        return EMPTY_ITEM;
    }

    /**
     * Parses the text between &lt;body&gt; and &lt;/body&gt; of a 7.html page; null if it is
     * not a 7.html line. The song title may itself hold commas.
     */
    static SevenData parse(String csv) {
        if (null == csv) {
            return null;
        }

        String[] fields = csv.trim().split(",", 7);

        if (fields.length < 7) {
            return null;
        }

        int[] numbers = new int[6];

        try {
            for (int i = 0; i < 6; ++i) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }

        return new SevenData(numbers[0], numbers[1], numbers[2], numbers[3], numbers[4], numbers[5], unescape(fields[6]));
    }

    // The page is HTML, so the title may carry character entities.
    private static String unescape(String s) {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&apos;", "'").replace("&amp;", "&");
    }

    public int getCurrentListeners() {
        return mCurrentListeners;
    }

    /**
     * 1 when the source is connected to the server, 0 when not.
     */
    public int getStreamStatus() {
        return mStreamStatus;
    }

    public int getPeakListeners() {
        return mPeakListeners;
    }

    public int getMaxListeners() {
        return mMaxListeners;
    }

    public int getUniqueListeners() {
        return mUniqueListeners;
    }

    public int getBitrate() {
        return mBitrate;
    }

    /**
     * The song title; never null.
     */
    public String getSongTitle() {
        return mSongTitle;
    }

    public boolean isStreamOnline() {
        return 0 != mStreamStatus;
    }
}
