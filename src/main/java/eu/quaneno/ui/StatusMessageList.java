package eu.quaneno.ui;

import android.os.Looper;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ProgressBar;
import android.widget.TextView;

import eu.quaneno.R;

import java.util.LinkedList;

/**
 * centralized way to maintain list of messages
 *
 */
public class StatusMessageList {
  private final LinkedList<StatusMessage> messages = new LinkedList<>();
  private final Animation animation = new AlphaAnimation(0.0f, 1.0f);
  private int currentMessageIndex;
  private StatusMessage currentStatusMessage;
  private TextView statusLineTextView;
  private ProgressBar progressBar;

  public StatusMessageList() {
    // Fades in over 250 ms, then back out in reverse, forever, so a blinking message cycles every
    // 500 ms.
    animation.setDuration(250);
    animation.setRepeatMode(Animation.REVERSE);
    animation.setRepeatCount(Animation.INFINITE);
  }

  /**
   * Shows the current message, then schedules the next rotation if there is more than one message.
   */
  private synchronized void displayCurrentStatusMessageAndScheduleRotation() {
    // display current message
    this.updateStatusMessageIfCurrent(currentStatusMessage);

    // start schedule rotation
    if (messages.size() > 1 && FrontEndProxy.getInstance() != null) {
      // Rotation is scheduled only when there is another message to rotate to. The wait is the
      // current message's own delay. Without a proxy nothing is scheduled.
      FrontEndProxy.getInstance().scheduleStatusLineRotation(currentStatusMessage.getDelay());
    }
  }

  /**
   * declare a new message
   *
   * @return the newly added statusMessage, for later operations
   */
  public synchronized StatusMessage add(final String text, final int max, final int progress,
      final long delay) {
    final StatusMessage statusMessage = new StatusMessage(this, text, max, progress, delay);
    this.messages.add(statusMessage);
    // A new message always becomes current and is shown at once, ahead of the rotation.
    this.currentMessageIndex = this.messages.size() - 1;
    this.currentStatusMessage = this.messages.get(this.currentMessageIndex);
    displayCurrentStatusMessageAndScheduleRotation();

    return statusMessage;
  }

  /**
   * Looks up the status views and redraws the current message. Until this is called, display calls
   * have no view to write to.
   */
  public void attachToActivityAndStartRotation(final MainActivity activity) {
    // find status line TextView
    this.statusLineTextView = (TextView) activity.findViewById(R.id.statusLine);

    // find status line Progress
    this.progressBar = (ProgressBar) activity.findViewById(R.id.statusLineProgress);

    displayCurrentStatusMessageAndScheduleRotation();
  }

  public void detachFromActivity() {
    // With the views cleared, main-thread updates find a null TextView and do nothing until the
    // next attach.
    this.statusLineTextView = null;
    this.progressBar = null;
  }

  /**
   * Force re-displaying the current statusMessage
   */
  public synchronized void displayCurrentStatusMessage() {
    // display current message
    this.updateStatusMessageIfCurrent(this.currentStatusMessage);
  }

  /**
   * remove a message
   */
  public synchronized void remove(final StatusMessage statusMessage) {
    // adjust current status message if:
    // this message is before in the list
    int statusMessageIdx = messages.indexOf(statusMessage);

    // Keeps the same message current when an earlier one is removed, or falls back to the previous
    // one when the current one is removed. Example: [A,B,C] with index 2 (C); removing A gives
    // index 1, still C. Index 0 never goes below 0, so the next message slides into place.
    if (statusMessageIdx <= currentMessageIndex) {
      // or it's the current status line
      if (currentMessageIndex > 0) {
        currentMessageIndex--;
      }
    }

    this.messages.remove(statusMessage);
    if (this.messages.size() > 0) {
      // make sure currentMessageIndex is still within boumds of array
      currentStatusMessage = this.messages.get(currentMessageIndex);
    } else {
      // A null current message makes the display clear the text and reset the progress bar.
      currentStatusMessage = null;
    }

    displayCurrentStatusMessageAndScheduleRotation();
  }

  /**
   * rotate to the next Status Message in the list, looping on first when reaching the end of the
   * list. If there are no messages in the list, currentMessageIndex is reset to -1
   */
  public synchronized void rotateStatusMessages() {
    if (this.messages.size() > 0) {
      this.currentMessageIndex++;
      // Wraps to the first message after the last: with 3 messages, index 2 goes to 0.
      if (this.currentMessageIndex > this.messages.size() - 1) {
        this.currentMessageIndex = 0;
      }
      this.currentStatusMessage = this.messages.get(this.currentMessageIndex);
    } else {
      // no more messages, we could consider currentMessageIndex to be undefined (-1)
      currentMessageIndex = -1;
      // An add call sets both the index and the current message again.
      currentStatusMessage = null;
    }

    displayCurrentStatusMessageAndScheduleRotation();
  }

  /**
   * update UI with status message text :
   */
  public synchronized void updateStatusMessageIfCurrent(final StatusMessage statusMessage) {
    // Only the current message may repaint, compared by identity. Updates for other messages are
    // dropped and appear when rotation reaches them.
    if (this.currentStatusMessage == statusMessage) {
      // Views may only be touched on the main thread, so other threads post a redisplay request
      // instead. The request is skipped if no proxy exists yet.
      if (Looper.myLooper() != Looper.getMainLooper()) {
        if (FrontEndProxy.getInstance() != null) {
          FrontEndProxy.getInstance().postDisplayCurrentStatusMessage();
        }
      } else {
        if (this.statusLineTextView != null) {
      if (this.currentStatusMessage != null) {
        this.statusLineTextView.setText(this.currentStatusMessage.getText());

        if (this.currentStatusMessage.isBlinking()) {
          this.statusLineTextView.startAnimation(animation);
        } else {
          this.statusLineTextView.clearAnimation();
        }

        if (this.currentStatusMessage.getMax() > 0) {
          // Max is set first so the progress value is not clamped against the previous max.
          this.progressBar.setMax(this.currentStatusMessage.getMax());
          this.progressBar.setProgress(this.currentStatusMessage.getProgress());
        } else {
          // A max of 0 or less means no progress, so the bar is shown empty.
          this.progressBar.setProgress(0);
          this.progressBar.setMax(1);
        }
      } else {
        // means no current status message in this list
        this.statusLineTextView.setText(null);
        this.progressBar.setMax(1);
        this.progressBar.setProgress(0);
      }
        }
      }
    }
  }
}
