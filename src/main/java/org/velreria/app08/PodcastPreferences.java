/*
 * Builds, in code, a settings screen with one list preference that stores the chosen play mode as
 * a PlayMode constant name. The static getter reads the same key from the default
 * SharedPreferences, so both use the same default, STREAM.
 */
package org.velreria.app08;

import android.content.Context;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Podcast settings: the default play mode for episodes, kept in the default SharedPreferences.
 */
public class PodcastPreferences extends PreferenceActivity {

    static final String KEY_DEFAULT_PLAY_MODE = "podcast_default_play_mode";

    /**
     * STREAM unless the user chose otherwise.
     */
    static PlayMode getDefaultPlayMode(Context context) {
        String mode = PreferenceManager.getDefaultSharedPreferences(context)
                .getString(KEY_DEFAULT_PLAY_MODE, PlayMode.STREAM.name());
        // valueOf throws IllegalArgumentException if the stored text is not a PlayMode constant
        // name.
        return PlayMode.valueOf(mode);
    }

    @Override
    @SuppressWarnings("deprecation")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
        ListPreference playMode = new ListPreference(this);
        playMode.setKey(KEY_DEFAULT_PLAY_MODE);
        playMode.setTitle(R.string.podcast_default_play_mode);
        playMode.setDialogTitle(R.string.podcast_default_play_mode);
        // The entries and entry values are matched by position, so the first label stores STREAM
        // and the second stores DOWNLOAD_AND_PLAY.
        playMode.setEntries(new CharSequence[]{
                getString(R.string.podcast_play_mode_stream),
                getString(R.string.podcast_play_mode_download_and_play)});
        playMode.setEntryValues(new CharSequence[]{
                PlayMode.STREAM.name(), PlayMode.DOWNLOAD_AND_PLAY.name()});
        playMode.setDefaultValue(PlayMode.STREAM.name());
        // For a ListPreference, "%s" in the summary is replaced by the label of the current entry.
        playMode.setSummary("%s");
        screen.addPreference(playMode);
        setPreferenceScreen(screen);
    }
}
