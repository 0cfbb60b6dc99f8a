/*
 * Relays a click on one of three option views to the select task's matching handler, passing the
 * task and the clicked view.
 */
package app.selection;

import android.view.View;

import eu.quaneno.tasks.ui.McUiSelect;

public final class SelectClickListener implements View.OnClickListener {
    public final McUiSelect select;
    public final int kind;

    public SelectClickListener(McUiSelect select, int kind) {
        this.kind = kind;
        this.select = select;
    }

    @Override
    public final void onClick(View v) {
        // 0 is the first option and 1 the second; 2 and any other value select the third.
        switch (kind) {
            case 0: McUiSelect.onFirstOptionClick(this.select, v); break;
            case 1: McUiSelect.onSecondOptionClick(this.select, v); break;
            default: McUiSelect.onThirdOptionClick(this.select, v);
        }

    }
}
