/*
 * Drives each of the 19 audio screens through its UI with Robolectric: opening it from the start
 * screen, opening it while another screen plays, and turning shuffle on while its own playlist is
 * still loading. Before each test every media source reports a 60-second length, and binding to
 * AudioService returns the binder of one service instance the test keeps, so screens and asserts
 * share its state. deliverStartedServices forwards started AudioService intents to that instance
 * and returns the playlist manager's intent. One test then runs that intent through onHandleIntent
 * directly.
 */
package org.velreria.app08;

import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The 19 audio screens, each run as the device would, bound to a real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Order matters: index i is also the position of the screen's tile on the start screen, and
     * index + 1 picks the next screen, wrapping from the last to the first.
     */
    private static final int[] SCREENS = {44410, 44450, 44451, 44452, 44453, 44480, 44487, 44593, 44594, 44595,
            44596, 44597, 44598, 44600, 44645, 44646, 44648, 44849, 44850};

    /**
     * {1,number,#} formats the number without grouping, so names read Audio44410 rather than
     * Audio44,410.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{1,number,#}")
    public static Collection<Object[]> screens() {
        List<Object[]> result = new ArrayList<>();
        for (int i = 0; i < SCREENS.length; i++) {
            result.add(new Object[] {i, SCREENS[i]});
        }
        return result;
    }

    private final int index;
    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;

    public ScreensTest(int index, int number) {
        this.index = index;
        this.number = number;
    }

    @Before
    public void bindScreensToARealAudioService() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                // 60,000 ms duration and no preparation delay for every source.
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Any bind to AudioService gets this instance's binder, so screens and test see the same
        // service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    @Test
    public void tileOpensTheScreenWithItsTitleAndTracks() throws Exception {
        // The tile clicked is the row at this screen's index, and the screen opened is taken from
        // the started intent rather than assumed.
        Activity000 start = Robolectric.buildActivity(Activity000.class).setup().get();
        row((RecyclerView) start.findViewById(R.id.recycler), index).performClick();
        Intent intent = shadowOf(start).getNextStartedActivity();
        Class<? extends AppCompatActivity> opened = Class.forName(intent.getComponent().getClassName()).asSubclass(AppCompatActivity.class);
        AppCompatActivity screen = Robolectric.buildActivity(opened, intent).setup().get();
        ShadowLooper.idleMainLooper();

        // The action bar title must equal e.g. Audio44410_activity_title, and the rows must show
        // the track titles in array order.
        assertEquals(app.getString(res("string", "_activity_title")), screen.getSupportActionBar().getTitle().toString());
        String[] titles = app.getResources().getStringArray(res("array", "_track_titles"));
        RecyclerView list = screen.findViewById(R.id.recycler);
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            shown.add(((TextView) row(list, i).findViewById(R.id.row_title)).getText().toString());
        }
        assertEquals(Arrays.asList(titles), shown);
    }

    /** Another screen's playlist is playing; this screen's list, once its manager delivers it, stops nothing. */
    @Test
    public void openingTheScreenKeepsAnotherScreensPlaylistPlaying() throws Exception {
        // The neighbouring screen, so the playing playlist is never this screen's own.
        ActivityController<?> other = Robolectric.buildActivity(screenClass(SCREENS[(index + 1) % SCREENS.length])).setup();
        ShadowLooper.idleMainLooper();
        // Clicking the first row asks AudioService to play; the delivered intents make the kept
        // service start.
        row((RecyclerView) other.get().findViewById(R.id.recycler), 0).performClick();
        deliverStartedServices();
        Playlist playing = service.getPlaylist();
        assertTrue(service.isPlaying());
        // The other screen leaves the foreground while the service keeps playing.
        other.pause().stop();

        AppCompatActivity screen = Robolectric.buildActivity(screenClass(number)).setup().get();
        ShadowLooper.idleMainLooper();
        // The screen's list arrives from its playlist manager: the expand path a remote playlist takes on opening.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The manager's intent is the last started intent not meant for AudioService.
        Intent expand = deliverStartedServices();
        // Runs onHandleIntent on the test thread through reflection, as it is protected, so the
        // expand has finished before the asserts.
        IntentService manager = Robolectric.buildService(Class.forName(expand.getComponent().getClassName()).asSubclass(IntentService.class), expand).create().get();
        Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(manager, expand);
        ShadowLooper.idleMainLooper();

        assertTrue(service.isPlaying());
        // The service must still play the other screen's playlist, compared by ids.
        assertTrue(playing.hasSameIds(service.getPlaylist()));
    }

    /** With the service holding a playlist and the screen none yet, shuffle on reshuffles the service's list. */
    @Test
    public void shuffleOnWithoutOwnPlaylistShufflesTheServicesPlaylist() throws Exception {
        // Twenty tracks make it unlikely that a reshuffle leaves the same order.
        String[] files = new String[20];
        String[] types = new String[20];
        for (int i = 0; i < files.length; i++) {
            files[i] = "track" + i + ".mp3";
            types[i] = "asset";
        }
        // Its id and activity class are not any screen's, so it is not this screen's own playlist.
        Playlist playlist = new Playlist.Builder("other", "org.velreria.app08.Other").setItems(files, files, null, types).build();
        service.setPlaylist(playlist);
        // The screen's playlist manager is still loading, so the screen has no playlist of its own.
        app.getSharedPreferences("org.velreria.app08.Audio" + number + ".PlaylistManager", Context.MODE_PRIVATE)
                .edit().putString("STATUS", PlaylistManagerStatus.LOADING.name()).commit();
        AppCompatActivity screen = Robolectric.buildActivity(screenClass(number)).setup().get();
        ShadowLooper.idleMainLooper();
        // Taken after the screen is up, so a change can come only from the menu click.
        List<Integer> before = order(playlist);

        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);

        // The mode change and the new order must show on the service's playlist object itself.
        assertEquals(Playlist.PlaylistMode.SHUFFLE, playlist.getPlaylistMode());
        assertNotEquals(before, order(playlist));
    }

    /** The shuffled play order, walked with advanceToNextTrack; the playlist's state is left as it was. */
    private static List<Integer> order(Playlist playlist) {
        Playlist.PlaylistMode mode = playlist.getPlaylistMode();
        int current = playlist.getCurrentTrack();
        // Starting from -1, no track, makes the first MANUAL advance give the first track of the
        // order.
        playlist.setPlaylistMode(Playlist.PlaylistMode.SHUFFLE);
        playlist.setCurrentTrack(-1);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++) {
            playlist.advanceToNextTrack(Playlist.AdvanceType.MANUAL);
            order.add(playlist.getCurrentTrack());
        }
        playlist.setPlaylistMode(mode);
        playlist.setCurrentTrack(current);
        return order;
    }

    /** Hands the started AudioService intents to the service, as the device would; returns the last other one. */
    private Intent deliverStartedServices() {
        Intent other = null;
        // Loops until the queue is empty; AudioService intents go to the kept instance with start
        // id 1, and of the others only the last is kept.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                other = intent;
            }
        }
        // Runs whatever the service posted to the main looper.
        ShadowLooper.idleMainLooper();
        return other;
    }

    private static Class<? extends AppCompatActivity> screenClass(int number) throws ClassNotFoundException {
        return Class.forName("org.velreria.app08.Audio" + number).asSubclass(AppCompatActivity.class);
    }

    /**
     * e.g. type "string" and suffix "_activity_title" give the id of Audio44410_activity_title.
     */
    private int res(String type, String suffix) {
        return app.getResources().getIdentifier("Audio" + number + suffix, type, app.getPackageName());
    }

    /**
     * A RecyclerView holds views only for rows on screen, so the row is scrolled into view and
     * laid out before its holder is looked up.
     */
    private static android.view.View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
