/*
 * Releases each MediaPlayer as soon as its playback completes, freeing its resources; a released
 * player cannot be used again.
 */
package app.media;

import android.media.MediaPlayer;

public final class MediaReleaseListener implements MediaPlayer.OnCompletionListener {

  @Override
  public final void onCompletion(MediaPlayer mediaPlayer) {
    mediaPlayer.release();
  }
}
