/*
 * Names the two playback choices: streaming, or downloading first and then playing.
 */
package org.velreria.app08;

enum PlayMode {
  STREAM,
  DOWNLOAD_AND_PLAY
}
