package org.velreria.app08;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * AudioService and SoundboardService driven through their intents, with the playlist handed over
 * through the LocalBinder as the audio screens do.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private Application app;
    private final List<Intent> received = new ArrayList<>();

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        IntentFilter filter = new IntentFilter(AudioService.BROADCAST_TRACK_CHANGED);
        filter.addAction(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
    }

    /** The device's decoder: every data source is a 60 s track, prepared after 100 ms. */
    private static void decodeEverything() {
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource dataSource) {
                return new ShadowMediaPlayer.MediaInfo(60000, 100);
            }
        });
    }

    private <T extends AudioService> T bind(Class<T> serviceClass) {
        AudioService created = Robolectric.buildService(serviceClass).create().get();
        return serviceClass.cast(((LocalBinder) created.onBind(new Intent(app, serviceClass))).getService());
    }

    private Playlist shippedPlaylist() {
        return new Playlist.Builder(app).setFolder("Audio44410/playlist_360840_57219_44410")
                .setItems(app, R.array.Audio44410_track_files, R.array.Audio44410_track_titles,
                        R.array.Audio44410_track_descriptions, R.array.Audio44410_track_types)
                .setActivityClassName(Audio44410.class.getName()).build();
    }

    /** What Audio44410.playTrack does once bound. */
    private static void playTrack(AudioService service, Playlist playlist, int position) {
        playlist.setCurrentTrack(position);
        service.setPlaylist(playlist);
        service.setPlayerType(0);
        service.setUseAudioCache(false);
        Intent intent = new Intent(service.getPlayAction(), null, service, service.getClass());
        intent.putExtra(AudioService.TRACK_INDEX, position);
        service.onStartCommand(intent, 0, 1);
    }

    private static void send(AudioService service, String action) {
        service.onStartCommand(new Intent(action, null, service, service.getClass()), 0, 1);
    }

    private static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(millis, TimeUnit.MILLISECONDS);
    }

    private Intent last(String action) {
        for (int i = received.size() - 1; i >= 0; i--) {
            if (action.equals(received.get(i).getAction())) {
                return received.get(i);
            }
        }
        return null;
    }

    private String nowPlaying() {
        Intent intent = last(AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        return intent == null ? null : intent.getStringExtra(AudioService.NOW_PLAYING_TEXT);
    }

    private String notificationText(int id) {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : manager.getActiveNotifications()) {
            if (notification.getId() == id) {
                return String.valueOf(notification.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return null;
    }

    private String playing(String title) {
        return title + " (" + app.getString(R.string.audio_notification_playing) + ")";
    }

    @Test
    public void playlistPlaysSkipsPausesAndStops() {
        decodeEverything();
        String[] titles = app.getResources().getStringArray(R.array.Audio44410_track_titles);
        AudioService service = bind(AudioService.class);

        playTrack(service, shippedPlaylist(), 0);
        idle(500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlaying());
        assertEquals(playing(titles[0]), notificationText(1));

        send(service, AudioService.ACTION_SKIP);
        idle(500);
        assertEquals(1, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.TRACK_INDEX, -1));
        assertEquals(titles[1], service.getCurrentItem().getTitle());
        assertTrue(service.isPlaying());
        assertEquals(playing(titles[1]), notificationText(1));

        send(service, AudioService.ACTION_PAUSE);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(service.isPlaying());
        assertNull(notificationText(1));

        send(service, AudioService.ACTION_PLAY);
        assertTrue(service.isPlaying());
        assertEquals(playing(titles[1]), notificationText(1));

        send(service, AudioService.ACTION_STOP);
        assertEquals(AudioService.State.Stopped, service.getState());
        assertNull(service.mPlayer);
        assertNull(notificationText(1));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void aTransientFocusLossPausesAndRegainingFocusResumes() {
        decodeEverything();
        AudioService service = bind(AudioService.class);
        playTrack(service, shippedPlaylist(), 0);
        idle(500);
        AudioManager.OnAudioFocusChangeListener focus =
                shadowOf((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).getLastAudioFocusRequest().listener;

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(AudioService.State.Paused, service.getState());
        assertFalse(service.isPlaying());

        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlaying());
    }

    @Test
    public void urlPlaysTheGivenUrl() {
        String url = "http://127.0.0.1/live.mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
        AudioService service = bind(AudioService.class);
        Intent intent = new Intent(AudioService.ACTION_URL, Uri.parse(url), app, AudioService.class);
        intent.putExtra(AudioService.TITLE, "Live");
        intent.putExtra(AudioService.DESCRIPTION, "news");

        service.onStartCommand(intent, 0, 1);
        idle(500);
        assertEquals(AudioService.State.Playing, service.getState());
        assertTrue(service.isPlaying());
        assertEquals(DataSource.toDataSource(url), shadowOf(service.mPlayer.unprotected()).getDataSource());
        assertEquals("Live (news)", nowPlaying());
        assertEquals(-2, last(AudioService.BROADCAST_TRACK_CHANGED).getIntExtra(AudioService.TRACK_INDEX, 0));
    }

    @Test
    public void shoutcastTitleReachesNowPlayingText() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                if (exchange.getRequestURI().getPath().endsWith("7.html")) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                byte[] meta = "StreamTitle='Artist - Song';".getBytes("UTF-8");
                byte[] body = new byte[16 + 1 + 32];
                body[16] = 2;    // metadata length in 16-byte blocks
                System.arraycopy(meta, 0, body, 17, meta.length);
                exchange.getResponseHeaders().add("icy-metaint", "16");
                exchange.getResponseHeaders().add("icy-name", "Test Radio");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 100));
            Playlist radio = new Playlist.Builder("radio", Audio44410.class.getName())
                    .setItems(new String[]{url}, new String[]{"Radio"}, new String[]{""}, new String[]{"shoutcast"}).build();
            AudioService service = bind(AudioService.class);

            playTrack(service, radio, 0);
            idle(500);
            for (int i = 0; i < 200 && !"Artist - Song".equals(nowPlaying()); i++) {
                Thread.sleep(50);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertEquals(AudioService.State.Playing, service.getState());
            assertEquals("Artist - Song", nowPlaying());
            assertEquals("Artist - Song", notificationText(1));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void soundboardRestartsAPlayingTrackOnPlay() {
        decodeEverything();
        Playlist playlist = shippedPlaylist();
        SoundboardService service = bind(SoundboardService.class);

        playTrack(service, playlist, 0);
        idle(3500);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() >= 3000);

        playTrack(service, playlist, 0);
        idle(500);
        assertTrue(service.isPlaying());
        assertTrue(service.getCurrentPosition() < 1000);
    }
}
