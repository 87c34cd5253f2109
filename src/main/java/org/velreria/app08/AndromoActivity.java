package org.velreria.app08;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.util.Arrays;

/**
 * Base of the app's screens. It sets the screen's layout through the {@link #setContentView()}
 * hook, sets up the action bar (title, Up, colours) and adds the menu items common to all screens.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Tells child activities from top-level ones. The top-level activities are the entries of
     * {@link AndromoActivity#getParentClassNamesArray()}. Holds no state, so one instance can be
     * shared by all activities of a class.
     */
    public static class ParentCheck {

        public ParentCheck() {
        }

        /**
         * Returns true for child activities and false for top-level activities. Under the
         * "material" navigation style (the only one used) a top-level activity has no parent
         * screen inside the app's own hierarchy.
         */
        public boolean isParentReachable(AndromoActivity activity, String navigationStyle) {
            String[] topLevel = activity.getParentClassNamesArray();
            return !Arrays.asList(topLevel).contains(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTypeForAnalytics();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Each entry is the class name of a top-level activity.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /**
     * Sets the screen's layout; called by {@link #onCreate(Bundle)} right after super.onCreate.
     */
    protected abstract void setContentView();

    /**
     * Called once the action bar is set up, with its background colour and a foreground colour
     * readable on it.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // Up is offered to child activities and to any activity with a declared parent.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable()
                        || NavUtils.getParentActivityName(this) != null);
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * The swatch is reported here, after the subclass's onCreate, because subclasses apply it to
     * views they create in their own onCreate.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null && isToolbarEnabled()) {
            int background = ThemeUtils.getColor(this, R.attr.colorPrimary);
            int foreground = ThemeUtils.getTextColorPrimary(actionBar.getThemedContext());
            onToolbarSwatchReady(background, foreground);
        }
    }

    /**
     * Sets the action bar title.
     */
    public void setToolbarTitle(int stringResId) {
        setTitle(stringResId);
    }

    /**
     * Adds the items common to all activities: the preferences item when showGlobalPrefs is true.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showGlobalPrefs) {
        if (showGlobalPrefs && menu.findItem(R.id.preferences) == null) {
            menu.add(Menu.NONE, R.id.preferences, Menu.CATEGORY_SECONDARY, R.string.menu_preferences);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // Up goes to the declared parent (the start screen for the audio screens), reusing
            // it when it is already in the task. A child activity without a declared parent
            // returns to the screen that opened it.
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            if (upIntent != null) {
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
            if (isParentReachable()) {
                finish();
                return true;
            }
        } else if (id == R.id.preferences) {
            // The app's only preference screen.
            startActivity(new Intent(this, PodcastPreferences.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Called when the ads requested are ready: removes the placeholder from the ad container, so
     * the subclass can insert the banner.
     */
    public void onDelayedAdLoad() {
        View container = findViewById(R.id.contentAdLayout);
        if (container instanceof ViewGroup) {
            ((ViewGroup) container).removeAllViews();
        }
    }

    /**
     * Leaving the app (Home) stops background audio; screens that keep playing override this.
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        stopService(new Intent(this, AudioService.class));
    }
}
