/*
 * Forwards a dialog dismiss to one of four handlers chosen by kind. The target is held as Object
 * because the last case takes the main activity rather than a task, and it is cast on each call.
 */
package app.dialogs;

import android.content.DialogInterface;

import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiInput;
import eu.quaneno.ui.MainActivity;

public final class DialogDismissListener implements DialogInterface.OnDismissListener {
    public final Object task;
    public final int kind;

    public DialogDismissListener(Object task, int kind) {
        this.kind = kind;
        this.task = task;
    }

  @Override
  public final void onDismiss(DialogInterface dialog) {
    // Kind 0 is the route picker, 1 confirm and 2 input; any other kind, including negatives,
    // treats the target as MainActivity for the GPS dialog dismissal.
    switch (kind) {
        case 0: McRoutePicker.onDismissDialogue((McRoutePicker) task, dialog); break;
        case 1: McUiConfirm.onDismiss((McUiConfirm) task, dialog); break;
        case 2: McUiInput.onDismiss((McUiInput) task, dialog); break;
        default: MainActivity.onGpsDialogDismissed((MainActivity) task, dialog);
    }
  }
}
