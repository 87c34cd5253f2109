package org.velreria.app08;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track, the player state and the playback,
 * shuffle and repeat modes. Built by {@link Builder}, saved and loaded by {@link Serializer}.
 * The id and the items are fixed; the current track, the modes, the shuffle order and the player
 * state change.
 */
public class Playlist {

    private static final String TAG = "Playlist";

    /** AUTOMATIC moves on to the next track when one finishes; MANUAL stops. */
    public enum PlaybackMode {
        MANUAL, AUTOMATIC
    }

    public enum PlaylistMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** MANUAL (a user's next/previous) wraps around the ends; AUTOMATIC wraps only with ALL_TRACKS. */
    public enum AdvanceType {
        MANUAL, AUTOMATIC
    }

    private enum TaskState {
        PENDING, RUNNING, FINISHED
    }

    private static final Random sRandom = new Random();

    private final String mPlaylistId;
    private final String mActivityClassName;
    private final String mFolder;
    private final List<AudioItem> mItems;

    private volatile int mCurrentTrack = -1;
    private volatile AudioService.State mPlayerState = AudioService.State.Stopped;
    private volatile PlaybackMode mPlaybackMode;
    private volatile PlaylistMode mPlaylistMode;
    private volatile RepeatMode mRepeatMode;
    /* The shuffled play order: a permutation of the track indexes */
    private volatile int[] mSequence;

    private Playlist(String playlistId, String activityClassName, String folder, List<AudioItem> items,
                     PlaybackMode playbackMode, PlaylistMode playlistMode, RepeatMode repeatMode) {
        mPlaylistId = playlistId;
        mActivityClassName = activityClassName;
        mFolder = folder;
        mItems = Collections.unmodifiableList(new ArrayList<>(items));
        mPlaybackMode = playbackMode;
        mPlaylistMode = playlistMode;
        mRepeatMode = repeatMode;
        shuffleSequence();
    }

    /** The id of a playlist built without a given id: the same inputs always give the same id. */
    static String makeId(String activityClassName, String folder) {
        return activityClassName + "|" + folder;
    }

    /** True if an entry of the track types array names an expandable type (a remote playlist). */
    public static boolean arrayContainsExpandableItems(Context context, int trackTypesArrayRes, int filesArrayRes) {
        Resources resources = context.getResources();
        String[] trackTypes = resources.getStringArray(trackTypesArrayRes);
        String[] files = resources.getStringArray(filesArrayRes);
        for (int i = 0; i < trackTypes.length && i < files.length; i++) {
            if (AudioItem.TrackType.fromString(trackTypes[i]).isExpandable()) {
                return true;
            }
        }
        return false;
    }

    /** Debug dump of two playlists. */
    public static void logOutGuts(Playlist a, Playlist b) {
        Log.d(TAG, "playlist: " + describe(a));
        Log.d(TAG, "other:    " + describe(b));
    }

    private static String describe(Playlist p) {
        if (p == null) {
            return "null";
        }
        return String.format(Locale.US, "%s (%s) folder=%s size=%d current=%d state=%s %s/%s/%s items=%s",
                p.mPlaylistId, p.mActivityClassName, p.mFolder, p.size(), p.mCurrentTrack, p.mPlayerState,
                p.mPlaybackMode, p.mPlaylistMode, p.mRepeatMode, p.mItems);
    }

    public String getPlaylistId() {
        return mPlaylistId;
    }

    public String getActivityClassName() {
        return mActivityClassName;
    }

    public String getFolder() {
        return mFolder;
    }

    public int size() {
        return mItems.size();
    }

    /** The item at the index, or null for an index out of range. */
    public AudioItem getItem(int index) {
        return isValidTrack(index) ? mItems.get(index) : null;
    }

    public String getFile(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.getFile() : null;
    }

    public AudioItem getCurrentItem() {
        return getItem(mCurrentTrack);
    }

    /** -1 when there is no current track. */
    public int getCurrentTrack() {
        return mCurrentTrack;
    }

    /** Any value is accepted; one out of range means "no track of this playlist". */
    public void setCurrentTrack(int track) {
        mCurrentTrack = track;
    }

    public boolean isValidTrack(int track) {
        return track >= 0 && track < mItems.size();
    }

    public boolean isCurrentTrack(int track) {
        return track == mCurrentTrack;
    }

    /** Index of the first item equal to the given one, else -1. */
    public int find(AudioItem item) {
        return item == null ? -1 : mItems.indexOf(item);
    }

    /** Index of the first item with this file (a trailing slash ignored), else -1. */
    public int findByFile(String file) {
        if (file != null) {
            String trimmed = AudioItem.trimTrailingSlash(file);
            for (int i = 0; i < mItems.size(); i++) {
                if (trimmed.equals(AudioItem.trimTrailingSlash(mItems.get(i).getFile()))) {
                    return i;
                }
            }
        }
        return -1;
    }

    public AudioService.State getPlayerState() {
        return mPlayerState;
    }

    public void setPlayerState(AudioService.State playerState) {
        mPlayerState = playerState;
    }

    public PlaybackMode getPlaybackMode() {
        return mPlaybackMode;
    }

    public PlaylistMode getPlaylistMode() {
        return mPlaylistMode;
    }

    public void setPlaylistMode(PlaylistMode playlistMode) {
        mPlaylistMode = playlistMode;
    }

    public RepeatMode getRepeatMode() {
        return mRepeatMode;
    }

    public void setRepeatMode(RepeatMode repeatMode) {
        mRepeatMode = repeatMode;
    }

    /** The track at a position of the play order. */
    private int trackAt(int position) {
        return mPlaylistMode == PlaylistMode.SHUFFLE ? mSequence[position] : position;
    }

    /** The position of a track in the play order. */
    private int positionOf(int track) {
        if (mPlaylistMode == PlaylistMode.SHUFFLE) {
            int[] sequence = mSequence;
            for (int i = 0; i < sequence.length; i++) {
                if (sequence[i] == track) {
                    return i;
                }
            }
        }
        return track;
    }

    /**
     * Moves to the next track in the play order; from no track to the first one. At the end a
     * MANUAL advance wraps to the first track, an AUTOMATIC one only with RepeatMode.ALL_TRACKS;
     * otherwise the current track becomes -1 and false is returned.
     */
    public boolean advanceToNextTrack(AdvanceType advanceType) {
        int size = size();
        if (size == 0) {
            mCurrentTrack = -1;
            return false;
        }
        if (!isValidTrack(mCurrentTrack)) {
            mCurrentTrack = trackAt(0);
            return true;
        }
        int next = positionOf(mCurrentTrack) + 1;
        if (next >= size) {
            if (advanceType == AdvanceType.AUTOMATIC && mRepeatMode != RepeatMode.ALL_TRACKS) {
                mCurrentTrack = -1;
                return false;
            }
            next = 0;
        }
        mCurrentTrack = trackAt(next);
        return true;
    }

    /** Moves to the previous track in the play order, from the first (or no) track to the last. */
    public void goToPreviousTrack() {
        int size = size();
        if (size == 0) {
            mCurrentTrack = -1;
            return;
        }
        int previous = isValidTrack(mCurrentTrack) ? positionOf(mCurrentTrack) - 1 : -1;
        mCurrentTrack = trackAt(previous < 0 ? size - 1 : previous);
    }

    /**
     * Called when the current track has finished. Returns true if getCurrentItem() should be
     * played now: the same track with RepeatMode.ONE_TRACK, else the next one in AUTOMATIC
     * playback mode. Returns false in MANUAL playback mode, without a current track, and after
     * the last track (then the current track is -1) unless RepeatMode.ALL_TRACKS.
     */
    public boolean onTrackFinished() {
        if (mPlaybackMode != PlaybackMode.AUTOMATIC || !isValidTrack(mCurrentTrack)) {
            return false;
        }
        if (mRepeatMode == RepeatMode.ONE_TRACK) {
            return true;
        }
        return advanceToNextTrack(AdvanceType.AUTOMATIC);
    }

    /** Draws a new random play order for PlaylistMode.SHUFFLE. */
    public void shuffleSequence() {
        int[] sequence = new int[mItems.size()];
        for (int i = 0; i < sequence.length; i++) {
            int j = sRandom.nextInt(i + 1);
            sequence[i] = sequence[j];
            sequence[j] = i;
        }
        mSequence = sequence;
    }

    /** Adopts the play order of another playlist of the same size; false (and no change) otherwise. */
    public boolean copySequence(Playlist source) {
        if (source == null || source.mSequence.length != mSequence.length) {
            return false;
        }
        mSequence = source.mSequence.clone();
        return true;
    }

    /** Same playlist id and same activity class name; false for null. */
    public boolean hasSameIds(Playlist other) {
        return other != null && same(mPlaylistId, other.mPlaylistId)
                && same(mActivityClassName, other.mActivityClassName);
    }

    public boolean hasSamePlaylistId(Playlist other) {
        return other != null && same(mPlaylistId, other.mPlaylistId);
    }

    /** Equal ids, folder, items, current track and modes; the player state and shuffle order are ignored. */
    public boolean equalsIgnorePlayerState(Playlist other) {
        return hasSameIds(other) && same(mFolder, other.mFolder) && mItems.equals(other.mItems)
                && mCurrentTrack == other.mCurrentTrack && mPlaybackMode == other.mPlaybackMode
                && mPlaylistMode == other.mPlaylistMode && mRepeatMode == other.mRepeatMode;
    }

    private static boolean same(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * Builds a playlist. Activities use Builder(Context) with setFolder, setActivityClassName and,
     * for a static list, setItems(Context, ...); the id then comes from the activity class name and
     * the folder. Playlist managers use Builder(playlistId, activityClassName) with
     * setItems(String[]...), which downloads and parses the remote playlists among the entries
     * (long running: call it on a worker thread; cancel() may be called from another thread).
     */
    public static class Builder {
        private final Context mContext;
        private final String mPlaylistId;
        private String mActivityClassName;
        private String mFolder;
        private List<AudioItem> mItems = new ArrayList<>();
        private boolean mExpansionFailed;
        private PlaybackMode mPlaybackMode = PlaybackMode.AUTOMATIC;
        private PlaylistMode mPlaylistMode = PlaylistMode.SEQUENTIAL;
        private RepeatMode mRepeatMode = RepeatMode.OFF;

        private volatile TaskState mState = TaskState.PENDING;
        private volatile boolean mCancelled;
        private volatile HttpURLConnection mConnection;
        private volatile PlaylistParser mParser;

        public Builder(Context context) {
            mContext = context;
            mPlaylistId = null;
        }

        public Builder(String playlistId, String activityClassName) {
            mContext = null;
            mPlaylistId = playlistId;
            mActivityClassName = activityClassName;
        }

        public Builder setFolder(String folder) {
            mFolder = folder;
            return this;
        }

        public Builder setActivityClassName(String activityClassName) {
            mActivityClassName = activityClassName;
            return this;
        }

        public Builder setPlaybackMode(PlaybackMode playbackMode) {
            mPlaybackMode = playbackMode;
            return this;
        }

        public Builder setPlaylistMode(PlaylistMode playlistMode) {
            mPlaylistMode = playlistMode;
            return this;
        }

        public Builder setRepeatMode(RepeatMode repeatMode) {
            mRepeatMode = repeatMode;
            return this;
        }

        /** Items from the string-array resources, taken as they are (no expansion). */
        public Builder setItems(Context context, int filesRes, int titlesRes, int descriptionsRes, int trackTypesRes) {
            Resources resources = context.getResources();
            String[] files = resources.getStringArray(filesRes);
            String[] titles = resources.getStringArray(titlesRes);
            String[] descriptions = resources.getStringArray(descriptionsRes);
            String[] trackTypes = resources.getStringArray(trackTypesRes);
            mItems = new ArrayList<>();
            for (int i = 0; i < files.length; i++) {
                mItems.add(item(files[i], at(titles, i), at(descriptions, i), AudioItem.TrackType.fromString(at(trackTypes, i))));
            }
            return this;
        }

        /**
         * Items from the arrays; each entry of an expandable type (a remote m3u or pls playlist)
         * is replaced by the playlist's entries, titled by the playlist (else the entry's title)
         * and described by the entry's description. An entry that cannot be fetched or parsed is
         * left out. Stops early when cancelled.
         */
        public Builder setItems(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            mState = TaskState.RUNNING;
            mItems = new ArrayList<>();
            for (int i = 0; i < files.length && !mCancelled; i++) {
                AudioItem.TrackType trackType = AudioItem.TrackType.fromString(at(trackTypes, i));
                if (trackType.isExpandable()) {
                    List<AudioItem> entries = expand(files[i], at(titles, i), at(descriptions, i));
                    if (entries != null) {
                        mItems.addAll(entries);
                    } else {
                        mExpansionFailed = true;
                    }
                } else {
                    mItems.add(item(files[i], at(titles, i), at(descriptions, i), trackType));
                }
            }
            return this;
        }

        private static String at(String[] array, int i) {
            return array != null && i < array.length ? array[i] : null;
        }

        private static AudioItem item(String file, String title, String description, AudioItem.TrackType trackType) {
            return new AudioItem.Builder().setFile(file).setTitle(title).setDescription(description)
                    .setTrackType(trackType).build();
        }

        /** The entries of the remote playlist at the URL, or null when it cannot be had. */
        private List<AudioItem> expand(String url, String title, String description) {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(url).openConnection();
                mConnection = connection;
                connection.setConnectTimeout(15000);
                connection.setReadTimeout(30000);
                if (mCancelled || connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = connection.getInputStream();
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!mCancelled && (n = in.read(buffer)) != -1) {
                        body.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                String contentType = connection.getContentType();
                PlaylistParser parser = parserFor(contentType, url);
                if (mCancelled || parser == null) {
                    return null;
                }
                mParser = parser;
                PlaylistParser.Result result = parser.parsePlaylist(new ByteArrayInputStream(body.toByteArray()),
                        connection.getURL().toString(), title, contentType, AudioItem.TrackType.URI, description);
                return result.items;
            } catch (IOException | RuntimeException e) {
                Log.w(TAG, "Cannot expand " + url + ": " + e);
                return null;
            } finally {
                mConnection = null;
                mParser = null;
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }

        /** The parser for the response's content type, else for the URL's extension, else null. */
        static PlaylistParser parserFor(String contentType, String url) {
            PlaylistParser[] parsers = {new M3uPlaylistParser(), new PlsPlaylistParser()};
            if (contentType != null) {
                String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
                for (PlaylistParser parser : parsers) {
                    if (parser.getSupportedMimeTypes().contains(mimeType)) {
                        return parser;
                    }
                }
            }
            String path = url.replaceAll("[?#].*$", "").toLowerCase(Locale.US);
            if (path.endsWith(".m3u") || path.endsWith(".m3u8")) {
                return parsers[0];
            }
            if (path.endsWith(".pls")) {
                return parsers[1];
            }
            return null;
        }

        /**
         * The playlist, or null when expansion was asked for and nothing could be expanded into
         * an empty list. A cancelled build still returns what it had: check isCancelled().
         */
        public Playlist build() {
            try {
                if (mExpansionFailed && mItems.isEmpty()) {
                    return null;
                }
                String activityClassName = mActivityClassName;
                if (activityClassName == null && mContext instanceof Activity) {
                    activityClassName = mContext.getClass().getName();
                }
                String playlistId = mPlaylistId != null ? mPlaylistId : makeId(activityClassName, mFolder);
                return new Playlist(playlistId, activityClassName, mFolder, mItems, mPlaybackMode, mPlaylistMode, mRepeatMode);
            } finally {
                mState = TaskState.FINISHED;
            }
        }

        public void cancel() {
            mCancelled = true;
            PlaylistParser parser = mParser;
            if (parser != null) {
                parser.cancel();
            }
            HttpURLConnection connection = mConnection;
            if (connection != null) {
                connection.disconnect();
            }
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public boolean isPending() {
            return mState == TaskState.PENDING;
        }

        public boolean isRunning() {
            return mState == TaskState.RUNNING;
        }
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's files directory, together
     * with the time of the save. The player state and the shuffle order are not saved.
     */
    public static class Serializer {
        private static final String KEY_TIMESTAMP = "timestamp";
        private static final String KEY_PLAYLIST_ID = "playlistId";
        private static final String KEY_ACTIVITY_CLASS_NAME = "activityClassName";
        private static final String KEY_FOLDER = "folder";
        private static final String KEY_PLAYBACK_MODE = "playbackMode";
        private static final String KEY_PLAYLIST_MODE = "playlistMode";
        private static final String KEY_REPEAT_MODE = "repeatMode";
        private static final String KEY_CURRENT_TRACK = "currentTrack";
        private static final String KEY_ITEMS = "items";
        private static final String KEY_FILE = "file";
        private static final String KEY_TITLE = "title";
        private static final String KEY_DESCRIPTION = "description";
        private static final String KEY_ARTIST = "artist";
        private static final String KEY_ALBUM = "album";
        private static final String KEY_DATE = "date";
        private static final String KEY_TRACK_TYPE = "trackType";

        private Playlist mPlaylist;
        private long mTimestamp;
        private volatile boolean mError;
        private volatile boolean mCancelled;
        private volatile TaskState mState = TaskState.PENDING;

        /** For reading. */
        public Serializer() {
        }

        /** For writing the playlist. */
        public Serializer(Playlist playlist) {
            mPlaylist = playlist;
        }

        public void writeToFile(Context context, String filename) throws IOException {
            mState = TaskState.RUNNING;
            try {
                mTimestamp = System.currentTimeMillis();
                byte[] bytes = toJson(mPlaylist, mTimestamp).toString().getBytes("UTF-8");
                OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    out.write(bytes);
                } finally {
                    out.close();
                }
            } catch (JSONException e) {
                throw new IOException(e);
            } finally {
                mState = TaskState.FINISHED;
            }
        }

        /**
         * Reads the file. Throws FileNotFoundException when it does not exist; a file that
         * is not a saved playlist sets isError() instead.
         */
        public void readFromFile(Context context, String filename) throws IOException {
            mState = TaskState.RUNNING;
            try {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                InputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while (!mCancelled && (n = in.read(buffer)) != -1) {
                        content.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (mCancelled) {
                    return;
                }
                try {
                    JSONObject json = new JSONObject(content.toString("UTF-8"));
                    mPlaylist = fromJson(json);
                    mTimestamp = json.getLong(KEY_TIMESTAMP);
                } catch (JSONException | IllegalArgumentException e) {
                    Log.w(TAG, "Not a saved playlist: " + filename + ": " + e);
                    mPlaylist = null;
                    mError = true;
                }
            } finally {
                mState = TaskState.FINISHED;
            }
        }

        /** Epoch milliseconds of the save that was read or written. */
        public long getTimestamp() {
            return mTimestamp;
        }

        /** The playlist read by readFromFile (null if none was read). */
        public Playlist createPlaylist(Context context) {
            return mPlaylist;
        }

        public boolean isError() {
            return mError;
        }

        public void cancel() {
            mCancelled = true;
        }

        public boolean isCancelled() {
            return mCancelled;
        }

        public boolean isPending() {
            return mState == TaskState.PENDING;
        }

        public boolean isRunning() {
            return mState == TaskState.RUNNING;
        }

        private static JSONObject toJson(Playlist playlist, long timestamp) throws JSONException {
            JSONObject json = new JSONObject();
            json.put(KEY_TIMESTAMP, timestamp);
            json.put(KEY_PLAYLIST_ID, playlist.mPlaylistId);
            json.put(KEY_ACTIVITY_CLASS_NAME, playlist.mActivityClassName);
            json.put(KEY_FOLDER, playlist.mFolder);
            json.put(KEY_PLAYBACK_MODE, playlist.mPlaybackMode.name());
            json.put(KEY_PLAYLIST_MODE, playlist.mPlaylistMode.name());
            json.put(KEY_REPEAT_MODE, playlist.mRepeatMode.name());
            json.put(KEY_CURRENT_TRACK, playlist.mCurrentTrack);
            JSONArray items = new JSONArray();
            for (AudioItem item : playlist.mItems) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put(KEY_FILE, item.getFile());
                jsonItem.put(KEY_TITLE, item.getTitle());
                jsonItem.put(KEY_DESCRIPTION, item.getDescription());
                jsonItem.put(KEY_ARTIST, item.getArtist());
                jsonItem.put(KEY_ALBUM, item.getAlbum());
                jsonItem.put(KEY_DATE, item.getDate());
                jsonItem.put(KEY_TRACK_TYPE, item.getTrackType().name());
                items.put(jsonItem);
            }
            json.put(KEY_ITEMS, items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            JSONArray jsonItems = json.getJSONArray(KEY_ITEMS);
            List<AudioItem> items = new ArrayList<>();
            for (int i = 0; i < jsonItems.length(); i++) {
                JSONObject jsonItem = jsonItems.getJSONObject(i);
                items.add(new AudioItem.Builder()
                        .setFile(string(jsonItem, KEY_FILE))
                        .setTitle(string(jsonItem, KEY_TITLE))
                        .setDescription(string(jsonItem, KEY_DESCRIPTION))
                        .setArtist(string(jsonItem, KEY_ARTIST))
                        .setAlbum(string(jsonItem, KEY_ALBUM))
                        .setDate(string(jsonItem, KEY_DATE))
                        .setTrackType(AudioItem.TrackType.valueOf(jsonItem.getString(KEY_TRACK_TYPE)))
                        .build());
            }
            Playlist playlist = new Playlist(string(json, KEY_PLAYLIST_ID), string(json, KEY_ACTIVITY_CLASS_NAME),
                    string(json, KEY_FOLDER), items,
                    PlaybackMode.valueOf(json.getString(KEY_PLAYBACK_MODE)),
                    PlaylistMode.valueOf(json.getString(KEY_PLAYLIST_MODE)),
                    RepeatMode.valueOf(json.getString(KEY_REPEAT_MODE)));
            playlist.mCurrentTrack = json.getInt(KEY_CURRENT_TRACK);
            return playlist;
        }

        /** The string value, or null when the key is absent (null values are not written). */
        private static String string(JSONObject json, String key) throws JSONException {
            return json.has(key) && !json.isNull(key) ? json.getString(key) : null;
        }
    }
}
