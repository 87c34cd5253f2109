/*
 * Runs every Audio screen activity, loaded by name from its number, against one AudioService built
 * per test, and checks playback, the music controls, the options and context menus, reopening from
 * the notification, and setting a track as the notification sound. Robolectric only records
 * startService calls, so pump hands each recorded AudioService intent to onStartCommand. Binding
 * is wired to the same service instance, so the screen and the test see one player. Resource
 * arrays and the asset folder are looked up by the screen number, so each screen needs its own
 * Audio<n>_track_titles, _track_files and _track_descriptions arrays.
 */
package org.velreria.app08;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.graphics.ColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Executor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Playing from each of the 19 audio screens, bound to a real AudioService. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaybackScreensTest {
    /**
     * Each number names an activity class Audio<n> and its resource arrays and assets.
     */
    private static final int[] SCREENS = {44410, 44450, 44451, 44452, 44453, 44480, 44487, 44593, 44594, 44595,
            44596, 44597, 44598, 44600, 44645, 44646, 44648, 44849, 44850};

    /**
     * The name pattern puts the number in the test name, so the first run reads as Audio44410.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Audio{0}")
    public static Collection<Object[]> screens() {
        List<Object[]> result = new ArrayList<>();
        for (int number : SCREENS) {
            result.add(new Object[] {number});
        }
        return result;
    }

    private final int number;
    private final Application app = RuntimeEnvironment.getApplication();
    private AudioService service;
    /**
     * Grows by one for each intent delivered in pump, giving onStartCommand ids 1, 2, 3 and so on.
     */
    private int startId;

    public PlaybackScreensTest(int number) {
        this.number = number;
    }

    @Before
    public void bindToARealAudioService() {
        // Every data source reports 60000 ms and no preparation delay, so any track prepares at
        // once and its total reads "1:00".
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(60000, 0);
            }
        });
        service = Robolectric.buildService(AudioService.class).create().get();
        // Binding to AudioService from any screen returns this instance's binder, so the test
        // inspects the very service the screen drives.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    }

    /** The tapped row plays through AudioService; title, playing state, position and row mark follow. */
    @Test
    public void tappingATrackPlaysItAndTheControlsFollow() {
        Activity screen = open(number, null).get();
        tap(screen, 1);

        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentTrack());
        assertShowsPlaying(screen, 1);
        // After 2100 ms the position is at least 2000 ms, which the screen shows as "0:02",
        // rounding down.
        idle(2100);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        assertEquals(60000, bar.getMax());
        assertTrue(bar.getProgress() >= 2000);
        assertEquals("0:02", text(screen, R.id.time_current));
        assertEquals("1:00", text(screen, R.id.time_total));
        // Only the current row shows the mark; row 0 is not playing.
        assertEquals(View.GONE, row(screen, 0).findViewById(R.id.row_state).getVisibility());
    }

    /** Play, pause, next, prev, seek, stop; shuffle and repeat indicators. */
    @Test
    public void musicControlsDriveTheServiceAndIndicatorsShowTheModes() {
        Activity screen = open(number, null).get();
        tap(screen, 0);
        click(screen, R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, R.id.play);
        assertTrue(service.isPlaying());
        click(screen, R.id.next);
        assertShowsPlaying(screen, 1);
        click(screen, R.id.prev);
        assertShowsPlaying(screen, 0);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // Calls the listener directly with fromUser true, as if the user had dragged the bar to
        // 30000 ms; the idle lets the seek land before position and "0:30" are checked.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        idle(0);
        assertTrue(service.getCurrentPosition() >= 30000);
        assertEquals("0:30", text(screen, R.id.time_current));
        // Stop is an options menu item, not a button; pump then delivers the intent it starts.
        shadowOf(screen).clickMenuItem(R.id.stop);
        pump();
        assertTrue(service.isStopped());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());

        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The prev button's color filter serves as the enabled tint: an indicator that is off must
        // differ from it and one that is on must match it.
        ImageView enabled = screen.findViewById(R.id.prev);
        assertNotEquals(enabled.getColorFilter(), shuffle.getColorFilter());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(enabled.getColorFilter(), shuffle.getColorFilter());
        click(screen, R.id.indicator_shuffle);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        assertNotEquals(enabled.getColorFilter(), shuffle.getColorFilter());
        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, OFF; ONE_TRACK is shown by a different
        // drawable, ALL_TRACKS by the enabled tint.
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(enabled.getColorFilter(), repeat.getColorFilter());
        click(screen, R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertNotEquals(enabled.getColorFilter(), repeat.getColorFilter());
    }

    /** With another screen's playlist playing, prev/next move only this list's current track (from none: last/first). */
    @Test
    public void prevAndNextLeaveAnotherScreensPlaybackAlone() {
        assertEquals(1, trackPlayedAfterPressingWhileAnotherScreenPlays(R.id.prev));
        assertEquals(0, trackPlayedAfterPressingWhileAnotherScreenPlays(R.id.next));
    }

    /** Presses the control while another screen's list plays, checks that list plays on, then presses play here. */
    private int trackPlayedAfterPressingWhileAnotherScreenPlays(int control) {
        // The other screen is the first in SCREENS, or the second when this run is the first, so
        // the two lists always differ.
        ActivityController<? extends Activity> other = open(SCREENS[number == SCREENS[0] ? 1 : 0], null);
        tap(other.get(), 0);
        // Destroying the other screen leaves its list playing in the service.
        other.pause().stop().destroy();
        Playlist playing = service.getPlaylist();

        ActivityController<? extends Activity> controller = open(number, null);
        Activity screen = controller.get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(screen, control);
        assertTrue(service.isPlaying());
        // The other list still plays its track 0 and assertSame shows its playlist was not
        // replaced, so prev or next here moved only this screen's own current track.
        assertEquals(0, service.getCurrentTrack());
        assertSame(playing, service.getPlaylist());

        // Play now switches the service to this list, starting at the track the control moved to.
        click(screen, R.id.play);
        int played = service.getCurrentTrack();
        assertShowsPlaying(screen, played);
        controller.pause().stop().destroy();
        return played;
    }

    /** Shuffle, repeat (kept over a restart), go to current track, share; no refresh for fixed lists. */
    @Test
    public void optionsMenuSetsModesThatSurviveARestartAndShares() {
        ActivityController<? extends Activity> controller = open(number, null);
        Activity screen = controller.get();
        tap(screen, 1);
        assertChecked(screen, R.id.shuffle_mode_off, R.id.repeat_mode_off);
        // A null item means the screen removed or never added refresh.
        assertNull(preparedMenu(screen).findItem(R.id.refresh));
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_single);
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_off);
        assertEquals(Playlist.PlaylistMode.SEQUENTIAL, service.getPlaylistMode());
        shadowOf(screen).clickMenuItem(R.id.shuffle_mode_on);
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        assertEquals(Playlist.PlaylistMode.SHUFFLE, service.getPlaylistMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertChecked(screen, R.id.shuffle_mode_on, R.id.repeat_mode_all);

        // In music mode the code jumps to the current track only for podcasts: it says there is none.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(app.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.share);
        assertSharesTrack(screen, 1);

        // The reopened screen is a new activity instance, so the checked items and tints must be
        // read back rather than kept in the old activity.
        controller.pause().stop().destroy();
        Activity again = open(number, null).get();
        assertChecked(again, R.id.shuffle_mode_on, R.id.repeat_mode_all);
        ColorFilter enabled = ((ImageView) again.findViewById(R.id.prev)).getColorFilter();
        assertEquals(enabled, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
        assertEquals(enabled, ((ImageView) again.findViewById(R.id.indicator_repeat)).getColorFilter());
    }

    /** Track info from the asset's tags, and share, through the row's context menu. */
    @Test
    public void trackContextMenuShowsTrackInfoFromTheAssetAndShares() throws Exception {
        // The metadata shadow keys a descriptor source by this transform; mapping each descriptor
        // to "asset@" plus its offset makes the key predictable, so the tags below attach to track
        // 1's asset by its start offset.
        DataSource.setFileDescriptorTransform(new DataSource.FileDescriptorTransform() {
            @Override
            public String toString(FileDescriptor fd, long offset) {
                return "asset@" + offset;
            }
        });
        AssetFileDescriptor asset = app.getAssets().openFd(folder() + "/" + array("_track_files")[1]);
        String key = "asset@" + asset.getStartOffset();
        asset.close();
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist " + number);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Album " + number);
        ShadowMediaMetadataRetriever.addMetadata(key, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Runs AsyncTasks on the calling thread, so the track info is loaded before the dialog is
        // checked.
        ShadowPausedAsyncTask.overrideExecutor(new Executor() {
            @Override
            public void execute(Runnable command) {
                command.run();
            }
        });
        Activity screen = open(number, null).get();

        // The item is taken from the menu the row builds and handed to the screen, as a long press
        // would.
        screen.onContextItemSelected(contextItem(screen, 1, R.string.audio_context_menu_track_info));
        idle(0);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(array("_track_titles")[1], ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("Artist " + number, ((TextView) dialog.findViewById(R.id.artist_text)).getText().toString());
        assertEquals("Album " + number, ((TextView) dialog.findViewById(R.id.album_text)).getText().toString());
        assertEquals("1999", ((TextView) dialog.findViewById(R.id.year_text)).getText().toString());
        assertEquals(array("_track_descriptions")[1], ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());

        screen.onContextItemSelected(contextItem(screen, 0, R.string.audio_context_menu_share));
        assertSharesTrack(screen, 0);
    }

    /** AutoPlayTrack starts that track but cuts into no playback of this list; the notification brings the screen back on it. */
    @Test
    public void autoPlayTrackStartsItAndTheNotificationReopensTheScreenOnIt() {
        // The AutoPlayTrack extra asks the screen to start track 1 as it opens.
        Intent intent = new Intent().setClassName(app, "org.velreria.app08.Audio" + number).putExtra("AutoPlayTrack", 1);
        ActivityController<? extends Activity> controller = open(number, intent);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentTrack());
        assertShowsPlaying(controller.get(), 1);
        controller.pause().stop().destroy();

        // The last intent saved in the notification's pending intent is the one that opens the
        // screen; it must name this screen's class.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent[] intents = shadowOf(notification.contentIntent).getSavedIntents();
        Intent back = intents[intents.length - 1];
        assertEquals("org.velreria.app08.Audio" + number, back.getComponent().getClassName());
        ActivityController<? extends Activity> again = open(number, back);
        assertTrue(service.isPlaying());
        assertEquals(1, service.getCurrentTrack());
        assertShowsPlaying(again.get(), 1);

        // After tapping row 0, reopening with the AutoPlayTrack intent still shows track 0, so the
        // extra does not cut into playback of this list.
        tap(again.get(), 0);
        again.pause().stop().destroy();
        assertShowsPlaying(open(number, intent).get(), 0);
    }

    /** The screen's request makes the track the default notification sound; a track that can't be read ends in ERROR. */
    @Test
    public void setAsNotificationSoundMakesTheTrackTheDefaultAndAnUnreadableOneEndsInError() throws Exception {
        // The ringtone path runs with external storage reported as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Activity screen = open(number, null).get();
        // setAsRingtone is private to the screen, so it is found and called through reflection
        // with the track position and ringtone type.
        Method setAsRingtone = screen.getClass().getDeclaredMethod("setAsRingtone", int.class, int.class);
        setAsRingtone.setAccessible(true);
        setAsRingtone.invoke(screen, 1, RingtoneManager.TYPE_NOTIFICATION);
        // The screen's request is only recorded, not run; setSound runs it.
        Intent request = shadowOf(app).getNextStartedService();

        assertEquals("org.velreria.app08.SetRingtoneService.RINGTONE_SET", setSound(request));
        // The default notification sound must resolve to content byte for byte equal to track 1's
        // asset.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertArrayEquals(bytes(app.getAssets().open(folder() + "/" + array("_track_files")[1])),
                bytes(app.getContentResolver().openInputStream(sound)));

        // Pointing the request at a folder that does not exist makes the track unreadable, so the
        // service must broadcast ERROR.
        request.putExtra("org.velreria.app08.SetRingtoneService.AUDIO_FOLDER", "missing");
        assertEquals("org.velreria.app08.SetRingtoneService.ERROR", setSound(request));
    }

    // --- helpers ---

    /** Runs SetRingtoneService on the request as the system would; returns the action it broadcasts. */
    private String setSound(Intent request) throws Exception {
        // Every action the receiver sees; the filter accepts only the success and error actions.
        final List<String> actions = new ArrayList<>();
        IntentFilter filter = new IntentFilter("org.velreria.app08.SetRingtoneService.RINGTONE_SET");
        filter.addAction("org.velreria.app08.SetRingtoneService.ERROR");
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                actions.add(intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        // The service is created with the request, then onHandleIntent is invoked by reflection,
        // so the work runs synchronously on this thread.
        SetRingtoneService ringtones = Robolectric.buildService(SetRingtoneService.class, request).create().get();
        Method onHandleIntent = SetRingtoneService.class.getDeclaredMethod("onHandleIntent", Intent.class);
        onHandleIntent.setAccessible(true);
        onHandleIntent.invoke(ringtones, request);
        // LocalBroadcastManager delivers through the main looper, so the idle must come before
        // unregistering or nothing is received.
        idle(0);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Exactly one outcome is expected; zero or two broadcasts fail here.
        assertEquals(1, actions.size());
        return actions.get(0);
    }

    /**
     * Copies the stream in 8192-byte chunks until read returns -1, then closes it; an empty stream
     * gives an empty array.
     */
    private static byte[] bytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    /**
     * Loads the class Audio<n> by name, turning a missing class into a test failure; setup runs
     * the activity through create, start and resume, and pump then delivers any service start it
     * issued.
     */
    private ActivityController<? extends Activity> open(int screenNumber, Intent intent) {
        Class<? extends Activity> screenClass;
        try {
            screenClass = Class.forName("org.velreria.app08.Audio" + screenNumber).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(screenClass, intent).setup();
        pump();
        return controller;
    }

    /** Hands the screen's startService intents for AudioService to the bound service, as the system would. */
    private void pump() {
        idle(0);
        Intent started;
        // Drains every recorded start; starts of other services are consumed and dropped, and each
        // AudioService start gets the next id followed by an idle so its posted work runs.
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (AudioService.class.getName().equals(started.getComponent().getClassName())) {
                service.onStartCommand(started, 0, ++startId);
                idle(0);
            }
        }
    }

    /**
     * Advances the main looper by the given time; 0 runs only tasks that are already due.
     */
    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void tap(Activity screen, int position) {
        row(screen, position).performClick();
        pump();
    }

    private void click(Activity screen, int id) {
        screen.findViewById(id).performClick();
        pump();
    }

    /**
     * Scrolls first because the list only has a view holder for positions it has laid out; an
     * unlaid position would give null here.
     */
    private static View row(Activity screen, int position) {
        RecyclerView list = screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        idle(0);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Title and playing state in the controls, and the row's mark on the current track. */
    private void assertShowsPlaying(Activity screen, int position) {
        // The title only has to start with the track's title, so the control may show more after
        // it.
        assertTrue(text(screen, R.id.track_title).startsWith(array("_track_titles")[position]));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(View.VISIBLE, row(screen, position).findViewById(R.id.row_state).getVisibility());
    }

    private void assertSharesTrack(Activity screen, int position) {
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(array("_track_titles")[position]));
    }

    private static Menu preparedMenu(Activity screen) {
        // A PopupMenu is used only to get an empty Menu; onPrepareOptionsMenu is what sets the
        // checked states and removes items.
        Menu menu = new PopupMenu(screen, null).getMenu();
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertChecked(Activity screen, int... ids) {
        Menu menu = preparedMenu(screen);
        for (int id : ids) {
            assertTrue(menu.findItem(id).isChecked());
        }
    }

    /** The item of the row's context menu, as the screen builds it, with that title. */
    private MenuItem contextItem(Activity screen, int position, int titleId) {
        // Builds the context menu as the framework would and matches items by title, so the test
        // does not depend on item ids.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        row(screen, position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (app.getString(titleId).equals(String.valueOf(menu.getItem(i).getTitle()))) {
                return menu.getItem(i);
            }
        }
        throw new AssertionError("no context menu item " + app.getString(titleId));
    }

    private String[] array(String suffix) {
        // Resolves the array resource by name, so for screen 44410 and "_track_titles" it looks up
        // Audio44410_track_titles; a missing array makes getStringArray throw.
        return app.getResources().getStringArray(app.getResources().getIdentifier("Audio" + number + suffix, "array", app.getPackageName()));
    }

    private String folder() {
        // Asset folder of this screen's tracks; the number appears in both the folder and the
        // subfolder name.
        return "Audio" + number + "/playlist_360840_57219_" + number;
    }
}
