/*
 * Defines a parser contract: report XML support, list supported MIME types, turn a byte stream
 * into a Result of info and items, and cancel.
 */
package org.velreria.app08;

import java.io.ByteArrayInputStream;
import java.util.List;

public interface PlaylistParser {
  public static class Result {
    public boolean isEmpty;
    public PlaylistInfo info;
    public List<AudioItem> items;
  }

  boolean isXml();

  List<String> getSupportedMimeTypes();

  Result parsePlaylist(ByteArrayInputStream byteStream, String fallbackBaseUrl, String fallbackTitle, String fallbackContentType, AudioItem.TrackType trackType, String dflt);

  void cancel();
}
