/*
 * Declares string keys for the load, expand, save and cancel actions, their broadcasts and extras,
 * along with static status queries that ignore their context argument and return fixed values:
 * false, UNKNOWN or null.
 */
package org.velreria.app08;

import android.content.ContextWrapper;

public class PlaylistManagerDummy {
  /**
   * Action strings share the class-name prefix plus an "action" segment, which keeps each value
   * distinct from the broadcast and extra keys below.
   */
  public static final String ACTION_LOAD   = "PlaylistManagerDummy.action.LOAD";
  public static final String ACTION_EXPAND = "PlaylistManagerDummy.action.EXPAND";
  public static final String ACTION_SAVE   = "PlaylistManagerDummy.action.SAVE";
  public static final String ACTION_CANCEL = "PlaylistManagerDummy.action.CANCEL";

  /**
   * Broadcast names use a "broadcast" segment; there is no cancelled broadcast, only four outcomes
   * and an error.
   */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED  = "PlaylistManagerDummy.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_LOADED      = "PlaylistManagerDummy.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED    = "PlaylistManagerDummy.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_PLAYLIST_SAVED       = "PlaylistManagerDummy.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_ERROR                = "PlaylistManagerDummy.broadcast.ERROR";

  /**
   * Extra keys use an "extra" segment, so PLAYLIST never collides with the broadcast strings even
   * though they share words.
   */
  public static final String PLAYLIST               = "PlaylistManagerDummy.extra.PLAYLIST";
  public static final String STATUS                 = "PlaylistManagerDummy.extra.STATUS";
  public static final String PLAYLIST_ID            = "PlaylistManagerDummy.extra.PLAYLIST_ID";
  public static final String TITLES_RES_ID          = "PlaylistManagerDummy.extra.TITLES_RES_ID";
  public static final String DESCRIPTIONS_RES_ID    = "PlaylistManagerDummy.extra.DESCRIPTIONS_RES_ID";
  public static final String FILES_RES_ID           = "PlaylistManagerDummy.extra.FILES_RES_ID";
  public static final String TRACK_TYPES_RES_ID     = "PlaylistManagerDummy.extra.TRACK_TYPES_RES_ID";
  public static final String MAX_AGE_MILLISECS      = "PlaylistManagerDummy.extra.MAX_AGE_MILLISECS";
  public static final String FILENAME               = "PlaylistManagerDummy.extra.FILENAME";
  public static final String SAVE_AFTER_EXPANDING   = "PlaylistManagerDummy.extra.SAVE_AFTER_EXPANDING";

  /**
   * Returns false for any context, including null, because the argument is never read.
   */
  static boolean isLoading(ContextWrapper ctx)
  {
    return false;
  }

  static boolean isExpanding(ContextWrapper ctx)
  {
    return false;
  }

  static boolean isSaving(ContextWrapper ctx)
  {
    return false;
  }

  /**
   * Not derived from isLoading and isExpanding; it returns its own constant false.
   */
  static boolean isLoadingOrExpanding(ContextWrapper ctx)
  {
    return false;
  }

  static boolean isSavingOrExpanding(ContextWrapper ctx)
  {
    return false;
  }

  /**
   * Always UNKNOWN here, so callers never receive LOADING or any other state from this method.
   */
  static PlaylistManagerStatus getStatus(ContextWrapper ctx)
  {
    return PlaylistManagerStatus.UNKNOWN;
  }

  /**
   * Returns null, so callers must handle a missing playlist.
   */
  static Playlist getPlaylist()
  {
    return null;
  }

  /**
   * Discards the argument; a later getPlaylist call still returns null.
   */
  static void setPlaylist(Playlist playlist)
  {
  }
}
