/*
 * Reads a PLS playlist line by line, keeping only the numbered FileN and TitleN keys, and turns
 * each file into a playlist entry in ascending number order. Keys and values are split at the
 * first '=' and the key is lowercased, so section headers, LengthN and unnumbered keys are
 * skipped. The playlist's own title is always the fallback title, and cancel() stops the read
 * early while keeping what was already parsed.
 */
package org.velreria.app08;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Parses PLS playlists ("[playlist]" with FileN=, TitleN=, LengthN= keys). Entries are taken in
 * the order of their numbers.
 */
public class PlsPlaylistParser implements PlaylistParser {

    private static final List<String> MIME_TYPES = Arrays.asList(
            "audio/x-scpls", "audio/scpls", "application/pls+xml", "audio/x-pls");

    /**
     * Set from another thread by cancel() and checked before each line is read, so a cancelled
     * parse returns the entries gathered so far.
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

    /** Same arguments as in {@link M3uPlaylistParser#parsePlaylist}. */
    @Override
    public Result parsePlaylist(ByteArrayInputStream byteStream, String fallbackBaseUrl, String fallbackTitle,
                                String fallbackContentType, AudioItem.TrackType trackType, String dflt) {
        // TreeMaps keyed by entry number put the entries in numeric order however the file orders
        // them, and a repeated number keeps the last value read.
        Map<Integer, String> files = new TreeMap<>();
        Map<Integer, String> titles = new TreeMap<>();

        try {
            BufferedReader reader = new BufferedReader(new InputStreamReader(byteStream,
                    M3uPlaylistParser.charsetOf(fallbackContentType)));
            String line;
            while (!mCancelled && (line = reader.readLine()) != null) {
                int eq = line.indexOf('=');
                if (eq < 0) {
                    continue;
                }
                // Lowercasing matches "File1" and "file1" alike; the prefix is then cut off, so
                // "File12" leaves "12" as the number.
                String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
                String value = line.substring(eq + 1).trim();
                if (key.startsWith("file")) {
                    putNumbered(files, key.substring(4), value);
                } else if (key.startsWith("title")) {
                    putNumbered(titles, key.substring(5), value);
                }
            }
        } catch (IOException e) {
            // A ByteArrayInputStream does not fail; the entries read so far are kept
        }

        Result result = new Result();
        result.items = new ArrayList<>();
        // Each title is looked up by its file's number, so a file with no matching TitleN gets a
        // null title.
        for (Map.Entry<Integer, String> file : files.entrySet()) {
            result.items.add(M3uPlaylistParser.entry(file.getValue(), titles.get(file.getKey()),
                    fallbackBaseUrl, fallbackTitle, trackType, dflt));
        }
        result.info = new PlaylistInfo(fallbackTitle);
        // isEmpty is true when no FileN key with a valid number was found.
        result.isEmpty = result.items.isEmpty();
        return result;
    }

    @Override
    public void cancel() {
        mCancelled = true;
    }

    /**
     * Integer.valueOf rejects any suffix that is not a plain integer, such as "name" in a
     * "filename" key, so that key is dropped; a sign such as "-1" is accepted and sorts first.
     */
    private static void putNumbered(Map<Integer, String> map, String number, String value) {
        try {
            map.put(Integer.valueOf(number), value);
        } catch (NumberFormatException e) {
            // not a numbered key
        }
    }
}
