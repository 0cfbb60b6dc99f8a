/*
 * Receives an activity result and passes it, cast to Uri, to one of two MainActivity handlers
 * chosen by kind; the callback is raw-typed, so the cast is checked only when a result arrives.
 */
package app.main;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

import eu.quaneno.ui.MainActivity;

public final class ActivityResultHandler implements ActivityResultCallback {
    public final MainActivity activity;
    public final int kind;

    public ActivityResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

  @Override
  public final void onActivityResult(Object result) {
    // Kind 0 handles the Uri of a created document; any other kind handles a chosen GPX Uri.
    switch (kind) {
        case 0: MainActivity.onCreateDocumentResult(this.activity, (Uri) result); break;
        default: MainActivity.onGpxUriChosen(this.activity, (Uri) result);
    }
  }
}
