package org.velreria.app08;

import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import android.widget.ImageView;
import android.view.Menu;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ScratchAndromoHelperTest {
    @Test
    public void scratch() {
        android.app.Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AudioService svc = Robolectric.buildService(AudioService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new android.content.ComponentName(app, AudioService.class), svc.onBind(new Intent(app, AudioService.class)));
        org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(new org.robolectric.shadows.ShadowMediaPlayer.MediaInfoProvider() {
            public org.robolectric.shadows.ShadowMediaPlayer.MediaInfo get(org.robolectric.shadows.util.DataSource source) {
                return new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(30000, 0);
            }
        });
        Audio44410 a = Robolectric.buildActivity(Audio44410.class).setup().get();
        ActionBar bar = a.getSupportActionBar();
        System.out.println("TITLE " + bar.getTitle() + " opts=" + bar.getDisplayOptions() + " upflag=" + ((bar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0));
        System.out.println("parentReachable " + a.isParentReachable() + " index " + a.mActivityIndex);
        System.out.println("colorPrimary " + Integer.toHexString(ThemeUtils.getColor(a, R.attr.colorPrimary))
            + " tcp(bar) " + Integer.toHexString(ThemeUtils.getTextColorPrimary(bar.getThemedContext()))
            + " toolbar_theme " + ThemeUtils.getResourceId(a, R.attr.toolbar_theme)
            + " disabled " + Integer.toHexString(ThemeUtils.getDisabledColor(ThemeUtils.getThemedContext(a, ThemeUtils.getResourceId(a, R.attr.toolbar_theme)), 0xFFFFFFFF)));
        View controls = a.findViewById(R.id.music_controls);
        System.out.println("controls bg " + controls.getBackground());
        RecyclerView rv = a.findViewById(R.id.recycler);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        System.out.println("rows " + rv.getAdapter().getItemCount() + " children " + rv.getChildCount());
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println(" row " + ((TextView) row.findViewById(R.id.row_title)).getText() + " | " + ((TextView) row.findViewById(R.id.row_description)).getText()
                + " state vis " + row.findViewById(R.id.row_state).getVisibility());
        }
        rv.getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        rv.layout(0, 0, 1000, 2000);
        System.out.println("after click: current=" + ((Playlist) getField(a)).getCurrentTrack() + " state=" + ((Playlist) getField(a)).getPlayerState());
        ((Playlist) getField(a)).setPlayerState(AudioService.State.Paused);
        rv.getAdapter().notifyDataSetChanged();
        rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1000, 2000);
        for (int i = 0; i < rv.getChildCount(); i++) {
            View row = rv.getChildAt(i);
            System.out.println(" row " + ((TextView) row.findViewById(R.id.row_title)).getText() + " state vis " + row.findViewById(R.id.row_state).getVisibility());
        }
        boolean ctx = rv.getChildAt(1).performLongClick();
        System.out.println("long click " + ctx);
        Menu menu = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(menu);
        System.out.println("menu size " + menu.size() + " prefs " + menu.findItem(R.id.preferences));
        Menu m2 = new android.support.v7.view.menu.MenuBuilder(a);
        a.onCreateOptionsMenu(a.getMenuInflater(), m2, true);
        System.out.println("menu2 prefs " + m2.findItem(R.id.preferences).getTitle());
        boolean up = a.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        Intent next = shadowOf(a).getNextStartedActivity();
        System.out.println("up " + up + " next " + next + " finishing " + a.isFinishing());
        System.out.println("default play mode " + PodcastPreferences.getDefaultPlayMode(a));
        final int[] n = {0};
        Blink b = new Blink(500, new Runnable() { public void run() { n[0]++; } });
        b.start(); b.start();
        ShadowLooper.idleMainLooper(1600, java.util.concurrent.TimeUnit.MILLISECONDS);
        b.stop();
        ShadowLooper.idleMainLooper(2000, java.util.concurrent.TimeUnit.MILLISECONDS);
        System.out.println("blink ticks " + n[0]);
        PodcastPreferences pp = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
        System.out.println("pp ok " + pp.getPreferenceScreen().getPreferenceCount());
    }

    private static Object getField(Audio44410 a) {
        try {
            java.lang.reflect.Field f = Audio44410.class.getDeclaredField("mPlaylist");
            f.setAccessible(true);
            return f.get(a);
        } catch (Exception e) { throw new RuntimeException(e); }
    }
}
