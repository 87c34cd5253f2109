/*
 * Turns the bytes of an M3U playlist into a Result holding AudioItems and a PlaylistInfo title.
 * parsePlaylist decodes with the charset from charsetOf and reads line by line. It keeps the last
 * #EXTINF title until the next non-comment line turns it into an entry. cancel() can be called
 * from another thread; it stops the loop before the next line, and the entries read so far are
 * kept.
 */
package org.velreria.app08;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Parses M3U and extended M3U playlists: one entry per line, "#EXTINF:length,title" gives the
 * title of the next entry, "#PLAYLIST:title" the playlist's title, other "#" lines are ignored.
 */
public class M3uPlaylistParser implements PlaylistParser {

    /**
     * Matched exactly with contains(), so entries must stay lower case; Playlist.Builder.parserFor
     * lower-cases the response's type before looking it up.
     */
    private static final List<String> MIME_TYPES = Arrays.asList(
            "audio/x-mpegurl", "audio/mpegurl", "application/x-mpegurl",
            "application/vnd.apple.mpegurl", "audio/m3u", "audio/x-m3u");

    /**
     * Never reset, so once cancelled this parser returns at most the entries read before the flag
     * was seen, on this and any later call.
     */
    private volatile boolean mCancelled;

    @Override
    public boolean isXml() {
        return false;
    }

    @Override
    public List<String> getSupportedMimeTypes() {
        return MIME_TYPES;
    }

    /**
     * Relative entries are resolved against fallbackBaseUrl. An entry without a title gets
     * fallbackTitle; every entry gets dflt as its description and trackType if that is SHOUTCAST,
     * otherwise URI. A charset in fallbackContentType is used to decode, else UTF-8.
     */
    @Override
    public Result parsePlaylist(ByteArrayInputStream byteStream, String fallbackBaseUrl, String fallbackTitle,
                                String fallbackContentType, AudioItem.TrackType trackType, String dflt) {
        Result result = new Result();
        result.items = new ArrayList<>();
        String playlistTitle = null;
        String entryTitle = null;

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream, charsetOf(fallbackContentType)));
            String line;
            while (!mCancelled && (line = reader.readLine()) != null) {
                line = line.trim();
                // trim() does not remove a byte-order mark, so it is stripped here; otherwise the
                // first directive or location would not match.
                if (line.length() > 0 && line.charAt(0) == '\uFEFF') {
                    line = line.substring(1);
                }
                if (line.isEmpty()) {
                    continue;
                }
                // The upper-cased copy is used only to match directives case-insensitively; titles
                // are cut from the original line, so their case is kept.
                String upper = line.toUpperCase(Locale.US);
                if (upper.startsWith("#EXTINF:")) {
                    int comma = line.indexOf(',');
                    // Only the text after the first comma is kept: "#EXTINF:123,Artist - Song"
                    // gives "Artist - Song". Without a comma the title is null, and entry() falls
                    // back to fallbackTitle.
                    entryTitle = comma >= 0 ? line.substring(comma + 1).trim() : null;
                } else if (upper.startsWith("#PLAYLIST:")) {
                    playlistTitle = line.substring("#PLAYLIST:".length()).trim();
                } else if (!line.startsWith("#")) {
                    result.items.add(entry(line, entryTitle, fallbackBaseUrl, fallbackTitle, trackType, dflt));
                    // A title applies only to the one entry that follows it.
                    entryTitle = null;
                }
            }
        } catch (IOException e) {
            // A ByteArrayInputStream does not fail; the entries read so far are kept
        }

        result.info = new PlaylistInfo(isEmpty(playlistTitle) ? fallbackTitle : playlistTitle);
        result.isEmpty = result.items.isEmpty();
        return result;
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    /** An entry of a parsed playlist; shared with PlsPlaylistParser. */
    static AudioItem entry(String location, String title, String baseUrl, String fallbackTitle,
                           AudioItem.TrackType trackType, String description) {
        return new AudioItem.Builder()
                .setFile(resolve(baseUrl, location))
                .setTitle(isEmpty(title) ? fallbackTitle : title)
                .setDescription(description)
                .setTrackType(trackType == AudioItem.TrackType.SHOUTCAST ? trackType : AudioItem.TrackType.URI)
                .build();
    }

    static String resolve(String baseUrl, String location) {
        if (baseUrl == null) {
            return location;
        }
        try {
            // A relative location replaces the last path segment of the base URL; an absolute URL
            // is kept as it is.
            return new URL(new URL(baseUrl), location).toString();
        } catch (MalformedURLException e) {
            // If the base or the location is malformed, the entry keeps the location text
            // unchanged.
            return location;
        }
    }

    static Charset charsetOf(String contentType) {
        if (contentType != null) {
            // For "audio/x-mpegurl; charset=\"ISO-8859-1\"" the quotes are stripped and ISO-8859-1
            // is used. An unknown or illegal name throws, and the break falls through to UTF-8.
            for (String part : contentType.split(";")) {
                part = part.trim();
                if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                    try {
                        return Charset.forName(part.substring("charset=".length()).replace("\"", "").trim());
                    } catch (RuntimeException e) {
                        break;
                    }
                }
            }
        }
        return Charset.forName("UTF-8");
    }

    static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
