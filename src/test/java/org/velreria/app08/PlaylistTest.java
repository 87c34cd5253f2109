/*
 * Tests Playlist on its own, without a manager: a write and read back through Playlist.Serializer,
 * the track stepping rules of the repeat, shuffle and manual playback modes, and Playlist.Builder
 * expanding a remote m3u entry fetched from a local HTTP server.
 */
package org.velreria.app08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private static final String CLASS = "org.velreria.app08.Audio44597";

    /**
     * Files, titles and descriptions are all t0.mp3, t1.mp3 and so on with type asset, and every
     * such playlist has id "id" and CLASS, so two of them differ only in size and modes.
     */
    private static Playlist playlist(int size) {
        String[] files = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            files[i] = "t" + i + ".mp3";
            types[i] = "asset";
        }
        return new Playlist.Builder("id", CLASS).setItems(files, files, files, types).build();
    }

    @Test
    public void serializedPlaylistReadsBackEqualWithTimestampAndId() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The shell gets its id from the builder; saved reuses that id and activity class so it
        // can be compared with a second shell built the same way.
        Playlist shell = new Playlist.Builder(context).setFolder("Audio44597/f").setActivityClassName(CLASS).build();
        Playlist saved = new Playlist.Builder(shell.getPlaylistId(), shell.getActivityClassName()).setFolder("Audio44597/f")
                .setRepeatMode(Playlist.RepeatMode.ONE_TRACK)
                .setItems(new String[]{"a.mp3", "http://h/b"}, new String[]{"A", null}, new String[]{"dA", "dB"},
                        new String[]{"asset", "Shoutcast"}).build();
        // Track 1 is current, so after reading back, getCurrentItem must be that second, streamed
        // item, showing the current track and its type survive the file.
        saved.setCurrentTrack(1);

        long before = System.currentTimeMillis();
        new Playlist.Serializer(saved).writeToFile(context, "Audio44597_playlist.json");
        Playlist.Serializer reader = new Playlist.Serializer();
        reader.readFromFile(context, "Audio44597_playlist.json");

        assertFalse(reader.isError());
        assertTrue(reader.getTimestamp() >= before && reader.getTimestamp() <= System.currentTimeMillis());
        Playlist loaded = reader.createPlaylist(context);
        assertTrue(loaded.equalsIgnorePlayerState(saved));
        assertTrue(loaded.getCurrentItem().isShoutcast());
        // A shell built again from the same folder and class has the same ids as the loaded
        // playlist, so ids can be rebuilt from those settings.
        Playlist newShell = new Playlist.Builder(context).setFolder("Audio44597/f").setActivityClassName(CLASS).build();
        assertTrue(newShell.hasSameIds(loaded));
        // A file that does not exist must make readFromFile throw FileNotFoundException.
        try {
            new Playlist.Serializer().readFromFile(context, "absent.json");
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void trackAdvanceFollowsRepeatAndShuffleModes() {
        Playlist p = playlist(3);
        p.setCurrentTrack(2);
        assertFalse(p.onTrackFinished());                   // OFF: the end stops
        assertEquals(-1, p.getCurrentTrack());
        p.advanceToNextTrack(Playlist.AdvanceType.MANUAL);  // from none to the first
        assertEquals(0, p.getCurrentTrack());
        p.goToPreviousTrack();                              // manual steps wrap
        assertEquals(2, p.getCurrentTrack());

        // ONE_TRACK keeps track 2 when it finishes; ALL_TRACKS wraps from the last track, 2, to 0.
        p.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        assertTrue(p.onTrackFinished());
        assertEquals(2, p.getCurrentTrack());
        p.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        assertTrue(p.onTrackFinished());
        assertEquals(0, p.getCurrentTrack());

        // copySequence succeeds between two 20-track shuffled playlists and fails for the 3-track
        // one; after it, both step through the same order.
        Playlist big = playlist(20);
        big.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        big.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        Playlist copy = playlist(20);
        copy.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        assertTrue(copy.copySequence(big));
        assertFalse(copy.copySequence(p));
        big.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        copy.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
        Set<Integer> seen = new HashSet<>();
        StringBuilder order = new StringBuilder();
        // Both must give the same track at every step and visit all 20 indexes once; a shuffled
        // order starting 0,1,2,3,4,5 has odds of 1 in 20·19·18·17·16·15 = 27,907,200.
        for (int i = 0; i < 20; i++) {
            seen.add(big.getCurrentTrack());
            order.append(big.getCurrentTrack()).append(',');
            assertEquals(big.getCurrentTrack(), copy.getCurrentTrack());
            assertTrue(big.onTrackFinished());
            assertEquals(i < 19, copy.onTrackFinished());   // copy repeats OFF: stops after the 20th
        }
        assertEquals(20, seen.size());
        assertFalse(order.toString().startsWith("0,1,2,3,4,5,"));

        // In MANUAL playback a finished track does not advance, and null titles, descriptions and
        // types are accepted.
        Playlist manual = new Playlist.Builder("id", CLASS).setPlaybackMode(Playlist.PlaybackMode.MANUAL)
                .setItems(new String[]{"a", "b"}, null, null, null).build();
        manual.setCurrentTrack(0);
        assertFalse(manual.onTrackFinished());
        assertEquals(0, manual.getCurrentTrack());
    }

    @Test
    public void remotePlaylistEntryExpandsIntoItsTracks() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/list", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Relative a.mp3 must resolve against the list's url and the absolute url stays as
                // it is; the EXTINF titles replace the entry's own.
                byte[] body = "#EXTM3U\n#EXTINF:5,First\na.mp3\n#EXTINF:6,Second\nhttp://other.example/b.mp3\n".getBytes("UTF-8");
                exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
            Playlist.Builder builder = new Playlist.Builder("id", CLASS);
            // A new builder is pending; after build() it must no longer be running, so the
            // download has finished by the time build returns.
            assertTrue(builder.isPending());
            Playlist p = builder.setItems(new String[]{"local.mp3", base + "list"}, new String[]{"Local", "Radio"},
                    new String[]{"d1", "d2"}, new String[]{"asset", "playlist"}).build();

            assertFalse(builder.isRunning());
            // The remote entry becomes two items after the local one, size 3; they keep its
            // description d2 but take their titles from the m3u.
            assertEquals(3, p.size());
            assertTrue(p.getItem(0).isAsset());
            assertEquals(base + "a.mp3", p.getFile(1));
            assertEquals("First", p.getItem(1).getTitle());
            assertEquals("d2", p.getItem(1).getDescription());
            assertTrue(p.getItem(1).isStreaming());
            assertEquals("http://other.example/b.mp3", p.getFile(2));
            assertEquals("Second", p.getItem(2).getTitle());
        } finally {
            server.stop(0);
        }
    }
}
