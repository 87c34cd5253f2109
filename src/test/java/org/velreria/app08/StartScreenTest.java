/*
 * Starts the launcher activity the way the package manager resolves it and checks its grid. There
 * is one tile per entry of the activity_000_classes array, each titled from its class name, and a
 * tap on the sixth tile starts Audio44480.
 */
package org.velreria.app08;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.velreria.app08.databinding.GridSquareTitleAuto01Binding;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartScreenTest {
    @Test
    public void launcherShowsATilePerScreenAndATapOpensIt() {
        final Context context = RuntimeEnvironment.getApplication();
        final Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(Activity000.class.getName(), launch.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and visible, so the grid has
        // its adapter and layout before it is read.
        final Activity000 activity = Robolectric.buildActivity(Activity000.class, launch).setup().get();
        final RecyclerView grid = activity.findViewById(R.id.recycler);
        final String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);

        assertEquals(19, grid.getAdapter().getItemCount());
        for (int i = 0; i < 19; i++) {
            // Each title is "Audio " plus the last five characters of the class name, so a name
            // ending in 44480 gives "Audio 44480".
            assertEquals("Audio " + classNames[i].substring(classNames[i].length() - 5), tile(grid, i).itemTitle.getText().toString());
        }

        // Robolectric's activity shadow records the intent that the click starts instead of
        // launching it, and getNextStartedActivity returns that intent.
        tile(grid, 5).itemRoot.performClick();
        final Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Audio44480.class.getName(), started.getComponent().getClassName());
    }

    private static GridSquareTitleAuto01Binding tile(RecyclerView grid, int position) {
        // A RecyclerView only has view holders for rows it has laid out, so the position is
        // scrolled to and the main looper idled first; otherwise findViewHolderForAdapterPosition
        // can return null for an off-screen tile.
        grid.scrollToPosition(position);
        ShadowLooper.idleMainLooper();
        return (GridSquareTitleAuto01Binding) ((ItemViewHolder) grid.findViewHolderForAdapterPosition(position)).binding;
    }
}
