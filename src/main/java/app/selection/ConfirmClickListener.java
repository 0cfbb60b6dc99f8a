/*
 * Forwards a confirm dialog's button click to the confirm task's positive or negative handler,
 * passing along the dialog and the button id.
 */
package app.selection;

import android.content.DialogInterface;

import eu.quaneno.tasks.ui.McUiConfirm;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {
    public final McUiConfirm confirm;
    public final int kind;

    public ConfirmClickListener(McUiConfirm confirm, int kind) {
        this.kind = kind;
        this.confirm = confirm;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Only kind 0 is positive; every other kind is treated as negative.
        switch (kind) {
            case 0: McUiConfirm.onPositiveClick(this.confirm, dialog, which); break;
            default: McUiConfirm.onNegativeClick(this.confirm, dialog, which);
        }
    }
}
