/*
 * Forwards a dialog cancel to a static handler on the task it was built with, picked by kind. The
 * task is cast to that handler's type, so each kind must be paired with a task of the matching
 * type.
 */
package app.dialogs;

import android.content.DialogInterface;

import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.ui.McUiConfirm;
import eu.quaneno.tasks.ui.McUiInput;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final Mc_Task task;
    public final int kind;

    public DialogCancelListener(Mc_Task task, int kind) {
        this.kind = kind;
        this.task = task;
    }

  @Override
  public final void onCancel(DialogInterface dialog) {
    // Kind 0 reaches the route picker, 1 the confirm task, and any other value the input task; a
    // task of the wrong type makes the cast throw ClassCastException.
    switch (kind) {
        case 0: McRoutePicker.onCancelDialogue((McRoutePicker) task, dialog); break;
        case 1: McUiConfirm.onCancel((McUiConfirm) task, dialog); break;
        default: McUiInput.onCancel((McUiInput) task, dialog);
    }
  }
}
