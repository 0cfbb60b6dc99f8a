package app.main;

import android.view.View;

import com.google.android.material.datepicker.MaterialDatePicker;

import eu.quaneno.ui.MainActivity;
import eu.quaneno.ui.pages.RoutesPage;
import eu.quaneno.ui.widgets.Config1Widget;

public final class MainActivityClickListener implements View.OnClickListener {
    /**
     * Object because each kind carries a different owner type, so the cast at dispatch must match
     * kind.
     */
    public final Object activity;
    public final int kind;

    public MainActivityClickListener(Object activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

  @Override
  public final void onClick(View v) {
    switch (kind) {
        case 0: MainActivity.onLegendClick((MainActivity) this.activity, v); break;
        case 1: RoutesPage.onPageClick((RoutesPage) this.activity, v); break;
        case 2: Config1Widget.handleReleaseNotesClick((Config1Widget) this.activity, v); break;
        // Every kind above 2 lands here and needs a MaterialDatePicker owner, or the cast throws.
        default: MaterialDatePicker.a((MaterialDatePicker) this.activity, v);
    }
  }
}
