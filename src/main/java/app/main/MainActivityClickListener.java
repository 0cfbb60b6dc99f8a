/*
 * Dispatches a click to the activity, the routes page or the first config widget, depending on
 * kind. The target is stored as Object and cast per case, so it must match the kind.
 */
package app.main;

import android.view.View;

import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.RoutesPage;
import eu.quaneno.ui.widgets.Config1Widget;

public final class MainActivityClickListener implements View.OnClickListener {
    public final Object activity;
    public final int kind;

    public MainActivityClickListener(Object activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

  @Override
  public final void onClick(View v) {
    // Unlike the sibling listeners this switch has no default, so a kind other than 0, 1 or 2
    // makes the click do nothing.
    switch (kind) {
        case 0: ((MainActivity) this.activity).showLegend(v); break;
        case 1: ((RoutesPage) this.activity).routeFromGpxClick(v); break;
        case 2: Config1Widget.handleReleaseNotesClick((Config1Widget) this.activity, v); break;
    }
  }
}
