/*
 * Forwards a dialog button click, with the button id in which, to the negative-click handler of
 * the task it holds; kind picks the handler and the task is cast to its type.
 */
package app.dialogs;

import android.content.DialogInterface;

import eu.quaneno.tasks.Mc_Task;
import eu.quaneno.tasks.routes.McRoutePicker;
import eu.quaneno.tasks.ui.McUiInput;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final Mc_Task task;
    public final int kind;

    public DialogClickListener(Mc_Task task, int kind) {
        this.kind = kind;
        this.task = task;
    }

  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Only kind 0 means route picker; every other kind, not just 1, falls to the input task, so a
    // route picker paired with any other kind throws ClassCastException.
    switch (kind) {
        case 0: McRoutePicker.onNegativeClick((McRoutePicker) task, dialog, which); break;
        default: McUiInput.onNegativeClick((McUiInput) task, dialog, which);
    }
  }
}
