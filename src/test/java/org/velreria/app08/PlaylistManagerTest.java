/*
 * Runs each of the nineteen screen playlist managers, one test instance per screen number, through
 * save, load, cancel and expand requests, and checks the broadcasts and status each request
 * leaves. Every request gets a new service from Robolectric, started with one command, and end()
 * drains the worker and then the main looper so that broadcasts sent through LocalBroadcastManager
 * reach the recording receiver. The manager's static members, such as the prefix getter, the
 * playlist holder and the status checks, are reached by reflection through call(). A playlist set
 * by one step is therefore what the next request works on. Two tests hold the worker in
 * mid-request, one with a named pipe and one with a local HTTP server gated by two semaphores, so
 * they can observe the loading and expanding states and send a cancel while those states last.
 */
package org.velreria.app08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

/**
 * The 19 playlist managers driven as their screens drive them: the screens' intents, one new
 * service instance per request run as the system runs an IntentService, the broadcasts received
 * through LocalBroadcastManager. (The screens' own receivers need a bound AudioService, so a
 * recording receiver stands in for them.)
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Unlike prefix, extra names carry no screen number, so the same keys are read for all
     * nineteen managers, e.g. EXTRA + "FILENAME".
     */
    private static final String EXTRA = "org.velreria.app08.PlaylistManager.extra.";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, passed as the maximum age to getLoadIntent so a file
     * saved moments earlier counts as fresh; the stale check passes 10 ms instead.
     */
    private static final long ONE_DAY = 86400000L;

    /**
     * Each parameter array holds one string, so {0} is the screen number and a test reads e.g.
     * Audio44410.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> screens = new ArrayList<>();
        // Each number must match a class named Audio<n>_PlaylistManager, or setUp fails in
        // Class.forName.
        for (String n : new String[]{"44410", "44450", "44451", "44452", "44453", "44480", "44487", "44593", "44594", "44595",
                "44596", "44597", "44598", "44600", "44645", "44646", "44648", "44849", "44850"}) {
            screens.add(new Object[]{n});
        }
        return screens;
    }

    private final String n;
    private final String prefix;
    private final String file;
    /**
     * Set in setUp from the screen number; call() invokes its static methods with a null receiver.
     */
    private Class<? extends Service> manager;
    private Application app;
    /**
     * Filled by recorder in delivery order, so received.get(0) is the first broadcast of the
     * latest request.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Every started controller, destroyed in tearDown so no manager outlives its test.
     */
    private final List<ServiceController<? extends Service>> controllers = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private HttpServer server;
    /**
     * arrived counts requests that reached the HTTP handler; proceed holds back the handler's
     * reply, giving the test time to check the expanding state or send a cancel before the m3u
     * arrives.
     */
    private final Semaphore arrived = new Semaphore(0);
    private final Semaphore proceed = new Semaphore(0);

    /**
     * For 44410, actions read org.velreria.app08.Audio44410.PlaylistManager.action.SAVE and the
     * playlist is saved to the private file Audio44410_playlist.json.
     */
    public PlaylistManagerTest(String n) {
        this.n = n;
        prefix = "org.velreria.app08.Audio" + n + ".PlaylistManager.";
        file = "Audio" + n + "_playlist.json";
    }

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        manager = Class.forName("org.velreria.app08.Audio" + n + "_PlaylistManager").asSubclass(Service.class);
        // Every intent and filter below is derived from prefix, so it must equal the manager's own
        // prefix.
        assertEquals(prefix, call("getPlaylistManagerPrefix"));
        IntentFilter filter = new IntentFilter();
        // Listens for all five broadcasts of this screen's manager only; other managers send the
        // same suffixes under a different prefix.
        for (String b : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_SAVED", "PLAYLIST_EXPANDED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + b);
        }
        // An intent matches a filter only if the filter lists every category the intent carries,
        // so broadcasts that carry the default category still reach recorder.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        // Lets a handler waiting in tryAcquire return at once instead of after its 10-second
        // timeout; 100 permits exceed the requests any test makes.
        proceed.release(100);
        if (server != null) {
            server.stop(0);
        }
        for (ServiceController<? extends Service> controller : controllers) {
            controller.destroy();
        }
    }

    /**
     * Takes the first declared method with the given name and argument count and invokes it with a
     * null receiver, so only static methods work and overloads are told apart by count alone. A
     * lone null argument must be cast to Object, as in the setPlaylist calls, so it is passed as
     * one argument rather than as a null varargs array.
     */
    private Object call(String name, Object... args) throws Exception {
        for (Method method : manager.getDeclaredMethods()) {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length) {
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Resource id of the screen's track array of the given kind, e.g. Audio44410_track_files;
     * getIdentifier returns 0 when no such array exists.
     */
    private int array(String kind) {
        return app.getResources().getIdentifier("Audio" + n + "_track_" + kind, "array", app.getPackageName());
    }

    private Intent intent(String action) {
        // An explicit intent to the manager class, and every request names file, so SAVE, EXPAND
        // and loads all act on the same playlist file.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", file);
    }

    /** The EXPAND request of the screen's expandRemotePlaylistItems, with its shell playlist handed over. */
    private Intent expandIntent(Playlist shell) throws Exception {
        // The intent holds only resource ids and a flag, so the shell reaches the manager through
        // its static playlist, set before the request is built.
        call("setPlaylist", shell);
        return intent("EXPAND").putExtra(EXTRA + "FILES_RES_ID", array("files")).putExtra(EXTRA + "TITLES_RES_ID", array("titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array("descriptions")).putExtra(EXTRA + "TRACK_TYPES_RES_ID", array("types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    private Playlist.Builder builder() {
        // Settings every test playlist shares; built without items it is the shell an expand
        // fills, and the expand test checks that folder and repeat mode survive.
        return new Playlist.Builder(app).setFolder("Audio" + n + "/playlist_360840_57219_" + n)
                .setPlaybackMode(Playlist.PlaybackMode.AUTOMATIC).setPlaylistMode(Playlist.PlaylistMode.SHUFFLE)
                .setRepeatMode(Playlist.RepeatMode.ALL_TRACKS).setActivityClassName("org.velreria.app08.Audio" + n);
    }

    /** Starts a new manager on the intent; given resources stand in for the app's (the screen's arrays). */
    private ServiceController<? extends Service> begin(final Resources resources, Intent intent) {
        // Cleared here so that what end() reads belongs to this request only.
        received.clear();
        // create() runs onCreate, which for an IntentService makes the worker looper that end()
        // later drains.
        ServiceController<? extends Service> controller = Robolectric.buildService(manager, intent).create();
        if (resources != null) {
            // Swaps the service's base context after onCreate but before startCommand, so the
            // worker already sees the given resources when it reads the screen's arrays; mBase is
            // ContextWrapper's private field.
            ReflectionHelpers.setField(controller.get(), "mBase", new ContextWrapper(controller.get().getBaseContext()) {
                @Override
                public Resources getResources() {
                    return resources;
                }
            });
        }
        // Posts the intent to the worker with start id 1; a later cancel to the same instance uses
        // id 2.
        controllers.add(controller.startCommand(0, 1));
        return controller;
    }

    /** Waits for the worker thread, delivers the broadcasts and returns their names. */
    private List<String> end(ServiceController<? extends Service> controller) {
        // The order matters: the worker must run the request and send its broadcasts before the
        // main looper is idled, since LocalBroadcastManager delivers there.
        shadowOf((Looper) ReflectionHelpers.getField(controller.get(), "mServiceLooper")).idle();
        shadowOf(Looper.getMainLooper()).idle();
        List<String> names = new ArrayList<>();
        for (Intent intent : received) {
            // Strips the prefix and "broadcast.", so
            // ...Audio44410.PlaylistManager.broadcast.PLAYLIST_SAVED becomes PLAYLIST_SAVED.
            names.add(intent.getAction().substring((prefix + "broadcast.").length()));
        }
        return names;
    }

    private List<String> run(Intent intent) {
        return end(begin(null, intent));
    }

    private PlaylistManagerStatus status() throws Exception {
        // The status checks take the application context rather than a service instance, so they
        // can be asked between requests and while a worker is still running.
        return (PlaylistManagerStatus) call("getStatus", app);
    }

    private boolean is(String what) throws Exception {
        // e.g. is("Loading") calls the static isLoading(app).
        return (Boolean) call("is" + what, app);
    }

    private static List<String> list(String... names) {
        return Arrays.asList(names);
    }

    private Playlist savedPlaylist() throws Exception {
        // Track 1 is made current before saving; the save must yield exactly one PLAYLIST_SAVED,
        // and the written file is what the load tests read back.
        Playlist playlist = builder().setItems(app, array("files"), array("titles"), array("descriptions"), array("types")).build();
        playlist.setCurrentTrack(1);
        call("setPlaylist", playlist);
        assertEquals(list("PLAYLIST_SAVED"), run(intent("SAVE")));
        return playlist;
    }

    @Test
    public void saveWritesThePlaylistWithItsTimeAndAFreshLoadHandsItToAudioService() throws Exception {
        // The stored timestamp must fall between before and after, so it is taken during the save
        // itself.
        long before = System.currentTimeMillis();
        Playlist playlist = savedPlaylist();
        long after = System.currentTimeMillis();
        assertEquals(file, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistManagerStatus.SAVED, status());
        Playlist.Serializer serializer = new Playlist.Serializer();
        serializer.readFromFile(app, file);
        assertTrue(serializer.getTimestamp() >= before && serializer.getTimestamp() <= after);
        assertTrue(serializer.createPlaylist(app).equalsIgnorePlayerState(playlist));

        // With the manager's playlist cleared, getPlaylist afterwards can only return what the
        // load read from the file.
        call("setPlaylist", (Object) null);
        assertEquals(list("PLAYLIST_LOADED"), run((Intent) call("getLoadIntent", app, file, ONE_DAY)));
        Playlist loaded = (Playlist) call("getPlaylist");
        assertNotSame(playlist, loaded);
        assertTrue(loaded.equalsIgnorePlayerState(playlist));
        assertEquals(loaded.getPlaylistId(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The load is expected to register the playlist with AudioService under its id, the very
        // object the manager holds.
        assertSame(loaded, AudioService.getLoadedPlaylist(playlist.getPlaylistId()));
        assertEquals(PlaylistManagerStatus.FRESH, status());
    }

    @Test
    public void anOlderFileIsStaleAMissingOneNotFoundAndABrokenOneAnError() throws Exception {
        savedPlaylist();
        // Sleeping 30 ms makes the file older than the 10 ms maximum age passed next, so a valid
        // file is reported STALE.
        Thread.sleep(30);
        assertEquals(list("PLAYLIST_NOT_LOADED"), run((Intent) call("getLoadIntent", app, file, 10L)));
        assertEquals("STALE", received.get(0).getStringExtra(EXTRA + "STATUS"));

        // With the file gone the load reports NOT_FOUND, and status() shows that result is kept.
        assertTrue(app.deleteFile(file));
        assertEquals(list("PLAYLIST_NOT_LOADED"), run((Intent) call("getLoadIntent", app, file, ONE_DAY)));
        assertEquals("NOT_FOUND", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.NOT_FOUND, status());

        // Text that is not a playlist must end in ERROR_LOADING, and isLoading must be false
        // afterwards, so a failed load leaves no loading state behind.
        OutputStream broken = app.openFileOutput(file, Context.MODE_PRIVATE);
        broken.write("not a playlist".getBytes("UTF-8"));
        broken.close();
        assertEquals(list("PLAYLIST_NOT_LOADED"), run((Intent) call("getLoadIntent", app, file, ONE_DAY)));
        assertEquals("ERROR_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertFalse(is("Loading"));
    }

    @Test
    public void theStatusReadsLoadingWhileALoadRunsAndCancelEndsIt() throws Exception {
        savedPlaylist();
        // The saved file is replaced by a named pipe of the same name; reading it blocks until the
        // test writes, holding the load open.
        final File fifo = app.getFileStreamPath(file);
        // The saved bytes are kept so the pipe can later deliver a valid playlist; the load then
        // ends in an error only because of the cancel.
        byte[] saved = Files.readAllBytes(fifo.toPath());
        assertTrue(fifo.delete());
        // Needs the mkfifo command on the host running the tests.
        assertEquals(0, new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor());
        ServiceController<? extends Service> controller = begin(null, (Intent) call("getLoadIntent", app, file, ONE_DAY));
        // Opening the pipe's writing end returns once the worker has opened it for reading; the
        // worker then waits for the saved playlist that the test writes into it.
        FutureTask<FileOutputStream> opening = new FutureTask<>(new Callable<FileOutputStream>() {
            @Override
            public FileOutputStream call() throws IOException {
                return new FileOutputStream(fifo);
            }
        });
        new Thread(opening).start();
        // Returns only once the worker has opened the pipe for reading, so the states checked next
        // belong to a running load; the 10-second limit fails the test instead of waiting forever.
        FileOutputStream pipe = opening.get(10, TimeUnit.SECONDS);
        assertTrue(is("Loading") && is("LoadingOrExpanding"));
        assertFalse(is("Expanding") || is("Saving") || is("SavingOrExpanding"));

        // Sent straight to the same instance with start id 2 while its worker is still blocked,
        // since the cancel has to reach the running manager.
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        // Writing and closing the pipe lets the blocked read finish; the manager must then report
        // ERROR with CANCELLED_LOADING rather than PLAYLIST_LOADED.
        pipe.write(saved);
        pipe.close();
        assertEquals(list("ERROR"), end(controller));
        assertEquals("CANCELLED_LOADING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistManagerStatus.CANCELLED_LOADING, status());
    }

    @Test
    public void expandBuildsThePlaylistFromTheScreensArraysHandsItToAudioServiceAndSavesIt() throws Exception {
        Playlist shell = builder().build();
        // The shell is registered with AudioService first; after expanding, that id must map to
        // the expanded playlist instead.
        AudioService.putLoadedPlaylist(shell);
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), run(expandIntent(shell)));
        assertEquals(shell.getPlaylistId(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist expanded = (Playlist) call("getPlaylist");
        // The expanded playlist keeps the shell's ids, which is why the broadcast names the
        // shell's id.
        assertTrue(expanded.hasSameIds(shell));
        assertSame(expanded, AudioService.getLoadedPlaylist(shell.getPlaylistId()));
        assertEquals(shell.getFolder(), expanded.getFolder());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, expanded.getRepeatMode());
        String[] files = app.getResources().getStringArray(array("files"));
        String[] titles = app.getResources().getStringArray(array("titles"));
        String[] descriptions = app.getResources().getStringArray(array("descriptions"));
        assertEquals(files.length, expanded.size());
        for (int i = 0; i < files.length; i++) {
            AudioItem item = expanded.getItem(i);
            // Each item matches the arrays at its index, and every track type reads ASSET for the
            // shipped arrays.
            assertEquals(files[i] + "|" + titles[i] + "|" + descriptions[i] + "|ASSET",
                    item.getFile() + "|" + item.getTitle() + "|" + item.getDescription() + "|" + item.getTrackType());
        }
        assertEquals(PlaylistManagerStatus.SAVED, status());
        // Reloading the file gives back the expanded playlist, which shows SAVE_AFTER_EXPANDING
        // wrote it.
        assertEquals(list("PLAYLIST_LOADED"), run((Intent) call("getLoadIntent", app, file, ONE_DAY)));
        assertTrue(expanded.equalsIgnorePlayerState((Playlist) call("getPlaylist")));
    }

    @Test
    public void aSaveWithNoPlaylistEndsInErrorSaving() throws Exception {
        // With no playlist to save, the request must broadcast ERROR with ERROR_SAVING, still name
        // the file, and create no file.
        call("setPlaylist", (Object) null);
        assertEquals(list("ERROR"), run(intent("SAVE")));
        assertEquals("ERROR_SAVING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(file, received.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(PlaylistManagerStatus.ERROR_SAVING, status());
        assertFalse(app.getFileStreamPath(file).exists());
    }

    /**
     * The shipped arrays hold no remote entry: the manager reads the screen's arrays through
     * resources whose first entry is a `playlist` pointing at an m3u served on 127.0.0.1.
     */
    @Test
    public void remoteEntriesAreExpandedAndACancelEndsTheExpansion() throws Exception {
        // Port 0 lets the system choose a free port, read back from getAddress when the url is
        // built.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Released before waiting, so the test knows the worker is inside the download
                // when it checks states or cancels.
                arrived.release();
                try {
                    // The result is ignored: after 10 seconds the reply goes out anyway, so a
                    // missing release slows the test rather than stalling it.
                    proceed.tryAcquire(10, TimeUnit.SECONDS);
                    // Two entries: a relative one.mp3 with a title, to be resolved against the
                    // list's url, and an absolute url on port 1.
                    byte[] m3u = "#EXTM3U\n#EXTINF:-1,Remote one\none.mp3\nhttp://127.0.0.1:1/two.mp3\n".getBytes("UTF-8");
                    exchange.getResponseHeaders().set("Content-Type", "audio/x-mpegurl");
                    exchange.sendResponseHeaders(200, m3u.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(m3u);
                    out.close();
                } catch (InterruptedException | IOException e) {
                    // On an interrupt or a write failure the exchange is closed without a complete
                    // reply.
                    exchange.close();
                }
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/list.m3u";
        final Resources real = app.getResources();
        // Same assets, metrics and configuration as the app's resources; only the files and types
        // arrays change, their first entry becoming the m3u url and the type playlist, while
        // titles and descriptions come back as shipped.
        final Resources remote = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String[] getStringArray(int id) {
                // Works on a copy of the entries.
                String[] entries = real.getStringArray(id).clone();
                if (id == array("files") || id == array("types")) {
                    entries[0] = id == array("files") ? url : "playlist";
                }
                return entries;
            }
        };
        Playlist shell = builder().build();

        ServiceController<? extends Service> controller = begin(remote, expandIntent(shell));
        // While the reply is held back the manager must report expanding and both combined checks,
        // but neither loading nor saving.
        assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
        assertTrue(is("Expanding") && is("LoadingOrExpanding") && is("SavingOrExpanding"));
        assertFalse(is("Loading") || is("Saving"));
        proceed.release();
        assertEquals(list("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), end(controller));
        Playlist expanded = (Playlist) call("getPlaylist");
        String[] files = real.getStringArray(array("files"));
        // The one remote entry becomes two tracks, so e.g. 5 shipped files give 6 items, and index
        // 2 then holds shipped file 1.
        assertEquals(files.length + 1, expanded.size());
        // one.mp3 resolves to the list's address with list.m3u replaced, takes its title from the
        // EXTINF line, and has type URI.
        assertEquals(url.replace("list.m3u", "one.mp3") + "|Remote one|URI", expanded.getFile(0) + "|" + expanded.getItem(0).getTitle()
                + "|" + expanded.getItem(0).getTrackType());
        assertEquals("http://127.0.0.1:1/two.mp3", expanded.getFile(1));
        assertTrue(expanded.getItem(1).isStreaming());
        assertEquals(files[1], expanded.getFile(2));

        // This expansion is cancelled while the reply is still held back; the ERROR must carry
        // CANCELLED_EXPANDING and the shell's id.
        controller = begin(remote, expandIntent(shell));
        assertTrue(arrived.tryAcquire(10, TimeUnit.SECONDS));
        controller.get().onStartCommand(new Intent(prefix + "action.CANCEL", null, app, manager), 0, 2);
        proceed.release();
        assertEquals(list("ERROR"), end(controller));
        assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(shell.getPlaylistId(), received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());

        // A cancel that arrives before the expansion starts is reported once.
        controller = begin(null, new Intent(prefix + "action.CANCEL", null, app, manager));
        // The cancel is the first command and the expand the second, both on one instance.
        controller.get().onStartCommand(expandIntent(shell), 0, 2);
        assertEquals(list("ERROR"), end(controller));
        assertEquals(PlaylistManagerStatus.CANCELLED_EXPANDING, status());
    }
}
